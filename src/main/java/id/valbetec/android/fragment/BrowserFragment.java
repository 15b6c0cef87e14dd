/*
 * Loads the "url" argument in a WebView with JavaScript turned on. The heading starts as the url
 * and becomes the page's title each time a page finishes loading. The close button goes back
 * through the host activity.
 */
package id.valbetec.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import id.valbetec.android.R;

/**
 * Shows the "url" argument in a WebView, with the page's title above it.
 */
public class BrowserFragment extends BaseFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept in the field. A later onCreateView, for example after
        // the tab controller detaches and attaches this fragment again, returns the same WebView,
        // so the page and its history are not loaded again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_browser, container, false);
            final String url = getArguments().getString("url");
            final TextView title = view.findViewById(R.id.title);
            title.setText(url);
            WebView webview = view.findViewById(R.id.webview);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView page, String pageUrl) {
                    String pageTitle = page.getTitle();
                    // A page with a null or empty title shows its url instead.
                    title.setText(pageTitle == null || pageTitle.isEmpty() ? pageUrl : pageTitle);
                }
            });
            webview.loadUrl(url);
            view.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        return view;
    }
}
