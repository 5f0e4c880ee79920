/*
 * Gives UI code one static place for main-thread feedback. Toasts and vibration are posted to a
 * Handler on the main looper, and resource strings and dp conversion read the stored Context.
 * ViewAnimators builds repeatable pulse, wobble and fade animations on a view. init must run
 * first: until then the toast and vibrate methods silently do nothing, while dpToPx and
 * getResString fail because their static fields are still null.
 */
package com.ws.up.ui.config;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.ws.up.frame.CoreData;
import com.ws.utils.LocaleHelper;

import java.util.Iterator;
import java.util.LinkedList;

@SuppressLint("MissingPermission")
public final class UiFeedbackHelper {
    private static Handler mainHandler;
    private static Context context;
    private static DisplayMetrics displayMetrics;
    private static final MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Posts the toast instead of showing it directly, so callers on any thread can use it;
     * longTime picks the long duration (1) over the short one (0).
     */
    public static void showToast(final String str, final boolean longTime) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CoreData.appContext, str, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Multiplies by the screen density captured in init; with density 2.0, dpToPx(8) gives 16.0.
     */
    public static final double dpToPx(double d) {
        return displayMetrics.density * d;
    }

    /**
     * Vibrates for 50 ms when brief is true and for 200 ms otherwise, posted to the main thread like
     * the toasts.
     */
    public static void vibrate(boolean brief) {
        if (mainHandler != null) {
            mainHandler.post(() -> {
                ((Vibrator) CoreData.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(brief ? 50 : 200);
            });
        }
    }

    public static final String getResString(int resId) {
        return context.getString(resId);
    }

    public static final String translate(String str) {
        return LocaleHelper.getString(str);
    }

    /**
     * Stores the context and derives the main-thread Handler and display metrics from it; calling
     * it again replaces all three.
     */
    public static final void init(Context context2) {
        context = context2;
        mainHandler = new Handler(context.getMainLooper());
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    public static void showToast(final int resId, final boolean longTime) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CoreData.appContext, resId, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    static {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        new MediaPlayer();
    }

    public static final class ViewAnimators {
        private static final AnimConfig defaultConfig = new AnimConfig();

        /**
         * Tuning values read by animate: amplitude scales every extent, duration multiplies a 256
         * ms phase length, and repeatCount sets how many cycles run; the setters return this for
         * chaining.
         */
        public final static class AnimConfig {
            public float amplitude = 1.0f;
            public float duration = 1.0f;
            public int repeatCount = 1;

            public AnimConfig setDuration(float f) {
                this.duration = f;
                return this;
            }

            public AnimConfig setAmplitude(float f) {
                this.amplitude = f;
                return this;
            }
        }

        public static AnimatorSet animate(View view) {
            // Flags 33 combine bit 1 and bit 32, so the default is a scale pulse together with a
            // fade.
            return animate(view, 33, defaultConfig);
        }

        public static AnimatorSet animate(View view, AnimConfig animConfig) {
            return animate(view, 33, animConfig);
        }

        // Flag bits: 1 = scale pulse, 2 = rotation wobble, 32 = alpha fade.
        // A repeatCount of -1 repeats until cancelled.
        public static AnimatorSet animate(final View view, final int flags, final AnimConfig animConfig) {
            // Length of each phase in milliseconds; the default duration 1.0 gives 256 ms, and 0.5
            // gives 128 ms.
            final long phaseMillis;
            final AnimatorSet animatorSet = new AnimatorSet();
            // With no flag bits, or a repeatCount of 0 or below -1, the set is returned empty and
            // without a listener.
            if (flags != 0 && (animConfig.repeatCount > 0 || animConfig.repeatCount == -1)) {
                phaseMillis = (long) (animConfig.duration * 256.0f);
                // Animators fall into three phases that run one after another: firstPhase, then
                // secondPhase, then thirdPhase, which only the rotation fills.
                final LinkedList<Animator> firstPhase = new LinkedList<>();
                final LinkedList<Animator> secondPhase = new LinkedList<>();
                LinkedList<Animator> thirdPhase = new LinkedList<>();
                for (int bit = 0; bit < 6; bit++) {
                    // Masking leaves either 0 or the tested bit, so only cases 1, 2 and 32 act,
                    // and bits 4, 8 and 16 are ignored.
                    switch (flags & (1 << bit)) {
                        case 1:
                            // Scale grows from 1 to 1.0618 times amplitude in the first phase and
                            // shrinks back in the second; amplitude 1 peaks at 1.0618.
                            firstPhase.add(ObjectAnimator.ofFloat(view, "scaleY", 1.0f, animConfig.amplitude * 1.0618f).setDuration(phaseMillis));
                            firstPhase.add(ObjectAnimator.ofFloat(view, "scaleX", 1.0f, animConfig.amplitude * 1.0618f).setDuration(phaseMillis));
                            secondPhase.add(ObjectAnimator.ofFloat(view, "scaleY", animConfig.amplitude * 1.0618f, 1.0f).setDuration(phaseMillis));
                            secondPhase.add(ObjectAnimator.ofFloat(view, "scaleX", animConfig.amplitude * 1.0618f, 1.0f).setDuration(phaseMillis));
                            break;
                        case 2:
                            // Rotation swings to -15 degrees times amplitude, then across to +15,
                            // then back to 0, one leg per phase.
                            firstPhase.add(ObjectAnimator.ofFloat(view, "rotation", new float[]{0.0f, 0.0f + (animConfig.amplitude * -15.0f)}).setDuration(phaseMillis));
                            secondPhase.add(ObjectAnimator.ofFloat(view, "rotation", new float[]{0.0f + (animConfig.amplitude * -15.0f), 0.0f + (animConfig.amplitude * 15.0f)}).setDuration(phaseMillis));
                            thirdPhase.add(ObjectAnimator.ofFloat(view, "rotation", new float[]{0.0f + (animConfig.amplitude * 15.0f), 0.0f}).setDuration(phaseMillis));
                            break;
                        case 32:
                            // Alpha dips to 0.768 divided by amplitude and returns to 1; amplitude
                            // 2 dips to 0.384.
                            firstPhase.add(ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.768f / animConfig.amplitude).setDuration(phaseMillis));
                            secondPhase.add(ObjectAnimator.ofFloat(view, "alpha", 0.768f / animConfig.amplitude, 1.0f).setDuration(phaseMillis));
                            break;
                    }
                }
                // Each playTogether ties a phase's animators to its first element, so the after
                // calls below chain whole phases. With flags 33 one cycle lasts 2 * phaseMillis;
                // with rotation it lasts 3 * phaseMillis.
                animatorSet.playTogether(firstPhase);
                animatorSet.playTogether(secondPhase);
                animatorSet.playTogether(thirdPhase);
                if (secondPhase.size() > 0 && firstPhase.size() > 0) {
                    animatorSet.play(secondPhase.get(0)).after(firstPhase.get(0));
                }
                if (thirdPhase.size() > 0 && secondPhase.size() > 0) {
                    animatorSet.play(thirdPhase.get(0)).after(secondPhase.get(0));
                }
                animatorSet.setInterpolator(new DecelerateInterpolator());
                animatorSet.setTarget(view);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    private int count = 0;
                    // Stays true from a cancel until the next start, so an end callback that
                    // follows a cancel cannot restart the set.
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        this.cancelled = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (!this.cancelled) {
                            // A finite repeatCount restarts the set until count reaches it, so 1
                            // runs once and 3 runs three times; -1 restarts on every end.
                            // repeatCount is read from the config at each end.
                            if (animConfig.repeatCount != -1) {
                                this.count++;
                                if (this.count < animConfig.repeatCount) {
                                    animatorSet.start();
                                    return;
                                }
                            } else {
                                animatorSet.start();
                                return;
                            }
                        }
                        // After the last cycle or a cancel, targets are detached and the flagged
                        // properties reset to neutral, so a cancel mid-phase does not leave the
                        // view scaled, tilted or faded.
                        Iterator it = firstPhase.iterator();
                        while (it.hasNext()) {
                            ((Animator) it.next()).setTarget(null);
                        }
                        Iterator it2 = secondPhase.iterator();
                        while (it2.hasNext()) {
                            ((Animator) it2.next()).setTarget(null);
                        }
                        animatorSet.setTarget(null);
                        for (int bit = 0; bit < 6; bit++) {
                            switch (flags & (1 << bit)) {
                                case 1:
                                    view.setScaleX(1.0f);
                                    view.setScaleY(1.0f);
                                    break;
                                case 2:
                                    view.setRotation(0.0f);
                                    break;
                                case 32:
                                    view.setAlpha(1.0f);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // Routes cancellation through the end logic with the flag set, so cleanup
                        // runs without a restart.
                        this.cancelled = true;
                        onAnimationEnd(animator);
                    }
                });
            }
            return animatorSet;
        }
    }
}
