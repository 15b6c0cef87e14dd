/*
 * Shows a paged list of notifications loaded as JSON, with an ad header, a loading footer, and a
 * retry view when the first page fails. onCreateView builds the views once and starts the first
 * LoadNotif. After that, the scroll listener asks for later pages keyed by the last notif_id, and
 * swipe-to-refresh starts again from the first page. LoadNotif parses rows off the main thread
 * into its own list. Its onPostExecute then either installs a new adapter for a first page or
 * hands the longer list to the current adapter for a load-more. The load_more flag and dataAmount
 * are shared by the listeners and the task, and the first page's raw response is cached in the
 * "notif" cookie as a fallback when a request returns nothing.
 */
package id.valbetec.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import id.valbetec.android.R;
import id.valbetec.android.customview.RoundedImageView;
import id.valbetec.android.utils.GlobalTask;
import id.valbetec.android.utils.HttpGetHandler;
import id.valbetec.android.utils.TimeAgo;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends BaseFragment {
    // Declare Variables
    private View view;
    /**
     * Created in onCreate and used for the domain, cookie storage and native ads. It also checks
     * whether the fragment's UI is still active before onPostExecute touches views.
     */
    private GlobalTask gt;
    /**
     * True from when a scroll starts a next-page load until a non-empty page is appended, or until
     * a refresh clears it. While it is set, the scroll listener starts no other load, and
     * LoadNotif copies the shown rows and neither writes nor reads the cookie cache.
     */
    private boolean load_more = false;
    /**
     * Row count of the last page received, or -1 when there was no usable response. It starts at
     * 0, so no load-more fires before the first page arrives, and a page of 0 or -1 stops further
     * paging.
     */
    private int dataAmount = 0;

    private ListView listview;
    private ListViewAdapter adapter;
    private View mProgressBarFooter;
    /**
     * The list most recently handed to an adapter. Each load replaces it with a new list rather
     * than changing it in place.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private View native_ads_layout;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gt = new GlobalTask(getContext(), mFragmentNavigation, getChildFragmentManager());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is kept in a field and built only the first time, so returning to this fragment
        // reuses the list, its listeners and its rows instead of loading again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_notification, container, false);
            // Inflated with no parent because these views are added to the list as header and
            // footer rather than into a layout.
            mProgressBarFooter = inflater.inflate(R.layout.load_more_progressbar, null, false);
            native_ads_layout = inflater.inflate(R.layout.native_ads_place, null, false);

            HomeFragment.hideNotifDot();

            swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);

            listview = view.findViewById(R.id.listview);
            arraylist = new ArrayList<HashMap<String, String>>();
            adapter = new ListViewAdapter(getContext(), arraylist);
            // Added before setAdapter, as ListView before API level 19 requires. The false flag
            // makes the footer unselectable.
            listview.addFooterView(mProgressBarFooter, "", false);
            listview.setAdapter(adapter);

            // An empty last_id asks for the first page. The same URL is reused by
            // swipe-to-refresh.
            String url = GlobalTask.getDomain() + "get_request.php?notification=&"
                    + "unique_id=" + gt.getCookie("unique_id")
                    + "&last_id=";
            // THREAD_POOL_EXECUTOR runs the task beside other AsyncTasks instead of queueing it
            // behind them on the default serial executor.
            new LoadNotif().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

            //swipe refresh
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            arraylist = new ArrayList<HashMap<String, String>>();
                            // A first-page load, also after an empty last page left the flag set.
                            load_more = false;

                            new LoadNotif().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                        }
                    }
            );

            // listview scroll listener
            listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // onScroll also fires on layout, so this test checks whether the last visible
                    // position, less the header and footer counts, has reached the adapter's last
                    // row. Example: with 1 ad header, 1 footer and 20 rows, last visible position
                    // 21 gives 21-1-1=19, which is at least 19, so the end is reached.
                    if (listview.getLastVisiblePosition() - listview.getHeaderViewsCount()
                            - listview.getFooterViewsCount() >= (adapter.getCount() - 1)) {
                        // Reaching the end starts a request only when none is in flight and the
                        // last page had rows. An empty or failed page therefore ends paging.
                        if (!load_more && dataAmount > 0) {
                            String last_id = "";
                            // The next page starts after the notif_id of the last row shown.
                            if (adapter.data.size() > 0) last_id =
                                    adapter.data.get(adapter.data.size() - 1).get("notif_id");

                            String url = GlobalTask.getDomain() + "get_request.php?notification=&"
                                    + "unique_id=" + gt.getCookie("unique_id")
                                    + "&last_id=" + last_id;

                            // Set before the task starts, so the many onScroll calls that arrive
                            // while it runs do not start duplicate loads.
                            load_more = true;
                            new LoadNotif().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                        }
                    }
                }
            });

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View itemView,
                                        int position, long id) {
                    // List positions include the ad header, so it is subtracted to index the
                    // rows shown, which a refresh on its way doesn't change.
                    position = position - listview.getHeaderViewsCount();
                    // A negative position is the ad header, which has no row behind it.
                    if (position >= 0) {
                        Bundle bundle = new Bundle();
                        ArrayList<HashMap<String, String>> arLi = new ArrayList<HashMap<String, String>>();

                        HashMap<String, String> map = new HashMap<String, String>();
                        // Only the fields the News screen needs are copied into a fresh one-item
                        // list. The article therefore sits at index 0, which is why "position" is
                        // "0".
                        map.put("content_id", adapter.data.get(position).get("content_id"));
                        map.put("category_name", adapter.data.get(position).get("category_name"));
                        map.put("category_id", adapter.data.get(position).get("category_id"));
                        map.put("content_title", adapter.data.get(position).get("content_title"));
                        map.put("content_date", adapter.data.get(position).get("content_date"));
                        map.put("content_image", adapter.data.get(position).get("content_image"));

                        arLi.add(0, map);
                        bundle.putString("position", "0");
                        bundle.putSerializable("data", arLi);

                        News news = new News();
                        news.setArguments(bundle);

                        // With no navigation set, the click does nothing.
                        if (mFragmentNavigation != null) {
                            mFragmentNavigation.pushFragment(news);
                        }
                    }
                }
            });

            LinearLayout closeBtn = view.findViewById(R.id.closeBtn);
            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }

            });
        }

        return view;
    }

    /**
     * Loads one page. doInBackground fetches and parses into rows and returns the new row count as
     * a string, and onPostExecute applies that page to the list on the main thread.
     */
    private class LoadNotif extends AsyncTask<String, String, String> {
        // This task's rows, handed to the list in onPostExecute, so the rows on screen are never
        // changed off the main thread.
        private ArrayList<HashMap<String, String>> rows;

        @Override
        protected String doInBackground(String... urls) {
            // A first-page load starts a fresh list. A load-more appends to a copy of the rows
            // shown.
            if (!load_more) {
                rows = new ArrayList<HashMap<String, String>>();
            } else {
                rows = new ArrayList<HashMap<String, String>>(adapter.data);
            }

            HttpGetHandler sh = new HttpGetHandler();
            JSONObject jsonObj = sh.makeServiceCall(urls[0]);

            String response = "";

            // A good first-page response replaces the cached copy. Load-more pages are never
            // cached, so the cookie always holds a first page.
            if (jsonObj != null) {
                response = jsonObj.toString();
                if (!load_more) {
                    gt.setCookie("notif", response);
                }
            } else {
                //No Internet Connection or null response
                if (!gt.getCookie("notif").isEmpty() && !load_more) {
                    response = gt.getCookie("notif");
                }
            }

            // "-1" means no response or bad JSON, and a valid response with an empty "data" array
            // gives "0". Example: a page of 10 items returns "10".
            String query_num = "-1";
            if (!response.isEmpty()) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    JSONArray jsonArray = jsonResponse.getJSONArray("data");

                    // Loop through All the items and add to array
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Create a new map for each row
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject c = jsonArray.getJSONObject(i);

                        // Add each value to the map with 'key'
                        map.put("notif_id", c.optString("notif_id"));
                        map.put("content_id", c.optString("content_id"));
                        map.put("category_name", c.optString("category_name"));
                        map.put("category_id", c.optString("category_id"));
                        map.put("content_title", c.optString("content_title"));
                        map.put("content_date", c.optString("content_date"));
                        map.put("content_image", c.optString("content_image"));
                        map.put("fullname", c.optString("fullname"));
                        map.put("avatar", c.optString("avatar"));
                        map.put("username", c.optString("username"));

                        // Add the row
                        rows.add(map);
                    }

                    // This counts only the new page, not the total, so dataAmount can tell whether
                    // this page was empty.
                    query_num = String.valueOf(jsonArray.length());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rows parsed before the error stay in rows but are never shown, because -1
                    // keeps them out of the list.
                    query_num = "-1";
                }
            }

            return query_num;
        }

        @Override
        protected void onPostExecute(String result) {
            // All UI work is skipped if the fragment's views are gone by the time the request
            // finishes.
            if (gt.isFragmentUIActive(NotificationFragment.this)) {
                dataAmount = Integer.parseInt(result);
                // The loading footer comes off after an empty or failed page. In the shown code,
                // only the retry click adds it back.
                if (dataAmount <= 0)
                    listview.removeFooterView(mProgressBarFooter);
                if (dataAmount > 0) {
                    arraylist = rows;
                    // A first-page load gets a new adapter built on its list. The old adapter
                    // still holds the previous list.
                    if (!load_more) {
                        //ad
                        FrameLayout adsPlace = native_ads_layout.findViewById(R.id.adsPlace);
                        gt.loadNativeAds(getActivity(), gt.getCookie("native_ads"), adsPlace);
                        // Removed first so a refresh doesn't stack a second copy.
                        if (listview.getHeaderViewsCount() > 0)
                            listview.removeHeaderView(native_ads_layout);
                        // Added as unselectable, which is why item clicks subtract the header
                        // count.
                        listview.addHeaderView(native_ads_layout, "", false);
                        // Pass the results into ListViewAdapter.java
                        adapter = new ListViewAdapter(getContext(), arraylist);
                        listview.setAdapter(adapter);
                    } else {
                        // if load more data off scroll
                        adapter.data = arraylist;
                        // Redraws the list from the longer list just given to the adapter.
                        adapter.notifyDataSetChanged();
                        // The flag is cleared only after rows arrive. An empty or failed load-more
                        // leaves it set, and dataAmount at 0 or -1 already keeps paging off until
                        // a refresh.
                        load_more = false;
                    }
                } else {
                    // The retry view appears only when a first-page load had no usable data,
                    // meaning no response and no cache, or bad JSON. An empty first page (0) shows
                    // an empty list instead.
                    if (!load_more && dataAmount == -1) {
                        LayoutInflater inflater = (LayoutInflater) getContext().
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View failedView = inflater.inflate(R.layout.failed_load,
                                null, false);
                        //Load notifications again
                        failedView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String url = GlobalTask.getDomain() + "get_request.php?notification=&"
                                        + "unique_id=" + gt.getCookie("unique_id")
                                        + "&last_id=";
                                // Retrying starts a first-page load, since load_more is already
                                // false in this branch, and swaps the retry view for the loading
                                // footer.
                                new LoadNotif().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

                                listview.removeFooterView(failedView);
                                listview.addFooterView(mProgressBarFooter, "", false);
                                // The list stays empty until the retried load's onPostExecute
                                // installs a new adapter.
                                listview.setAdapter(null);
                            }
                        });

                        // The retry view is added only when no footer is present, so it replaces
                        // the loading footer removed above and is never added twice.
                        if (listview.getFooterViewsCount() == 0) {
                            listview.addFooterView(failedView, "", false);
                            listview.setAdapter(null);
                        }
                    }
                }

                // The refresh spinner stops whatever the outcome, but only while the UI is active.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }
    }

    // Declare Adapter Class For ListView
    public class ListViewAdapter extends BaseAdapter {
        // Declare Variables
        Context context;
        /**
         * The rows shown. A load-more replaces this list with a longer one, and the item click
         * reads rows from it by position.
         */
        ArrayList<HashMap<String, String>> data;
        /**
         * The row bound by the most recent getView call.
         */
        HashMap<String, String> resultp = new HashMap<String, String>();

        /**
         * Keeps the list by reference; a load-more hands it the longer list before
         * notifyDataSetChanged.
         */
        public ListViewAdapter(Context context,
                               ArrayList<HashMap<String, String>> arraylist) {
            this.context = context;
            data = arraylist;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and the click handler indexes by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row view and does not reuse convertView.
            resultp = data.get(position);

            // get layout from listview_item.xml
            View itemView = LayoutInflater.from(context).inflate(R.layout.listview_item, null);

            // locate Views in listview_item.xml
            TextView title = itemView.findViewById(R.id.title);
            TextView time = itemView.findViewById(R.id.time);

            ImageView avatartv = itemView.findViewById(R.id.avatar);
            // Loaded as a bitmap so it can be wrapped in a circular drawable. The placeholder
            // shows until the image arrives.
            Glide.with(NotificationFragment.this.getContext())
                    .asBitmap()
                    .load(resultp.get("avatar"))
                    .placeholder(R.drawable.empty_avatar)
                    .centerCrop()
                    .into(new BitmapImageViewTarget(avatartv) {
                        @Override
                        protected void setResource(Bitmap resource) {

                            // The view's own context: the image may arrive after the screen is
                            // closed.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(avatartv.getContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            avatartv.setImageDrawable(circularBitmapDrawable);
                        }
                    });

            TextView usernametv = itemView.findViewById(R.id.username);
            usernametv.setText(resultp.get("fullname"));

            RoundedImageView image = itemView.findViewById(R.id.image);
            Glide.with(NotificationFragment.this.getContext())
                    .load(resultp.get("content_image")).
                    placeholder(R.drawable.load_image)
                    .into(image);

            // The title is parsed as HTML, so entities and tags from the server render as
            // formatted text.
            title.setText(Html.fromHtml(resultp.get("content_title")));

            //TimeAgo
            TimeAgo timeAgo = new TimeAgo();
            // A value with a T separator and a +00:00 offset becomes space-separated with the
            // offset dropped, matching the pattern below. Any other offset stays in the string,
            // and the parse then fails.
            String news_date = resultp.get("content_date");
            news_date = news_date.replace("T", " ");
            news_date = news_date.replace("+00:00", "");
            Date dateld = null;
            SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
            // The date is in UTC.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                dateld = formatter.parse(news_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A row without a readable date shows no age.
            if (dateld != null) {
                Timestamp tsLong = new Timestamp(dateld.getTime());
                // The age text is a bullet followed by TimeAgo's relative form of the parsed
                // instant.
                time.setText("\u2022"+timeAgo.timeAgo(new Date(tsLong.getTime())));
            }

            return itemView;
        }
    }
}
