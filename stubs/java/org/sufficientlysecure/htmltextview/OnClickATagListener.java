/*
 * Stand-in for org.sufficientlysecure:html-textview (not served here): only what the app calls.
 */
package org.sufficientlysecure.htmltextview;

import android.view.View;

/**
 * Told of each tap on a link of an HtmlTextView.
 */
public interface OnClickATagListener {
    void onClick(View widget, String href);
}
