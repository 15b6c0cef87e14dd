/*
 * Stand-in for org.sufficientlysecure:html-textview (not served here): only what the app calls.
 */
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Fetches the HTML's remote images with Glide. Each image starts empty and is drawn, scaled to the
 * view's width when matchParentWidth is set, once it has arrived.
 */
public class HtmlHttpImageGetter implements Html.ImageGetter {

    private final TextView container;
    private final String baseUrl;
    private final boolean matchParentWidth;

    public HtmlHttpImageGetter(TextView textView, String baseUrl, boolean matchParentWidth) {
        this.container = textView;
        this.baseUrl = baseUrl;
        this.matchParentWidth = matchParentWidth;
    }

    @Override
    public Drawable getDrawable(String source) {
        final UrlDrawable drawable = new UrlDrawable();
        String url = baseUrl == null ? source : Uri.parse(baseUrl).buildUpon().appendEncodedPath(source).toString();
        Glide.with(container.getContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int available = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
                if (matchParentWidth && available > 0) {
                    height = height * available / width;
                    width = available;
                }
                drawable.image = new BitmapDrawable(container.getResources(), bitmap);
                drawable.image.setBounds(0, 0, width, height);
                drawable.setBounds(0, 0, width, height);
                container.setText(container.getText());
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
        return drawable;
    }

    private static class UrlDrawable extends BitmapDrawable {
        Drawable image;

        @Override
        public void draw(Canvas canvas) {
            if (image != null) {
                image.draw(canvas);
            }
        }
    }
}
