/*
 * Sets up a container's layout transition so that children slide in from, and out to, a vertical
 * offset over 200 ms, creating a LayoutTransition when the container has none. Appearing children
 * animate translationY from deltaY to 0 and disappearing ones from 0 to deltaY, both with no start
 * delay. An optional listener is called on every frame of either animation.
 */
package be.valrilix.stib.util;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

public class TransitionUtils {

    /**
     * ArgbEvaluator interpolates packed ARGB colour ints, and this single instance is shared.
     */
    public static final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    public static void animateLayoutTransition(ViewGroup container, float deltaY, Interpolator appearInterpolator,
                                               Interpolator disappearInterpolator,
                                               final OnUpdateListener updateListener) {
        LayoutTransition transition = container.getLayoutTransition();
        if (transition == null) {
            transition = new LayoutTransition();
            container.setLayoutTransition(transition);
        }

        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        // The target is left null because LayoutTransition sets each animated child as the target
        // itself.
        final ValueAnimator appearAnim = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, deltaY, 0f);
        transition.setAnimator(LayoutTransition.APPEARING, appearAnim);
        if (appearInterpolator != null) {
            transition.setInterpolator(LayoutTransition.APPEARING, appearInterpolator);
        }
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        final ValueAnimator disappearAnim = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, 0f, deltaY);
        transition.setAnimator(LayoutTransition.DISAPPEARING, disappearAnim);
        if (disappearInterpolator != null) {
            transition.setInterpolator(LayoutTransition.DISAPPEARING, disappearInterpolator);
        }
        // This duration applies to every transition type on the container, including change
        // animations.
        transition.setDuration(200);

        if (updateListener != null) {
            final ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    updateListener.onUpdate();
                }
            };
            // One listener object serves both animators, so onUpdate cannot tell which of them is
            // running.
            appearAnim.addUpdateListener(listener);
            disappearAnim.addUpdateListener(listener);
        }
    }

    public interface OnUpdateListener {

        void onUpdate();
    }
}
