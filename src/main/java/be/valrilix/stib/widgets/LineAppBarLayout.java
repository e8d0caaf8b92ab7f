/*
 * An app bar that inflates its inner content from a layout under one of two theme styles, chosen
 * by how bright a primary color is. setPrimaryColor measures the color, inflates innerLayoutRes
 * again only when the chosen style differs from the current one, then passes the color to an
 * AppBarThemeHelper. setupWithActivity or setupWithActivityAndDrawer must be called first, because
 * applyTheme calls the helper directly. isDark keeps the last choice, so tintMenu and
 * getTintedDrawable tint icons black when the color is light.
 */
package be.valrilix.stib.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;

import be.valrilix.stib.R;
import be.valrilix.stib.model.Line;
import be.valrilix.stib.util.ThemeUtils;

public class LineAppBarLayout extends AppBarLayout {
    private boolean isDark;
    private int darkThemeRes;
    private int innerLayoutRes;
    private int lightThemeRes;
    private int currentLayoutRes;
    private AppBarThemeHelper helper;

    public LineAppBarLayout(Context context) {
        this(context, null);
    }

    public LineAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Values are read by position in the styleable array: 0 is the dark theme, 1 the inner
        // layout and 2 the light theme.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineAppBarLayout);
        innerLayoutRes = a.getResourceId(1, 0);
        darkThemeRes = a.getResourceId(0, 0);
        lightThemeRes = a.getResourceId(2, 0);
        a.recycle();
    }

    private void applyTheme(int primaryColor, boolean darkBackground, boolean animated) {
        isDark = darkBackground;
        // A light color selects lightThemeRes and sets isDark to true.
        int layoutResId = darkBackground ? lightThemeRes : darkThemeRes;
        // Inflation happens only when the bar is empty or the style changed, so calling
        // setInnerLayout alone shows no effect until one of those holds.
        if (getChildCount() == 0 || layoutResId != currentLayoutRes) {
            removeAllViews();
            Context context = getContext();
            // A style id of 0 means no overlay, so the plain context is used.
            LayoutInflater inflater = LayoutInflater.from(layoutResId != 0 ? new ContextThemeWrapper(context, layoutResId) : context);
            inflater.inflate(innerLayoutRes, this, true);
            currentLayoutRes = layoutResId;
        }
        helper.setColor(primaryColor, animated);
    }

    private static boolean isLightColor(int color) {
        // A weighted brightness sum: white gives 255 × 1000 = 255000, above 160000, so it counts
        // as light; pure red gives 255 × 299 = 76245, so it does not.
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 160000;
    }

    public void setPrimaryColor(int color, boolean animated) {
        applyTheme(color, isLightColor(color), animated);
    }

    public void setupWithActivity(Activity activity) {
        helper = new AppBarThemeHelper(activity, this);
    }

    public void setupWithActivityAndDrawer(Activity activity, DrawerLayout drawerLayout) {
        helper = new AppBarThemeHelper(activity, this, drawerLayout);
    }

    public void tintMenu(Menu menu) {
        if (isDark) {
            ThemeUtils.tintMenuIcons(menu, Color.BLACK);
        }
    }

    public void setColorScheme(Line line, boolean animated) {
        // The line's background colour is used directly as the ARGB primary color.
        setPrimaryColor(line.getBackgroundColor(), animated);
    }

    public Drawable getTintedDrawable(int resId) {
        Drawable d = AppCompatResources.getDrawable(getContext(), resId);
        if (isDark) {
            d = ThemeUtils.tint(d, Color.BLACK);
        }
        return d;
    }

    public void setPrimaryColorRes(int primaryColorResId, boolean animated) {
        setPrimaryColor(ContextCompat.getColor(getContext(), primaryColorResId), animated);
    }

    /**
     * The theme and layout setters take effect only at the next setPrimaryColor that inflates
     * again.
     */
    public void setDarkTheme(int darkThemeStyleRes) {
        darkThemeRes = darkThemeStyleRes;
    }

    public void setInnerLayout(int innerLayoutRes) {
        this.innerLayoutRes = innerLayoutRes;
    }

    public void setLightTheme(int lightThemeStyleRes) {
        lightThemeRes = lightThemeStyleRes;
    }
}
