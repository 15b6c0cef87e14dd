/*
 * Shows trending topics as tabs over a pager, with each page a news list for one topic.
 * onCreateView starts a LoadMenus task on the URL stored under the "trending_link" cookie. The
 * task fetches the topic JSON off the main thread, caches it under "trending_menus", and falls
 * back to that cache when the request returns nothing. onPostExecute then stores the topics in
 * arraylist, rebuilds the tabs, attaches a CustomPagerAdapter that turns each topic into a
 * NewsContent list, and links tabs and pager both ways. The home button repeats the whole load.
 */
package id.valbetec.android.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import id.valbetec.android.R;
import id.valbetec.android.content.NewsContent;
import id.valbetec.android.utils.GlobalTask;
import id.valbetec.android.utils.HttpGetHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFragment extends BaseFragment {

    /**
     * Inflated once and kept, so coming back to this fragment reuses the same views and does not
     * start another load.
     */
    private View view;
    /**
     * Topics of the last finished load, each a map with "name" for the tab label and "link" for
     * that topic's news request; the pager adapter is built on it.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private GlobalTask gt;
    private ProgressBar loader;
    private ViewPager pager;
    private TabLayout tabs;
    private LinearLayout menusHolder;
    /**
     * Read from the "trending_link" cookie only when the view is first built, then reused by the
     * home button, so a later change to that cookie is not seen until the view is rebuilt.
     */
    private String menus_url;
    private View topShadow;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView runs, because the view setup and the load task read cookies
        // through it.
        gt = new GlobalTask(getContext(), mFragmentNavigation, getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Skipped on later calls, so the tabs, listeners and pager state from the first inflation
        // stay as they were.
        if (view == null) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_trending, container, false);
            arraylist = new ArrayList<>();
            topShadow = view.findViewById(R.id.topShadow);
            loader = view.findViewById(R.id.loader);
            menusHolder = view.findViewById(R.id.menusHolder);
            tabs = view.findViewById(R.id.tabs);
            pager = view.findViewById(R.id.viewpager);
            menus_url = gt.getCookie("trending_link");
            new LoadMenus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, menus_url);

            LinearLayout homeBtn = view.findViewById(R.id.homeBtn);
            homeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The home button reloads from scratch. The pager is reset and the tabs are
                    // cleared first, so the old topics go while the new ones load.
                    pager.setCurrentItem(0);
                    pager.setAdapter(null);
                    tabs.removeAllTabs();
                    new LoadMenus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, menus_url);
                }
            });
        }

        return view;
    }

    /**
     * Loads the topic list. onPreExecute and onPostExecute run on the main thread and touch views,
     * while doInBackground only does the network call, the cookie cache and the JSON parsing.
     */
    private class LoadMenus extends AsyncTask<String, String, String> {
        // This load's topics, handed to the fragment in onPostExecute, so a load running beside
        // it can't mix its topics into them.
        private ArrayList<HashMap<String, String>> topics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the spinner shows while loading; the tab strip and its shadow stay hidden until
            // topics arrive.
            loader.setVisibility(View.VISIBLE);
            topShadow.setVisibility(View.INVISIBLE);
            menusHolder.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            topics = new ArrayList<HashMap<String, String>>();
            HttpGetHandler sh = new HttpGetHandler();

            // Making a request to url and getting response
            JSONObject jsonObj = sh.makeServiceCall(params[0]);
            String jsonString = "";
            // A successful response replaces the cached copy, and a failed request parses the last
            // cached copy instead, so topics still show offline after one good load. With no
            // response and no cache the string stays empty and the method returns "0".
            if (jsonObj != null) {
                jsonString = String.valueOf(jsonObj);
                gt.setCookie("trending_menus", jsonString);
            } else {
                if (!gt.getCookie("trending_menus").isEmpty()) {
                    jsonString = gt.getCookie("trending_menus");
                }
            }

            if (!jsonString.isEmpty()) {
                try {
                    JSONObject allData = new JSONObject(jsonString);
                    JSONArray values = allData.getJSONArray("values");
                    for (int a = 0; a < values.length(); a++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject c = values.getJSONObject(a);
                        // Hyphens become spaces and the label goes upper case, so topic_name
                        // "hot-news" becomes "HOT NEWS" and later shows as the tab "#HOT NEWS".
                        map.put("name", c.optString("topic_name").replace("-", " ").toUpperCase());
                        // Each topic's news link asks for the first 20 items for that topic's
                        // slug.
                        map.put("link", "https://portal.example/api/tag/tag/latest?topic=" + c.optString("topic_slug") + "&start=0&limit=20");
                        topics.add(map);
                    }

                    // The count travels as a string. "0" stands for no data, an empty "values"
                    // array and a parse error alike, and onPostExecute treats all three as a
                    // failed load.
                    return String.valueOf(values.length());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "0";
        }

        @Override
        protected void onPostExecute(final String result) {
            // Assigned before the UI check, so the field holds this load's topics even when the
            // fragment is no longer shown.
            arraylist = topics;
            // Views are touched only while the fragment's UI is active, since the task can finish
            // after the user has left.
            if (gt.isFragmentUIActive(TrendingFragment.this)) {
                loader.setVisibility(View.GONE);
                if (!result.equals("0")) {
                    menusHolder.setVisibility(View.VISIBLE);
                    topShadow.setVisibility(View.VISIBLE);
                    // A load that finished just before this one may have added its tabs already.
                    tabs.removeAllTabs();
                    for (int a = 0; a < arraylist.size(); a++) {
                        tabs.addTab(tabs.newTab().setText("#" + arraylist.get(a).get("name")));
                    }

                    // tabs.getChildAt(0) is the strip holding one view per tab, so child a is the
                    // view of tab a. Each tab view gets 10 px side margins and 20 px top and
                    // bottom margins.
                    for (int a = 0; a < tabs.getTabCount(); a++) {
                        View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(a);
                        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                        p.setMargins(10, 20, 10, 20);
                        tab.requestLayout();
                    }

                    CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(getContext(), arraylist);
                    pager.setAdapter(mCustomPagerAdapter);
                    // Pager to tabs here, and tabs to pager below, so swiping and tapping stay in
                    // step. The links of an earlier load go first.
                    pager.clearOnPageChangeListeners();
                    tabs.clearOnTabSelectedListeners();
                    pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));

                    tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            pager.setCurrentItem(tab.getPosition());
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });
                } else {
                    // Shown whenever the load produced no topics, whatever the cause; the tabs and
                    // pager stay hidden.
                    Toast.makeText(getContext(), "Anda tidak terhubung ke internet.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds one page per topic. Pages are plain views rather than fragments, and they are added
     * to and removed from the pager directly.
     */
    public class CustomPagerAdapter extends PagerAdapter {
        private Context mContext;
        private ArrayList<HashMap<String, String>> links;

        public CustomPagerAdapter(Context context, ArrayList<HashMap<String, String>> links) {
            mContext = context;
            this.links = links;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View layout;
            layout = inflater.inflate(R.layout.news_content, null);
            ListView list = layout.findViewById(R.id.listview);
            SwipeRefreshLayout refresh = layout.findViewById(R.id.refresh);
            // NewsContent fills this page's list from the topic link and drives its
            // swipe-to-refresh; it also gets the topic name and this fragment.
            new NewsContent(getContext(), mFragmentNavigation, TrendingFragment.this, links.get(position).get("name")).run(links.get(position).get("link"), list, refresh);
            // The tag is "listview" plus the position, for example "listview2" for the third
            // topic, so a page's view can be looked up by position.
            layout.setTag("listview" + position);
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return links.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check is enough because instantiateItem returns the inflated view itself
            // as the page's key.
            return view == object;
        }

    }

}
