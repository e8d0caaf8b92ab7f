package be.valrilix.stib.widgets;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;

import be.valrilix.stib.util.TransitionUtils;

/**
 * Applies a primary color to an activity's app bar, and a darker shade of it to the status bar.
 * With a drawer, the status bar color is drawn by the drawer layout behind the translucent status
 * bar.
 */
public class AppBarThemeHelper implements ValueAnimator.AnimatorUpdateListener {
    private final Activity activity;
    private final LineAppBarLayout appBar;
    private final DrawerLayout drawerLayout;
    private ValueAnimator colorAnimator;
    private boolean hasColor;
    private int color;

    public AppBarThemeHelper(Activity activity, LineAppBarLayout appBar) {
        this(activity, appBar, null);
    }

    public AppBarThemeHelper(Activity activity, LineAppBarLayout appBar, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.appBar = appBar;
        this.drawerLayout = drawerLayout;
    }

    /**
     * The first color is always applied at once, since there is no color to animate from.
     */
    public void setColor(int primaryColor, boolean animated) {
        if (colorAnimator != null) {
            // Cancelled first so an older animation cannot paint over the new color on a later
            // frame.
            colorAnimator.cancel();
            colorAnimator = null;
        }
        if (animated && hasColor && color != primaryColor) {
            colorAnimator = ValueAnimator.ofObject(TransitionUtils.argbEvaluator, color, primaryColor);
            colorAnimator.addUpdateListener(this);
            colorAnimator.start();
        } else {
            applyColor(primaryColor);
        }
        hasColor = true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        applyColor((Integer) animation.getAnimatedValue());
    }

    private void applyColor(int primaryColor) {
        // The color is stored on every frame, so an animation started midway begins from the color
        // currently shown.
        color = primaryColor;
        appBar.setBackgroundColor(primaryColor);
        // The Material dark variant: the same hue with 80% of the brightness.
        float[] hsv = new float[3];
        Color.colorToHSV(primaryColor, hsv);
        // A value of 0.5 becomes 0.4. Hue and saturation are kept.
        hsv[2] *= 0.8f;
        // HSV carries no alpha, so the primary color's alpha is passed back in.
        int statusBarColor = Color.HSVToColor(Color.alpha(primaryColor), hsv);
        if (drawerLayout != null) {
            drawerLayout.setStatusBarBackgroundColor(statusBarColor);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(statusBarColor);
        }
    }
}
