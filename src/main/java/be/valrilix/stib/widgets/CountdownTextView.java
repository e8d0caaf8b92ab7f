/*
 * Shows a countdown in minutes as text, colored by how soon the time comes, and sets a matching
 * content description. setMinutes either applies a value at once or runs an AnimatorSet that
 * counts the number and blends the color over one second. The animators reach the view through two
 * Property objects: they read the minutes and textColor fields and write through
 * setMinutesInternal and setTextColor. Integer.MAX_VALUE stands for no value and clears the text.
 */
package be.valrilix.stib.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Property;

import be.valrilix.stib.R;
import be.valrilix.stib.util.ThemeUtils;
import be.valrilix.stib.util.TransitionUtils;

import java.util.Arrays;

public class CountdownTextView extends AppCompatTextView {
    /**
     * Must stay sorted for binarySearch; each color array has one more entry than there are
     * thresholds, and that last entry is used above the highest threshold.
     */
    private static final int[] minuteThresholds = new int[]{5, 10, 15};
    private static final int[] lightThemeColors = new int[]{0xffd32f2f, 0xffef6c00, 0xff388e3c, 0x8a000000};
    private static final int[] darkThemeColors = new int[]{0xffff1744, 0xffff9100, 0xff00e676, 0xb3ffffff};
    private final ObjectAnimator minutesAnimator;
    private final ObjectAnimator textColorAnimator;
    private final AnimatorSet animatorSet;
    /**
     * Starts as "no value", so the first setMinutes is always applied without animation.
     */
    int minutes = Integer.MAX_VALUE;
    int textColor;
    final boolean lightTheme;

    public CountdownTextView(Context context) {
        this(context, null, 0);
    }

    public CountdownTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        lightTheme = ThemeUtils.isLightTheme(context);

        // The target 0 is a placeholder; given one value, an ObjectAnimator starts from the
        // current value read through the property's get, so a count always begins at what is
        // shown.
        minutesAnimator = ObjectAnimator.ofInt(this, minutesProperty, 0);
        textColorAnimator = ObjectAnimator.ofInt(this, textColorProperty, 0);
        textColorAnimator.setEvaluator(TransitionUtils.argbEvaluator);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(minutesAnimator, textColorAnimator);
        animatorSet.setDuration(1000);
    }

    /**
     * Thresholds are inclusive: 5 is found at index 0; 7 is not found, binarySearch returns -2 and
     * ~(-2) gives 1; 10 gives 1; 20 and Integer.MAX_VALUE give insertion point 3, the last color.
     */
    static int colorFor(int minutes, boolean lightTheme) {
        int i = Arrays.binarySearch(minuteThresholds, minutes);
        if (i < 0) {
            // Invert to get the insertion point
            i = ~i;
        }
        return lightTheme ? lightThemeColors[i] : darkThemeColors[i];
    }

    public void setMinutes(int minutes, boolean animate) {
        // Cancelling leaves the view at whatever value was shown mid-animation, and the next
        // animation starts from there.
        animatorSet.cancel();
        // Integer.MAX_VALUE means no value; it is applied directly, and so is the first value after
        // it, because counting toward or from it would show huge numbers.
        if (animate && minutes != Integer.MAX_VALUE && this.minutes != Integer.MAX_VALUE) {
            minutesAnimator.setIntValues(minutes);
            textColorAnimator.setIntValues(colorFor(minutes, lightTheme));
            animatorSet.start();
        } else {
            setMinutesInternal(minutes);
            setTextColor(colorFor(minutes, lightTheme));
        }

        // The minutes value is both the plural quantity and the format argument of the
        // description.
        if (minutes == Integer.MAX_VALUE) {
            setContentDescription(null);
        } else {
            setContentDescription(
                    getResources().getQuantityString(R.plurals.minutes_content_description, minutes, minutes));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ending jumps to the final number and color, so a view detached mid-animation is left
        // showing its target and not a halfway value.
        if (animatorSet.isStarted()) {
            animatorSet.end();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Skips setText when the value is unchanged, because the animator calls this on every frame
     * and often repeats the same integer.
     */
    void setMinutesInternal(int minutes) {
        if (this.minutes != minutes) {
            this.minutes = minutes;
            switch (minutes) {
                case Integer.MAX_VALUE:
                    setText(null);
                    break;
                // Zero shows a fixed two-character marker instead of a number.
                case 0:
                    setText("\u2193\u2193");
                    break;
                default:
                    setText(String.valueOf(minutes));
                    break;
            }
        }
    }

    @Override
    public void setTextColor(int color) {
        // Remember the current color so the color animator can read it
        this.textColor = color;
        super.setTextColor(color);
    }

    private static final Property<CountdownTextView, Integer> minutesProperty =
            new Property<CountdownTextView, Integer>(Integer.class, "minutes") {
                @Override
                public Integer get(CountdownTextView object) {
                    return object.minutes;
                }

                @Override
                public void set(CountdownTextView object, Integer value) {
                    object.setMinutesInternal(value);
                }
            };

    private static final Property<CountdownTextView, Integer> textColorProperty =
            new Property<CountdownTextView, Integer>(Integer.class, "textColor") {
                @Override
                public Integer get(CountdownTextView object) {
                    return object.textColor;
                }

                @Override
                public void set(CountdownTextView object, Integer value) {
                    object.setTextColor(value);
                }
            };
}
