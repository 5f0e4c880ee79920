/*
 * Captures 8 kHz mono 16-bit microphone audio and turns it into a light color for one target
 * device. resume starts the AudioRecord and schedules recordTask on the parallel pool, and pause
 * cancels it. Each tick reads a block of samples, takes every stride-th sample through the radix-2
 * fft helper, and queues one integer frame. processFrames then maps the log of a mean level to a
 * color, dispatches it to listeners and sends an action to the device set by setDevice. The
 * instance is a lazily built singleton, and destroyInstance releases it.
 */
package com.oe.platform.android.service;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.oe.platform.android.util.SdkUtil;
import com.ws.utils.ListenerList;
import com.ws.utils.logging.Logger;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.ArrayList;

public class SpectrumRecorder {

  private static final String TAG = "k";

  private static SpectrumRecorder instance;

  private AudioRecord recorder;

  /**
   * Step between samples fed to the FFT; initRecorder sets it to bufferSize/128, or 1 for buffers
   * of 128 bytes or less, so a 1280-byte buffer gives 10.
   */
  private int stride = 4;
  private ArrayList<short[]> pcmChunks = new ArrayList<>();
  /**
   * run adds frames under this list's lock, then copies and clears it in the same block, so
   * processFrames works on a private snapshot.
   */
  private ArrayList<int[]> spectrumFrames = new ArrayList<>();
  /**
   * Set on every tick to the largest power of two not above the count just read; it must stay
   * within the 8192-entry fftInput.
   */
  private int fftSize = 256;

  /**
   * Minimum buffer size in bytes for 8 kHz mono 16-bit capture; it also sizes pcmBuffer, which is
   * allocated once when recordTask is built.
   */
  private int bufferSize = AudioRecord.getMinBufferSize(8000,
      AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

  /**
   * -1 means no device; processFrames sends an action only when shortId is 0 or more.
   */
  private int shortId = -1;
  private int devType = -1;
  /**
   * Set by resume and cleared by pause; both run and the queued send check it, so a pause stops
   * the next tick and any send not yet run.
   */
  private boolean running = false;

  public final ListenerList<RecordListener> listeners = new ListenerList<>();

  public interface RecordListener {

    void onPause();

    void onResume();

    void onColor(Util.UIColor color);

  }

  /**
   * Periodic task scheduled by resume and cancelled by pause; its buffers, timers and effect
   * persist across ticks.
   */
  private Runnable recordTask = new Runnable() {

    short[] pcmBuffer = new short[bufferSize];
    short[] fftInput = new short[8192];

    Util.IdleTimer recordTimer = new Util.IdleTimer(120);
    // Built with the ids as they are at construction, normally -1, and retargeted on every tick by
    // updateTarget.
    private MusicPlay.MusicEffect effect = new MusicPlay.MusicEffect(shortId, devType);

    Util.IdleTimer colorTimer = new Util.IdleTimer(120);
    ColorMapper
        colorMapper = new ColorMapper();
    // Nothing here changes it, so the empty-frame scan always starts at 0.
    int startIndex = 0;

    // Runs only while colorTimer is idle, skips leading empty frames from startIndex, and does
    // nothing if every frame is empty.
    private void processFrames(ArrayList<int[]> records) {

      if (records.size() > 0) {
        double sum = 0;
        if (colorTimer.isIdle()) {
          int index = startIndex;
          if (records.get(index).length == 0) {
            for (; index < records.size() && records.get(index).length == 0; ++index) {
              // Skip empty frames
            }
          }
          if (index < records.size()) {
            for (int n : records.get(0)) {
              sum += n;
            }
            // Sums the values of the frame at position 0 and divides by the length of the first
            // non-empty frame; a sum of 50 over 8 entries gives a mean of 6.25 and db of about
            // 0.80, while a mean below 0.1 gives db under -1 and no color.
            double db = Math.log10(sum / records.get(index).length);
            if (db < -1.0) {
              return;
            }
            Util.UIColor
                rgb = colorMapper.toColor(db);
            listeners.dispatch(listener -> listener.onColor(rgb));
            // The log and the device action run on the serial pool, off the record thread and in
            // order; running and shortId are read again there, so a pause in between drops the
            // send.
            TaskPool.serial().execute(() -> {
              Logger.info(TAG, "DB -> RGB: " + db + " -> " + rgb);
              if (shortId >= 0 && running) {
                SdkUtil
                    .sendAction(shortId, effect.buildContext(rgb));
              }
            });

          }
        }
      }

    }

    @Override
    public void run() {
      // Skips the tick while paused or while recordTimer is not idle.
      if (!running || !recordTimer.isIdle()) {
        return;
      }
      if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        return;
      } else {
        // Picks up ids changed by setDevice since the last tick; an invalid effect ends the tick
        // before any audio is read.
        effect.updateTarget(shortId, devType);
        if (!effect.isValid()) {
          Logger.debug(TAG, "Only light supports music now: { shortID: " + shortId + ", devType: "
              + devType + "}");
          return;
        }

        // Reads at most bufferSize/8 shorts; a 1280-byte buffer gives 160, and
        // floorPowerOfTwo(160) makes fftSize 128. A negative read result makes fftSize 0, so
        // nothing is copied.
        int read = recorder.read(pcmBuffer, 0, bufferSize / 8);
        synchronized (pcmChunks) {
          pcmChunks.clear();
          pcmChunks.add(pcmBuffer);
        }

        fftSize = floorPowerOfTwo(read);

        System.arraycopy(pcmBuffer, 0, fftInput, 0, fftSize);

        // Take every stride-th sample as the complex input
        int size = floorPowerOfTwo((fftSize + stride - 1) / stride);
        // With fftSize 128 and stride 10, (128 + 9) / 10 = 13 rounds down to 8 points at sample
        // indices 0, 10, … 70, all below fftSize; the size is a power of two or 0, so fft never
        // throws here.
        int[] freq = new int[size];
        final Complex[] realFft = new Complex[freq.length];
        for (int i = 0; i < realFft.length; ++i) {
          realFft[i] = new Complex(fftInput[i * stride]);
        }
        final Complex[] spectrum = fft(realFft);
        Logger.info(TAG, "do FFT stamp");
        for (int i = 0; i < freq.length; i++) {
          freq[i] = spectrum[i].realSqrtRounded();
        }

        ArrayList<int[]> records = new ArrayList<>();
        // The add and the snapshot share one lock, so frames queued by another caller are taken in
        // the same batch.
        synchronized (spectrumFrames) {
          spectrumFrames.add(freq);
          if (spectrumFrames.size() == 0) {
            return;
          }
          records = (ArrayList<int[]>) spectrumFrames.clone();
          spectrumFrames.clear();
        }
        Logger.debug(TAG, "new record value:     " + records.toString());
        processFrames(records);
        Logger.info(TAG, "end stamp");
      }
    }

  };


