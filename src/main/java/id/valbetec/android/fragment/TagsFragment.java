/*
 * Lists the latest news of one tag or category. The "ctype" argument becomes a segment of the
 * request path, "uid" becomes the topic, and NewsContent loads the first 20 items into the list
 * with pull-to-refresh. The "name" argument is only the heading.
 */
package id.valbetec.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import id.valbetec.android.R;
import id.valbetec.android.content.NewsContent;

/**
 * The news of one tag. Arguments: "uid" (the tag's slug), "name" (its title) and "ctype" ("tag"
 * or "category").
 */
public class TagsFragment extends BaseFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built and loaded once. A later onCreateView after a detach returns the same view, so the
        // list is not requested again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tags, container, false);
            String uid = getArguments().getString("uid");
            ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString("name"));
            String url = "https://portal.example/api/tag/" + getArguments().getString("ctype")
                    + "/latest?topic=" + uid + "&start=0&limit=20";
            ListView listview = view.findViewById(R.id.listview);
            SwipeRefreshLayout refresh = view.findViewById(R.id.refresh);
            // mFragmentNavigation is read here and is already set, because onAttach runs before
            // onCreateView.
            new NewsContent(getContext(), mFragmentNavigation, this, "tag_" + uid).run(url, listview, refresh);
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
