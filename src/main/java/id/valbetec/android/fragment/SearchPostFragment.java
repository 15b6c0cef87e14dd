/*
 * Turns the keyboard's search action into a list of articles. Each non-blank, trimmed keyword
 * builds a request for the first 20 results. That request goes to NewsContent together with the
 * list and the refresh layout of a freshly inflated news page inside the results area. The close
 * button goes back through the activity.
 */
package id.valbetec.android.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import id.valbetec.android.R;
import id.valbetec.android.content.NewsContent;

/**
 * Searches the articles: the search action of the input lists the articles whose title holds the
 * keyword.
 */
public class SearchPostFragment extends BaseFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and kept, so reattaching shows the same input and the same results.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_search, container, false);
            final ViewGroup results = view.findViewById(R.id.main_content);
            final EditText searchInput = view.findViewById(R.id.searchInput);
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    String keyword = searchInput.getText().toString().trim();
                    // Other editor actions and blank input return false, which leaves the key to
                    // its default handling.
                    if (actionId != EditorInfo.IME_ACTION_SEARCH || keyword.isEmpty()) {
                        return false;
                    }
                    // Uri.encode keeps spaces and '&' in the keyword from breaking the query: "a
                    // b" is sent as "a%20b".
                    String url = "https://portal.example/api/search/latest?keyword=" + Uri.encode(keyword)
                            + "&start=0&limit=20";
                    // Each search gets a new list, so no header or footer of the last one stays.
                    results.removeAllViews();
                    View page = getLayoutInflater().inflate(R.layout.news_content, results, true);
                    new NewsContent(getContext(), mFragmentNavigation, SearchPostFragment.this, "search")
                            .run(url, page.findViewById(R.id.listview), page.findViewById(R.id.refresh));
                    // Returning true consumes the action once the search has started.
                    return true;
                }
            });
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
