package id.valbetec.android.utils;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

public class Utils {

    /**
     * A drawable that shows the selected image while its view is selected and the normal one
     * otherwise.
     */
    public static StateListDrawable setDrawableSelector(Context context, int normal, int selected) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(context, selected));
        drawable.addState(new int[]{}, ContextCompat.getDrawable(context, normal));
        return drawable;
    }
}
