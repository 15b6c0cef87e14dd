/*
 * Stand-in for org.sufficientlysecure:html-textview (not served here): only what the app calls.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shows HTML, its images through the given image getter, and hands each link tap
 * to the OnClickATagListener (without one, a link opens as a plain URLSpan would).
 */
public class HtmlTextView extends AppCompatTextView {

    private OnClickATagListener onClickATagListener;

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickATagListener(OnClickATagListener listener) {
        onClickATagListener = listener;
    }

    public void setHtml(String html, Html.ImageGetter imageGetter) {
        SpannableStringBuilder text = new SpannableStringBuilder(
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null));
        for (final URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            text.removeSpan(link);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (onClickATagListener != null) {
                        onClickATagListener.onClick(widget, link.getURL());
                    } else {
                        link.onClick(widget);
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