  /**
   * Doubles val until it passes size and steps back once: 300 gives 256, 256 gives 256, and 0 or
   * any negative number gives 0.
   */
  private static int floorPowerOfTwo(int size) {
    int val = 1;
    while (val <= size) {
      val <<= 1;
    }
    return val >> 1;
  }


  /**
   * Builds the recorder from the platform minimum buffer size for the fixed capture format.
   */
  private SpectrumRecorder() {

    this(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT));
  }

  private SpectrumRecorder(int bufferSizeRecommend) {
    this.initRecorder(bufferSizeRecommend);
  }

  /**
   * Builds the recorder on first use; the second null check inside the lock stops two racing
   * callers from each creating one.
   */
  public static SpectrumRecorder getInstance() {
    if (instance == null) {
      synchronized (SpectrumRecorder.class) {
        if (instance == null) {
          instance = new SpectrumRecorder();
        }
      }
    }
    return instance;
  }

  /**
   * Releases the microphone and clears the instance, so the next getInstance builds a new
   * recorder.
   */
  public static void destroyInstance() {
    synchronized (SpectrumRecorder.class) {
      if (instance != null) {
        instance.release();
        instance = null;
      }
    }
  }

  /**
   * Replaces recorder with a new AudioRecord without releasing the old one; callers such as resume
   * call it only when the current one is not initialised.
   */
  public synchronized void initRecorder(int bufferSizeRecommend) {
    Logger.info(TAG, "Start to init record!");
    bufferSize = bufferSizeRecommend;
    bufferSize = AudioRecord.getMinBufferSize(8000,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    // Spacing chosen so about 128 points are spread over a full buffer of bytes.
    stride = bufferSize > 128 ? bufferSize / 128 : 1;
    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
        8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
  }

  /**
   * Takes effect on the next tick, when run calls updateTarget.
   */
  public void setDevice(int shortId, int devType) {
    this.shortId = shortId;
    this.devType = devType;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Clears running before cancelling so a tick already under way returns early; onPause is
   * dispatched even when recording was already stopped.
   */
  public synchronized void pause() {
    Logger.info(TAG, "Start to pause record!");
    if (running) {
      running = false;
      TaskPool.parallel().cancel(recordTask);
      if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
        recorder.stop();
      }
    }
    listeners.dispatch(RecordListener::onPause);
  }

  /**
   * pause must come first so no tick reads from the recorder after it is released; a released
   * AudioRecord is no longer initialised, so a later resume rebuilds it.
   */
  public synchronized void release() {
    Logger.info(TAG, "Start to release record!");

    pause();

    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
      recorder.release();
    }
  }

  /**
   * Rebuilds the recorder if it was released or failed to start; if it is still not initialised,
   * nothing is scheduled and no listener is told.
   */
  public synchronized void resume() {
    Logger.info(TAG, "Start to resume record!");

    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
      initRecorder(bufferSize);
    }

    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
      Logger.error(TAG, "startRecording() called on an uninitialized AudioRecord!");
      return;
    }

    recorder.startRecording();
    running = true;

    TaskPool.parallel().schedule(recordTask, 120, 0);

    listeners.dispatch(RecordListener::onResume);
  }


  /**
   * Mutable pair of doubles; plus, minus and times return new instances and leave both operands
   * unchanged.
   */
  private static class Complex {

    public double re;
    public double im;

    public Complex(double r, double i) {
      re = r;
      im = i;
    }

    public Complex(double r) {
      re = r;
      im = 0;
    }

    /**
     * When im is larger in magnitude than re the root is NaN, and Math.round turns NaN into 0.
     */
    public int realSqrtRounded() {
      return (int) Math.round(Math.sqrt(re * re - im * im));
    }

    public Complex plus(Complex b) {
      final double real = this.re + b.re;
      final double imag = this.im + b.im;
      return new Complex(real, imag);
    }

    public Complex minus(Complex b) {
      final double real = this.re - b.re;
      final double imag = this.im - b.im;
      return new Complex(real, imag);
    }

    public Complex times(Complex b) {
      final double real = re * b.re - im * b.im;
      final double imag = re * b.im + im * b.re;
      return new Complex(real, imag);
    }

  }

  /**
   * Recursive radix-2 FFT.
   */
  public static Complex[] fft(final Complex[] x) {
    final int N = x.length;

    // empty input
    if (N == 0) {
      return new Complex[0];
    }

    // base case
    if (N == 1) {
      // Wraps the single element in a new array, so the caller's array is never returned.
      return new Complex[]{x[0]};
    }

    // radix 2 Cooley-Tukey FFT
    if (N % 2 != 0) {
      throw new RuntimeException("n is not a power of 2");
    }

    // fft of even terms
    final Complex[] q = new Complex[N / 2];
    for (int k = 0; k < N / 2; k++) {
      q[k] = x[2 * k];
    }
    // q is refilled with the odd terms only after this call returns, which is sound because every
    // call builds and returns its own array.
    final Complex[] qFft = fft(q);

    // fft of odd terms
    for (int k = 0; k < N / 2; k++) {
      q[k] = x[2 * k + 1];
    }
    final Complex[] rFft = fft(q);

    // combine
    final Complex[] y = new Complex[N];
    for (int k = 0; k < N / 2; k++) {
      // Twiddle factor e^(-2πik/N); for N = 2 and k = 0 it is 1, so y[0] = x0 + x1 and y[1] = x0 −
      // x1.
      final double kth = -2 * k * Math.PI / N;
      final Complex wk = new Complex(Math.cos(kth), Math.sin(kth));
      y[k] = qFft[k].plus(wk.times(rFft[k]));
      y[k + N / 2] = qFft[k].minus(wk.times(rFft[k]));
    }
    return y;
  }

}
