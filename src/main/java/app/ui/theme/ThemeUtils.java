/*
 * Wraps a Context in a ContextThemeWrapper for the theme resource read from the view's style
 * attribute, then applies an overlay read from android:theme or from a second attribute.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeUtils {

    public static final int[] themeAttrs = {
        android.R.attr.theme,
        2130904113
    };

    public static final int[] styleAttrs = {
        2130903774
    };

    /**
     * Returns [context] wrapped in a themed context when the style attribute names a theme,
     * or the original [context] if it is missing or already applied.
     */
    public static Context wrapContext(Context context, AttributeSet attrs,
                                       int defStyleAttr, int defStyleRes) {
        TypedArray styleTa = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int styleId = styleTa.getResourceId(0, 0);
        styleTa.recycle();

        // When the context is already a wrapper with the same theme resource, or no style is set,
        // the context is returned unchanged so that identical wrappers do not stack.
        boolean alreadySame = (context instanceof ContextThemeWrapper)
                && ((ContextThemeWrapper) context).getThemeResId() == styleId;
        if (styleId == 0 || alreadySame) {
            return context;
        }

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, styleId);

        TypedArray themeTa = context.obtainStyledAttributes(attrs, themeAttrs);
        int id1 = themeTa.getResourceId(0, 0);
        int id2 = themeTa.getResourceId(1, 0);
        themeTa.recycle();

        // android:theme takes precedence over the second attribute; applyStyle with force true
        // lets the overlay's values replace the ones the base theme set.
        int overlayId = (id1 != 0) ? id1 : id2;
        if (overlayId != 0) {
            wrapper.getTheme().applyStyle(overlayId, true);
        }
        return wrapper;
    }
}
