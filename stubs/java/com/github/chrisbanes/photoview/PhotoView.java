/*
 * Stand-in for com.github.chrisbanes:PhotoView 2.x (not served here): the zoomable ImageView of the
 * served 1.2.4 release (package uk.co.senab.photoview) under the name the app uses.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
