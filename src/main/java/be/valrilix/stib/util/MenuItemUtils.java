package be.valrilix.stib.util;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

/** Utility methods related to {@code MenuItem}s */
public class MenuItemUtils {

    public static void startIconAnimation(MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon instanceof Animatable) {
            // Set the icon again before starting its animation
            item.setIcon(icon);
            ((Animatable) icon).start();
        }
    }
}
