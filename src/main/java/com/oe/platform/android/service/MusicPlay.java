/*
 * Plays the track list taken from MusicController through one MediaPlayer and turns the playing
 * audio into color commands for one target device. A bound client drives playback through
 * MusicBinder; playTrack prepares a track asynchronously, and the prepared listener then starts
 * it, rebuilds the Visualizer and turns light sync on. Waveform captures are checked, then handed
 * to processWaveform on the serial pool, which feeds spectrumListener; that listener averages the
 * levels, converts them to a color, notifies MusicController and sends a MusicEffect action to the
 * device set by setTarget. When a track finishes, the completion listener moves on with playNext,
 * and silenceTimer can switch light sync off.
 */
package com.oe.platform.android.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.IBinder;

import com.oe.platform.android.common.MusicController;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.util.SdkUtil;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Schedulers;
import com.ws.utils.Util;
import com.ws.utils.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.SneakyThrows;

public class MusicPlay extends Service {
    private static final String TAG = MusicPlay.class.getSimpleName();

    private MediaPlayer player;
    private List<MusicController.Track> playlist = new ArrayList<>();
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Index into playlist of the track last handed to playTrack; playNext and playPrevious change
     * it before calling playTrack.
     */
    private int currentIndex;
    /**
     * 音乐播放模式
     *  =   1   顺序播放
     *  =   2   随机播放
     *  =   3   单曲循环
     */
    private int playMode = 1;

    private int previousIndex = 0;

    /**
     * Target device for light actions; it stays -1 until setTarget is called, which keeps
     * MusicEffect.isValid false.
     */
    private int shortId = -1;
    private int deviceType = -1;

    private Visualizer visualizer;
    private Equalizer equalizer;
    public interface SpectrumListener {
        void onSpectrum(float[] spectrum, int[] frequencyRange);
    }

    /**
     * Every bind returns a new binder, but each one only forwards to the single enclosing service,
     * so all clients share the same player, index and mode state.
     */
    public class MusicBinder extends Binder {

        public void resume() {
            MusicPlay.this.resume();
        }

        /**
         * SneakyThrows lets the IOException from setDataSource pass through without a throws
         * clause, so callers of this binder method can still get it at runtime.
         */
        @SneakyThrows
        public void playTrack(int index) {
            MusicPlay.this.playTrack(index);
        }

        public void setTarget(int shortId, int deviceType) {
            MusicPlay.this.setTarget(shortId, deviceType);
        }

        public int getCurrentIndex() {
            return MusicPlay.this.getCurrentIndex();
        }

        public void seekTo(int position) {
            MusicPlay.this.seekTo(position);
        }

        public int getPlayMode() {
            return MusicPlay.this.getPlayMode();
        }

        public void setPlayMode(int mode) {
            MusicPlay.this.setPlayMode(mode);
        }

        public int getCurrentPosition() {
            return MusicPlay.this.getCurrentPosition();
        }

        public boolean isPlaying() {
            return MusicPlay.this.isPlaying();
        }

        public boolean isLightSyncEnabled() {
            return MusicPlay.this.lightSyncEnabled;
        }

        public void pause() {
            MusicPlay.this.pause();
        }

        public void playNext() {
            MusicPlay.this.playNext();
        }

        public void playPrevious() {
            MusicPlay.this.playPrevious();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MusicBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the empty list from the field initializer, so the track methods read the
        // controller's list from here on.
        playlist = MusicController.getTracks();
        // Runs when a track ends: it turns the visualizer off before playNext prepares the next
        // track, and notifyPause runs while that track is still preparing; the prepared listener
        // later reports the new state.
        completionListener = mp -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Stop visualizer:
            if (visualizerReady && visualizer != null && visualizer.getEnabled()) {
                visualizer.setEnabled(false);
            }
            playNext();
            // Notify player state changed:
            MusicController.notifyPause();
        };

