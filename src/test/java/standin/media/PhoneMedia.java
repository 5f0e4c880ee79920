/*
 * Stand-ins for the phone's media, which Robolectric lacks (the start's tracks: and mic: steps, MusicJobsTest):
 * the media store holding the given tracks (MediaStoreStandIn), the player knowing their files, the system
 * creating the app's music service on its bind, the audio system's capture of the playing sound (AudioCapture,
 * a Visualizer shadow registered in robolectric.properties: a tone, captured at the rate the app asks while the
 * capture is enabled) and the sound on the microphone (Robolectric's AudioRecord fed a square wave).
 */
package standin.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;

import com.oe.platform.android.common.MusicController;
import com.oe.platform.android.service.MusicPlay;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public final class PhoneMedia {

    private PhoneMedia() {
    }

    /** The titles of the tracks the media store holds, in its order. */
    static volatile List<String> titles = new ArrayList<>();

    /** The file of a track. */
    static String path(String title) {
        return "/sdcard/Music/" + title + ".mp3";
    }

    /** The phone's media store: the tracks of one album, one file each (3 minutes, 4 kB). */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{Media._ID, Media.DISPLAY_NAME, Media.TITLE, Media.ALBUM, Media.ARTIST,
                    Media.MIME_TYPE, Media.DATA, Media.DURATION, Media.SIZE});
            for (int i = 0; i < titles.size(); i++)
                c.addRow(new Object[]{i + 1, titles.get(i) + ".mp3", titles.get(i), "Songs", "Stand-in Band", "audio/mpeg", path(titles.get(i)), 180000, 4000});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The phone's audio capture: its sizes and rate, which Robolectric's Visualizer leaves unanswered (null and 0),
     * and, while enabled, the playing sound (a tone in 8-bit samples) handed to the listener at the rate asked.
     */
    @Implements(Visualizer.class)
    public static class AudioCapture extends ShadowVisualizer {
        private final Handler main = new Handler(Looper.getMainLooper());
        private long periodMs = 100;
        private boolean on;

        {
            setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getWaveForm(byte[] wave) {
                    for (int i = 0; i < wave.length; i++) wave[i] = (byte) (128 + 100 * Math.sin(i * Math.PI / 16));
                    return Visualizer.SUCCESS;
                }
            });
        }

        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }

        @Override
        @Implementation
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
            if (rate > 0) periodMs = 1000_000L / rate; // the rate in millihertz
            return super.setDataCaptureListener(listener, rate, waveform, fft);
        }

        @Override
        @Implementation
        protected int native_setEnabled(boolean enabled) {
            if (enabled && !on) main.postDelayed(this::capture, periodMs);
            on = enabled;
            return super.native_setEnabled(enabled);
        }

        @Override
        @Implementation
        protected void native_release() {
            on = false;
            super.native_release();
        }

        private void capture() {
            if (!on) return;
            triggerDataCapture();
            main.postDelayed(this::capture, periodMs);
        }
    }

    /**
     * The media store holds tracks of these titles, the player plays their files, and the system binds the app's
     * music service: it creates the service on the app's first bind, which comes on the first play, once the app
     * has loaded its track list (the service's onCreate takes that list), so the service is made once the list is.
     */
    public static void tracks(Application phone, List<String> tracks) {
        titles = new ArrayList<>(tracks);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, Media.EXTERNAL_CONTENT_URI.getAuthority());
        for (String title : titles)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(title)), new ShadowMediaPlayer.MediaInfo(180000, 0));
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (MusicController.getTracks() == null || MusicController.getTracks().isEmpty()) {
                    main.postDelayed(this, 100);
                    return;
                }
                MusicPlay service = Robolectric.setupService(MusicPlay.class);
                shadowOf(phone).setComponentNameAndServiceForBindServiceForIntent(new Intent(phone, MusicPlay.class),
                        new ComponentName(phone, MusicPlay.class), service.onBind(new Intent()));
            }
        });
    }

    /** Sound on the microphone: a square wave of the given loudness, in percent of full scale (0 is silence). */
    public static void microphone(int percent) {
        short amplitude = (short) (Short.MAX_VALUE * Math.max(0, Math.min(100, percent)) / 100);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) ((i / 4) % 2 == 0 ? amplitude : -amplitude);
                return size;
            }
        });
    }
}
