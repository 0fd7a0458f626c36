// Stand-in for the Flubber animation library (com.appolica.flubber), written from this app's callers:
// the presets and Bézier curves the app names, run as property animators (AnimatorSet) on the view.
package com.appolica.flubber;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;

public final class Flubber {

    private Flubber() {
    }

    public static Builder with() {
        return new Builder();
    }

    /** The animations the app asks for. Each one ends with the view at rest (full size, opaque, unturned). */
    public enum AnimationPreset {
        ZOOM_IN,
        FLIP_X,
        FLIP_Y,
        FADE_IN_UP,
        FLASH;

        Animator createFor(View view) {
            AnimatorSet set = new AnimatorSet();
            switch (this) {
                case ZOOM_IN:
                    set.playTogether(
                            ObjectAnimator.ofFloat(view, View.SCALE_X, 0.3f, 1f),
                            ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.3f, 1f),
                            ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f));
                    break;
                case FLIP_X:
                    // One full turn about the horizontal axis.
                    set.play(ObjectAnimator.ofFloat(view, View.ROTATION_X, 0f, 360f));
                    break;
                case FLIP_Y:
                    // One full turn about the vertical axis.
                    set.play(ObjectAnimator.ofFloat(view, View.ROTATION_Y, 0f, 360f));
                    break;
                case FADE_IN_UP:
                    float distance = 100f * view.getResources().getDisplayMetrics().density;
                    set.playTogether(
                            ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, distance, 0f),
                            ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f));
                    break;
                case FLASH:
                    set.play(ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f, 1f, 0f, 1f));
                    break;
            }
            return set;
        }
    }

    /** Timing curves given as cubic Bézier control points (x1, y1, x2, y2), the ends being (0,0) and (1,1). */
    public enum Curve {
        BZR_EASE_IN(0.42f, 0f, 1f, 1f),
        BZR_EASE_IN_OUT(0.42f, 0f, 0.58f, 1f),
        BZR_EASE_IN_QUAD(0.55f, 0.085f, 0.68f, 0.53f),
        BZR_EASE_OUT_QUAD(0.25f, 0.46f, 0.45f, 0.94f),
        BZR_EASE_IN_OUT_SINE(0.445f, 0.05f, 0.55f, 0.95f);

        private final float x1;
        private final float y1;
        private final float x2;
        private final float y2;

        Curve(float x1, float y1, float x2, float y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        TimeInterpolator createInterpolator() {
            return new TimeInterpolator() {
                @Override
                public float getInterpolation(float input) {
                    if (input <= 0f) {
                        return 0f;
                    }
                    if (input >= 1f) {
                        return 1f;
                    }
                    // x(t) rises with t (x1 and x2 lie in [0, 1]), so bisection finds the t of this input.
                    float low = 0f;
                    float high = 1f;
                    float t = input;
                    for (int i = 0; i < 40; i++) {
                        float x = bezier(t, x1, x2);
                        if (Math.abs(x - input) < 1e-5f) {
                            break;
                        }
                        if (x < input) {
                            low = t;
                        } else {
                            high = t;
                        }
                        t = (low + high) / 2f;
                    }
                    return bezier(t, y1, y2);
                }
            };
        }

        private static float bezier(float t, float p1, float p2) {
            float u = 1f - t;
            return 3f * u * u * t * p1 + 3f * u * t * t * p2 + t * t * t;
        }
    }

    public static final class Builder {

        private AnimationPreset preset;
        private Curve curve;
        private long duration = 300;
        private long delay;
        private boolean autoStart;
        private Animator.AnimatorListener listener;

        private Builder() {
        }

        public Builder animation(AnimationPreset preset) {
            this.preset = preset;
            return this;
        }

        public Builder interpolator(Curve curve) {
            this.curve = curve;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder delay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder autoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public Builder listener(Animator.AnimatorListener listener) {
            this.listener = listener;
            return this;
        }

        /** Builds the animation for the view; it is started at once when autoStart(true) was asked. */
        public Animator createFor(View view) {
            Animator animator = preset.createFor(view);
            animator.setDuration(duration);
            animator.setStartDelay(delay);
            if (curve != null) {
                animator.setInterpolator(curve.createInterpolator());
            }
            if (listener != null) {
                animator.addListener(listener);
            }
            if (autoStart) {
                animator.start();
            }
            return animator;
        }
    }
}