        // Runs once prepareAsync finishes; this is the only place a freshly prepared track is
        // started, so playTrack never calls start itself.
        preparedListener = mp -> {
            try {
                // Sleep to wait MediaPlayer ready.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                int mid = player.getAudioSessionId();
                Logger.debug(TAG, "getAudioSessionId : " + mid);
                if (equalizer != null) {
                    equalizer.release();
                    equalizer = null;
                }
                equalizer = new Equalizer(0, player.getAudioSessionId());
                equalizer.setEnabled(true);

                // The previous Visualizer is disabled and released before a new one is built, so
                // only one capture instance is alive per prepared track.
                if (visualizer != null) {
                    visualizer.setEnabled(false);
                    visualizer.release();
                    visualizer = null;
                }
                // Attaches to audio session 0, not to the session id logged above.
                visualizer = new Visualizer(0);

                // Uses the largest capture size and half the maximum capture rate; waveform and
                // FFT capture are both requested, but only waveform data is processed.
                int size = Visualizer.getCaptureSizeRange()[1];
                Logger.debug(TAG, "size : " + size);
                visualizer.setCaptureSize(size);
                int rate = Visualizer.getMaxCaptureRate() / 2;
                Logger.debug(TAG, "rate : " + rate);
                visualizer.setDataCaptureListener(dataCaptureListener, rate, true, true);

                visualizer.setEnabled(true);
                visualizerReady = true;
            } catch (Throwable t) {
                CoreData.handleException(t);
                t.printStackTrace();
                Logger.error(TAG, "init Visualizer failed....");
            }
            // If the try block failed after a new Visualizer was created, this still enables it.
            if (visualizer != null && !visualizer.getEnabled()) {
                visualizer.setEnabled(true);
            }
            player.start();
            // Notify current track index:
            MusicController.notifyTargetChanged(previousIndex, currentIndex);

            // Start to get spectrum and apply to light.
            lightSyncEnabled = true;
            colorDetected = false;
            silenceTimer.reset();
            MusicController.notifyStateChanged(lightSyncEnabled);
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    /**
     * 播放指定索引的音乐
     * @param position index
     */
    private void playTrack(int position) throws IOException {
        // The null and size check comes before the sign check, so an empty playlist makes even a
        // negative index return quietly instead of throwing.
        if (playlist == null || position >= playlist.size()) {
            Logger.error(TAG, "mMusics == null || position >= mMusics.size()");
            return;
        }

        if (position < 0) {
            throw new IllegalArgumentException("Negative number is not allowed !");
        }

        previousIndex = currentIndex;
        currentIndex = position;
        // The player is created lazily here and set back to null by stopPlayback, so playing after
        // a stop builds a new one.
        if (player == null) {
            player = new MediaPlayer();
        }
        // reset puts the player back in its idle state so setDataSource can be called for the new
        // track.
        player.reset();
        MusicController.Track track = playlist.get(position);
        player.setDataSource(track.path);
        player.setOnPreparedListener(preparedListener); // Play strictly after preparing:
        player.setOnCompletionListener(completionListener);
        player.prepareAsync();
        // notify UI changed:
        MusicController.notifyTargetChanged(previousIndex, currentIndex);
    }

    /**
     * 播放模式选择
     * @param playMode 01 == 顺序播放
     *                 02 == 随机播放
     *                 03 == 单曲循环
     */
    private void setPlayMode(int playMode) {
        // Any int is stored without checks; playNext and playPrevious only change the index for
        // modes 1 and 2, so every other value replays the same track, as mode 3 needs.
        if (playMode != this.playMode) {
            this.playMode = playMode;
        }
    }

    /**
     * 继续播放当前音乐
     */
    private void resume() {
        // With no player yet this does nothing to playback, but the visualizer is still enabled
        // and the UI is still notified.
        if (player != null && !player.isPlaying()) {
            player.start();
        }
        if (visualizer != null && !visualizer.getEnabled()) {
            visualizer.setEnabled(true);
        }

        // Update player state:
        MusicController.notifyTargetChanged(previousIndex, currentIndex);
    }

    /**
     * 暂停当前音乐
     */
    private void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        if (visualizer != null && visualizer.getEnabled()) {
            visualizer.setEnabled(false);
        }
        MusicController.notifyPause();
    }

    /**
     * 播放下一个
     */
    private void playNext() {
        int listSize = playlist.size();
        if (playMode == 1) {
            // Sequential mode wraps around: with 3 tracks and index 2, ++currentIndex gives 3, and
            // 3 % 3 gives 0.
            currentIndex = listSize == 0? 0: ++currentIndex % listSize;
        } else if (playMode == 2) {
            // For example, a millisecond clock ending in 1234 with 5 tracks gives index 4; the
            // same track can be picked again.
            currentIndex = listSize == 0? 0: (int)(System.currentTimeMillis() % listSize);
            // 通过系统时间与最大歌曲数取余，获取任意一首歌 index
        }
        try {
            playTrack(currentIndex);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放上一个
     */
    private void playPrevious() {
        int size = playlist.size();
        if (size != 0) {
            if (playMode == 1) {
                // Sequential mode steps back and wraps from the first track to the last, so with 4
                // tracks index 0 becomes 3.
                if (currentIndex > 0) {
                    currentIndex--;
                } else {
                    currentIndex = size - 1;
                }
            } else if (playMode == 2) {
                // Random mode picks the previous track the same way playNext does, so "previous"
                // is just another random track.
                currentIndex = (int) (System.currentTimeMillis() % size);
            }
        } else {
            // check condition if size == 0;
            currentIndex = 0;
        }
        try {
            playTrack(currentIndex);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The visualizer is released before the player is stopped and released, and the player
     * reference is cleared so nothing uses a released MediaPlayer.
     */
    private void stopPlayback() {
        releaseVisualizer();
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
        MusicController.notifyPause();
    }

    private void releaseVisualizer() {
        if (visualizer != null) {
            Logger.debug(TAG, "Release visualizer.");
            visualizer.release();
            visualizer = null;
        }
    }

    /**
     * 获取当前播放的位置
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * 定位音频
     * @param position
     */
    public void seekTo(int position) {
        // Positions past the track's duration are ignored; smaller values, negative ones included,
        // go straight to the player.
        if (player != null && position <= player.getDuration()) {
            player.seekTo(position);
        }
    }

    /**
     * 设置播放目标
     */
    public void setTarget(int shortId, int deviceType) {
        Logger.debug(TAG, "Setting music target: { shortId: " + shortId + ", type: " + deviceType + "}");
        // Only the fields change here; spectrumListener picks up the new target on its next
        // callback through effect.updateTarget.
        this.shortId = shortId;
        this.deviceType = deviceType;
    }

    /**
     * 获取播放模式
     */
    public int getPlayMode() {
        return playMode;
    }

    /**
     * 获取当前播放进度
     */
    public int getCurrentPosition() {
        if (player != null) {
            // With no player, 0 is returned instead of a position.
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * 判断当前是否处于播放状态
     */
    public boolean isPlaying() {
        MediaPlayer p = player;
        try {
            return p != null && p.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * This class only ever sets visualizerReady to true; the completion listener checks it before
     * disabling capture.
     */
    private boolean visualizerReady = false;
    private boolean lightSyncEnabled = true;
    private boolean colorDetected = false;
    /**
     * The task callback is posted through UiUtils and switches light sync off only when some
     * color has been seen and music is still playing; onSpectrum resets this task whenever it sees
     * a color while sync is on.
     */
    private Util.PeriodicTask silenceTimer = new Util.PeriodicTask(-1, 0, 8 * 1000, () -> UiUtils.post(() -> {
        if (colorDetected && isPlaying()) {
            lightSyncEnabled = false;
            MusicController.notifyStateChanged(lightSyncEnabled);
        }
    }));

    private SpectrumListener spectrumListener = new SpectrumListener() {
        private ColorMapper converter = new ColorMapper();
        // Built during instance setup, while shortId and deviceType are still -1; those match
        // MusicEffect's defaults, so updateTarget changes nothing and supported stays false until
        // a real target is set.
        private MusicEffect effect = new MusicEffect(shortId, deviceType);

        @Override
        public void onSpectrum(float[] spectrumSample, int[] frequencyRange) {
            // Set target in change.
            effect.updateTarget(shortId, deviceType);
            if (!effect.isValid()) {
                Logger.debug(TAG, "Only light supports music now: { "
                    + "shortID: " + shortId + ", "
                    + "devType: " + deviceType + "}");
                return;
            }

            // The levels are averaged into one value for the converter; for example, {20, 40, 0}
            // gives 20.0.
            double avg = 0;
            for (int dB : frequencyRange) {
                avg += dB;
            }
            avg /= frequencyRange.length;
            Util.UIColor rgb = converter.convert(avg);

            // We must apply changes here:
            if (rgb.getBrightness() > 0.0000001) {
                colorDetected = true;
                if (lightSyncEnabled) {
                    // Reset inactive timer.
                    silenceTimer.reset();
                } else {
                    lightSyncEnabled = true;
                    MusicController.notifyStateChanged(lightSyncEnabled);
                }
            }

            // While sync is off, colors are neither reported nor sent, but the check above can
            // still turn sync back on.
            if (!lightSyncEnabled) {
                return;
            }

            MusicController.notifyColorChanged(rgb);

            // Send Action
            if (isPlaying()) {
                SdkUtil.sendAction(shortId, effect.buildContext(rgb));
            }
        }
    };

    Visualizer.OnDataCaptureListener dataCaptureListener = new Visualizer.OnDataCaptureListener() {
        // Only waveform callbacks that find this timer ready go on to processWaveform.
        Util.IdleTimer idleTimer = new Util.IdleTimer(120);
        private float[] spectrumBuffer = null;

        public void processWaveform(byte[] waveform) {
            // Limits the work to about 256 samples: a 1024-byte capture gives a stride of 4, so
            // only every fourth level slot is filled.
            int downSample = waveform.length > 256 ? waveform.length / 256 : 1;
            // The buffer is kept between captures and only grows, so a smaller capture reuses the
            // larger array and the entries past the written ones keep older values.
            if (spectrumBuffer == null || spectrumBuffer.length < waveform.length * 4) {
                spectrumBuffer = new float[waveform.length * 4];
            }
            // One level per 10 bytes, so 1024 bytes gives 102 slots; slots skipped by the stride
            // stay 0 and still count in the average taken by onSpectrum.
            int[] spectrumRange = new int[waveform.length / 10];
            for (int i = 0; i < spectrumRange.length; i += downSample) {
                int x = i * 4 * 10;
                int y = 10;
                spectrumBuffer[i * 4] = x;
                spectrumBuffer[i * 4 + 1] = y;
                spectrumBuffer[i * 4 + 2] = x;
                // The squares of two neighboring unsigned samples, centered on 128, are summed and
                // turned into tenths of a log scale: bytes 131 and 132 give 25, log10 gives about
                // 1.398, and the int cast gives 13, which puts y at 10 - (26 - 10) = -6; silence
                // gives 0.
                int a = (waveform[i * 10] & 0xFF) - 128;
                int b = (waveform[i * 10 + 1] & 0xFF) - 128;
                int sq = a * a + b * b;
                spectrumRange[i] = sq == 0 ? 0 : (int) (Math.log10(sq) * 10);
                spectrumBuffer[i * 4 + 3] = y - (spectrumRange[i] * 2 - 10);
            }
            if (spectrumListener != null) {
                spectrumListener.onSpectrum(spectrumBuffer, spectrumRange);
            }
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {
            Logger.debug(TAG, "on fft cap.");
        }

        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {
            Logger.debug(TAG, "on wave cap.");
            // Skips the capture unless the timer is ready, music is playing and the current
            // network has a device with shortId, so no work is queued for a missing target.
            if (!idleTimer.isReady() || !isPlaying() || CoreData.getInstance().networkManager.getCurrentNetwork() == null ||
                CoreData.getInstance().networkManager.getCurrentNetwork().getDevice(shortId) == null) {
                Logger.debug(TAG, "Skipped update db data.");
                return;
            }

            // The heavy processing runs on the serial pool, not on the Visualizer callback thread.
            Schedulers.getSerialPool().execute(() -> processWaveform(bytes));
        }
    };

    public static class MusicEffect {
        public int shortId = -1;
        public int deviceType = -1;
        public boolean rgbMode = true;
        public boolean cctMode = true;
        public boolean supported = false;
        /**
         * Shared by all MusicEffect instances, so setMode changes the effect used by every target
         * at once.
         */
        private static int mode = 0;

        public MusicEffect(int shortId, int deviceType) {
            updateTarget(shortId, deviceType);
        }

        public static void setMode(int newMode) {
            // valid range: [0, 4]
            mode = (newMode >= 0 && newMode < 5)? newMode : mode;
        }
        public static int getMode() {
            return mode;
        }

        public ActContext.RGBCWContext buildContext(Util.UIColor color) {
            ActContext.RGBCWContext context = null;
            // Used only by the flash modes; for example, 0.004 becomes 0.01, so a flash is never
            // sent at zero brightness, while modes 0 and 1 pass the original color on.
            double brightness = color.getBrightness() < 0.01 ? 0.01 : color.getBrightness();
            // An invalid target returns null; onSpectrum checks isValid before it calls this
            // method.
            if (isValid()) {
                switch (MusicEffect.mode) {
                    // Since setMode keeps mode within 0 to 4, default only guards the switch and
                    // falls into the same branch as case 0.
                    default:
                    case 0:
                    {
                        // Default mode:
                        if (rgbMode) {
                            context = new ActContext.RGBCWContext(
                                color, 0.3, 0);
                        } else if (cctMode) {
                            Util.CwLevel cwLevel = new Util.CwLevel(color.getTemperature(), color.getBrightness());
                            context = new ActContext.RGBCWContext(
                                cwLevel, 0.3, 0);
                        } else {
                            Util.CwLevel cwLevel = new Util.CwLevel(0.0, color.getBrightness());
                            context = new ActContext.RGBCWContext(
                                cwLevel, 0.3, 0);
                        }
                        break;
                    }
                    case 1:
                    {
                        // By current color.(static)
                        if (rgbMode) {
                            context = new ActContext.RGBCWContext(
                                color, 0, 0);
                        } else if (cctMode) {
                            Util.CwLevel cwLevel = new Util.CwLevel(color.getTemperature(), color.getBrightness());
                            context = new ActContext.RGBCWContext(
                                    cwLevel, 0, 0);
                        } else {
                            Util.CwLevel cwLevel = new Util.CwLevel(0.0, color.getBrightness());
                            context = new ActContext.RGBCWContext(
                                    cwLevel, 0, 0);
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    {
                        // Flash with current color.(static)
                        double t = MusicEffect.mode == 2? -brightness: brightness;
                        if (rgbMode) {
                            context = new ActContext.RGBCWContext(
                                t,
                                new double[]{1.0, 1.0, 1.0},
                                2, 1);
                        } else {
                            if (cctMode) {
                                double[] cwLevel = {0.0, 0.0, 0.0, 1.0, 1.0};
                                context = new ActContext.RGBCWContext(t, cwLevel, 2, 1);
                            } else {
                                double[] cwLevel = {0.0, 0.0, 0.0, 1.0, 0.0};
                                context = new ActContext.RGBCWContext(t, cwLevel, 1, 1);
                            }
                        }
                        break;
                    }
                    case 4:
                    {
                        // Flash with random color.
                        int random = new Random().nextInt(Integer.MAX_VALUE);
                        if (rgbMode) {
                            context = new ActContext.RGBCWContext(
                                -brightness,
                                new double[]{
                                    (random % 3) == 0? 1.0 : 0.0,
                                    (random % 3) == 1? 1.0 : 0.0,
                                    (random % 3) == 2? 1.0 : 0.0},
                                1, 1);
                        } else {
                            if (cctMode) {
                                context = new ActContext.RGBCWContext(
                                    -brightness,
                                    new double[]{
                                        0.0, 0.0, 0.0,
                                        (random % 2) == 0? 1.0 : 0.0,
                                        (random % 2) == 1? 1.0 : 0.0},
                                    1, 1);
                            } else {
                                context = new ActContext.RGBCWContext(
                                    -brightness,
                                    new double[]{0.0, 0.0, 0.0, 1.0, 0.0},
                                    1, 1);
                            }
                        }
                        break;
                    }
                }
            }

            return context;
        }

        public void updateTarget(int shortId, int deviceType) {
            // The type flags are only queried again when the id or type really changes, so
            // repeated calls with the same target from onSpectrum are cheap.
            if (this.shortId != shortId || deviceType != this.deviceType) {
                this.shortId = shortId;
                this.deviceType = deviceType;
                this.rgbMode = NetworkConfig.DeviceTypes.LightTypes.isColor(this.deviceType);
                this.cctMode = NetworkConfig.DeviceTypes.LightTypes.hasCw(this.deviceType);
                this.supported = NetworkConfig.DeviceTypes.LightTypes.isLight(this.deviceType);
            }
        }

        public boolean isValid() {
            // Both a supported type and a non-negative id are needed, so the default id of -1 is
            // always rejected.
            return supported && (this.shortId >=0 && this.shortId < Integer.MAX_VALUE);
        }
    }
}
