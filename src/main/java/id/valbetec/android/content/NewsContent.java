/*
 * Shows a paged news feed in a ListView, fetched as JSON from a URL, with pull-to-refresh, loading
 * of further pages on scroll, placeholder rows for ads and a cached copy of the first page to fall
 * back on. The constructor stores the context, the navigation and the fragment, and run() must
 * then be called once to attach the footer, the adapter and the listeners and to start the first
 * load. Each LoadContent task fetches and filters entries on a background thread into its own row
 * lists, and onPostExecute swaps them in on the main thread. The listeners and tasks coordinate
 * through the shared fields load_more, page and dataAmount.
 */
package id.valbetec.android.content;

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
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import id.valbetec.android.R;
import id.valbetec.android.customview.RoundedImageView;
import id.valbetec.android.fragment.BaseFragment;
import id.valbetec.android.fragment.News;
import id.valbetec.android.utils.GlobalTask;
import id.valbetec.android.utils.HttpGetHandler;
import id.valbetec.android.utils.TimeAgo;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsContent {
    private Context mContext;
    private BaseFragment.FragmentNavigation mFragmentNavigation;
    private BaseFragment mFragment;
    private String mUniqueID;
    /**
     * Helper used for cached strings (getCookie and setCookie), for filling the ad views and for
     * checking whether the fragment's UI is still active.
     */
    private GlobalTask gt;
    /**
     * Rows shown by the list, ad placeholders included, while arraylist_ holds only the article
     * rows and is passed to the detail screen as "terkait".
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private ArrayList<HashMap<String, String>> arraylist_;
    private ListViewAdapter adapter;
    /**
     * True while a load-more task is pending, which blocks further scroll triggers and makes the
     * task append to the shown rows instead of replacing them.
     */
    private boolean load_more = false;
    /**
     * Set from each task's result to the number of raw entries in the response before filtering,
     * or -1 when the request or parsing failed.
     */
    private int dataAmount = 0;
    /**
     * Offset of the last requested page, advanced by 20 per load-more and reset to 0 by a
     * first-page load.
     */
    private int page = 0;
    private View mProgressBarFooter;
    private View failed_load;
    private View native_ads_layout;
    public NewsContent (Context ctx, BaseFragment.FragmentNavigation fn, BaseFragment f,
                       String u)
    {
        mContext = ctx;
        mFragmentNavigation = fn;
        mFragment = f;
        mUniqueID = u;
        gt = new GlobalTask(mContext,mFragmentNavigation,mFragment.getChildFragmentManager());
    }
    public void run(final String url, final ListView listview, final SwipeRefreshLayout srl) {
        // Add ProgressBarLoadMore
        LayoutInflater inflater_ = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The progress footer stays under the list while more pages may come, and is removed once
        // a result has no entries or fails.
        mProgressBarFooter = inflater_.inflate(R.layout.load_more_progressbar, null,
                false);
        failed_load = inflater_.inflate(R.layout.failed_load, null,
                false);
        native_ads_layout = inflater_.inflate(R.layout.native_ads_place, null,
                false);
        // The adapter is cleared after the footer is added, so only the progress footer shows
        // until the first result arrives.
        listview.addFooterView(mProgressBarFooter, "", false);
        listview.setAdapter(null);

        arraylist = new ArrayList<>();
        arraylist_ = new ArrayList<>();

        // The adapter is created before any data arrives because onScroll reads adapter.getCount()
        // as soon as the list scrolls.
        adapter = new ListViewAdapter(mContext, arraylist);
        new NewsContent.LoadContent(listview, srl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing load_more makes the refresh task rebuild the list from offset 0 instead
                // of appending.
                load_more = false;
                new NewsContent.LoadContent(listview, srl).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions include the native-ad header, so they are shifted to index into
                // arraylist, and a negative result means the header was tapped.
                position = position - listview.getHeaderViewsCount();
                // Ad rows carry no article, so they open nothing.
                if (position >= 0 && !arraylist.get(position).get("ctype").equals("ads")) {
                    Bundle bundle = new Bundle();
                    // The detail fragment receives a one-item list holding the tapped article with
                    // position "0", plus every article row as related content.
                    ArrayList<HashMap<String, String>> x = new ArrayList<>();
                    HashMap<String, String> ss = new HashMap<String, String>();
                    ss.put("content_id", arraylist.get(position).get("content_id"));
                    ss.put("category_name", arraylist.get(position).get("category_name"));
                    ss.put("category_id", arraylist.get(position).get("category_id"));
                    ss.put("content_title", arraylist.get(position).get("content_title"));
                    ss.put("content_date", arraylist.get(position).get("content_date"));
                    ss.put("content_image", arraylist.get(position).get("content_image"));
                    x.add(0, ss);

                    bundle.putString("position", "0");
                    bundle.putSerializable("data", x);
                    bundle.putSerializable("terkait", arraylist_);

                    News 	fragment_ = new News();
                    fragment_.setArguments(bundle);
                    if (mFragmentNavigation != null)
                    {
                        mFragmentNavigation.pushFragment(fragment_);
                    }
                }
            }
        });
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int x) {
            }

            @Override
            public void onScroll(AbsListView view, int firstItem, int visibleItem, int totalItem) {
                //for load more

                boolean allow_load_more = listview.getLastVisiblePosition() - listview.getHeaderViewsCount() - listview.getFooterViewsCount() >= (adapter.getCount() - 1) && !load_more;

                // dataAmount is 0 before any result and after an empty page, and -1 after a failed
                // one, which stops further requests.
                if (allow_load_more && dataAmount > 0) {
                    page += 20;
                    // The new offset is written into the URL's "start=0" parameter, so a second
                    // load-more requests "start=40".
                    String url_mod = url.replace("start=0", "start=" + page);
                    load_more = true;
                    new NewsContent.LoadContent(listview, srl).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, url_mod);
                }
            }
        }

        );

    }

    public class ListViewAdapter extends BaseAdapter {
        Context context;
        ArrayList<HashMap<String, String>> data;
        /**
         * Reused by every getView call, so it only holds the row being bound at that moment.
         */
        HashMap<String, String> resultp = new HashMap<String, String>();

        public ListViewAdapter(Context context,
                               ArrayList<HashMap<String, String>> arraylist) {
            this.context = context;
            this.data = arraylist;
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
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TextView title, time;
            ImageView avatartv;

            resultp = data.get(position);

            LayoutInflater inflater = LayoutInflater.from(context);

            // A fresh view is inflated on every call and convertView is ignored, so ad rows and
            // article rows, which use different layouts, never receive each other's views.
            if (resultp.get("ctype").equals("ads")) {
                convertView = inflater.inflate(R.layout.small_native_template_view, null);
                gt.loadSmallNativeAds(convertView, gt.getCookie("small_native_ads"));
            } else {
                convertView = inflater.inflate(R.layout.listview_item, null);
                title = convertView.findViewById(R.id.title);
                time = convertView.findViewById(R.id.time);
                avatartv = convertView.findViewById(R.id.avatar);
                // The avatar is loaded as a bitmap so that setResource can wrap it in a circular
                // RoundedBitmapDrawable before showing it.
                Glide.with(mContext)
                        .asBitmap()
                        .load(resultp.get("avatar"))
                        .placeholder(R.drawable.empty_avatar)
                        .centerCrop()
                        .into(new BitmapImageViewTarget(avatartv) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                avatartv.setImageDrawable(circularBitmapDrawable);
                            }
                        });
                TextView fullname = convertView.findViewById(R.id.username);
                fullname.setText(resultp.get("fullname"));
                RoundedImageView image = convertView.findViewById(R.id.image);

                Glide.with(mContext)
                        .load(resultp.get("content_image"))
                        .placeholder(R.drawable.load_image)
                        .into(image);


                title.setText(Html.fromHtml(resultp.get("content_title")));
                TimeAgo objTimeAgo = new TimeAgo();
                // The ISO "T" separator and "+00:00" suffix are stripped so the value matches the
                // pattern below, which reads it as the UTC time it is.
                String time_sql = resultp.get("content_date").replace("T", " ").replace("+00:00", "");
                // Parsing happens in UTC, and TimeAgo then turns the instant into a relative age
                // shown after a bullet.
                DateFormat formatter = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = null;
                try {
                    date = formatter.parse(time_sql);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A post without a readable date shows no age.
                if (date != null) {
                    Timestamp time_stamp = new Timestamp(date.getTime());
                    time.setText("\u2022" + objTimeAgo.timeAgo(time_stamp));
                }
            }

            return convertView;
        }

    }

    /**
     * Fetches one page in doInBackground and returns its raw entry count as a string, or "-1" on
     * failure, for onPostExecute to read.
     */
    private class LoadContent extends AsyncTask<String, String, String> {
        ListView listview;
        SwipeRefreshLayout srl;
        // This task's rows, handed to the list in onPostExecute, so the rows on screen are never
        // changed off the main thread.
        ArrayList<HashMap<String, String>> rows, rows_;
        public LoadContent(ListView listview, SwipeRefreshLayout srl) {
            this.listview = listview;
            this.srl = srl;
        }
        /**
         * Stored from the request so that the retry handler on the failure footer can request the
         * same URL again.
         */
        String url = "";

        @Override
        protected void onPostExecute(String result) {
            // Results are applied only while gt reports the fragment's UI as active, so a task
            // that finishes after the screen is gone leaves the views untouched.
            if (gt.isFragmentUIActive(mFragment)) {
                dataAmount = Integer.parseInt(result);
                if (dataAmount <= 0) {
                    listview.removeFooterView(mProgressBarFooter);
                }
                if (dataAmount > 0) {
                    // The task's lists replace the shown ones. For a load-more they already
                    // contain the earlier rows followed by the new ones.
                    arraylist = rows;
                    arraylist_ = rows_;
                    // A first page gets a new adapter, while a load-more result is handed to the
                    // adapter that shows the earlier pages.
                    if (!load_more) {
                        FrameLayout layout = native_ads_layout.findViewById(R.id.adsPlace);
                        gt.loadNativeAds(mFragment.getActivity()
                                , gt.getCookie("native_ads")
                                , layout);

                        // The ad header is removed before being added again so that a refresh does
                        // not stack a second copy.
                        if (listview.getHeaderViewsCount() > 0)
                            listview.removeHeaderView(native_ads_layout);
                        listview.addHeaderView(native_ads_layout, "", false);
                        adapter = new ListViewAdapter(mContext, arraylist);
                        listview.setAdapter(adapter);
                        // A retry after a failed first load turns pull-to-refresh back on.
                        srl.setEnabled(true);
                    } else {
                        // Pointing the existing adapter at the longer list keeps the scroll
                        // position, and clearing load_more allows the next page to be requested.
                        adapter.data = arraylist;
                        adapter.notifyDataSetChanged();
                        load_more = false;
                    }
                    listview.removeFooterView(failed_load);
                } else if (!load_more) {
                    TextView title = failed_load.findViewById(R.id.title);
                    TextView content = failed_load.findViewById(R.id.content);

                    // After a failure, pull-to-refresh and the ad header are removed, and tapping
                    // the footer restarts a first-page load with the progress footer back in
                    // place.
                    if (dataAmount == -1) {
                        srl.setEnabled(false);
                        if (listview.getHeaderViewsCount() > 0)
                            listview.removeHeaderView(native_ads_layout);
                        failed_load.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new NewsContent.LoadContent(listview, srl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                listview.removeFooterView(failed_load);
                                listview.addFooterView(mProgressBarFooter, "", false);
                                listview.setAdapter(null);
                            }
                        });
                    } else {
                        // An empty first page hides the title and shows a no-news message in the
                        // footer, with no retry handler.
                        title.setVisibility(View.GONE);
                        content.setText("Belum ada berita.");
                    }


                    // The progress footer was already removed above, so a count of 0 means
                    // failed_load is not attached yet, and repeated failures do not add it twice.
                    if (listview.getFooterViewsCount() == 0) {
                        listview.addFooterView(failed_load, "", false);
                        listview.setAdapter(null);
                    }
                }
                // The spinner is stopped for every outcome, including a result that loaded
                // nothing.
                if (srl.isRefreshing()) {
                    srl.setRefreshing(false);
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // A first-page load starts new lists and resets the offset, and a load-more starts from
            // copies of the rows shown. The adapter keeps showing the old list until onPostExecute
            // swaps this one in.
            if (!load_more) {
                // Resetting page here means a refresh issued after several load-mores starts again
                // from offset 0.
                rows = new ArrayList<>();
                rows_ = new ArrayList<>();
                page = 0;
            } else {
                // Copying lets new rows be appended without touching the lists the adapter is
                // currently drawing from.
                rows = new ArrayList<>(arraylist);
                rows_ = new ArrayList<>(arraylist_);
            }
            url = params[0];
            HttpGetHandler sh = new HttpGetHandler();
            // Making a request to url and getting response
            JSONObject response = sh.makeServiceCall(url);
            String jsonStr = "";
            // A successful first page is cached under a key built from mUniqueID. When the request
            // fails, only a first-page load falls back to that cache, so a failed load-more ends
            // in "-1".
            if (response != null) {
                jsonStr = response.toString();
                if (!load_more)
                    gt.setCookie("main_" + mUniqueID, jsonStr);
            } else if (!load_more && !gt.getCookie("main_" + mUniqueID).isEmpty()) {
                jsonStr = gt.getCookie("main_" + mUniqueID);
            }

            // An empty string means no response and no cache, which makes the task return "-1".
            if (!jsonStr.isEmpty()) {
                try {
                    // Getting JSON Array
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray jsonArray = jsonObj.getJSONArray("values");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String img1 = jsonObject.optString("content_image");
                        // A missing "user" or "user_category" throws, which aborts the whole page
                        // with "-1", and no row of it is shown.
                        String uname = jsonObject.getJSONObject("user").optString("username");
                        String userCatLabel = (jsonObject.getJSONObject("user")
                                .getJSONObject("user_category")
                                .getString("label_front"));
                        String ctype = jsonObject.optString("content_type");
                        // A row is kept only when its username is not "buddyku", it has an image,
                        // content_name is "article", the user category label is "Official Account"
                        // and content_type is "1".
                        if (!uname.equals("buddyku") && !img1.isEmpty()) {
                            if (jsonObject.optString("content_name").equals("article")
                                    && userCatLabel.equals("Official Account")
                                    && ctype.equals("1")) {
                                map.put("ctype", "post");
                                map.put("content_id", jsonObject.optString("content_id"));
                                map.put("category_name", jsonObject.optString("category_name"));
                                map.put("category_id", jsonObject.optString("category_id"));
                                map.put("content_title", jsonObject.optString("content_title"));
                                map.put("content_date", jsonObject.optString("content_date"));
                                map.put("content_image", img1);
                                map.put("fullname", jsonObject.getJSONObject("user").optString("display_name"));
                                map.put("avatar", jsonObject.getJSONObject("user").optString("image_user"));
                                map.put("username", uname);
                                // Set the JSON Objects into the array
                                rows.add(map);
                                rows_.add(map);
                            }
                        }
                    }
                    // Ads go only into a first page with more than 18 rows. Each insert shifts
                    // later rows, so the pattern is three articles, then an ad, then two articles
                    // before each further ad, with the last ad at index 18. All six slots share
                    // one map and are left out of rows_.
                    if (!load_more && rows.size() > 18) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("ctype", "ads");
                        rows.add(3, map);
                        rows.add(6, map);
                        rows.add(9, map);
                        rows.add(12, map);
                        rows.add(15, map);
                        rows.add(18, map);
                    }
                    // The raw entry count is returned, not the number of kept rows, so a page
                    // whose entries are all filtered out still counts as non-empty and keeps
                    // paging going.
                    return String.valueOf(jsonArray.length());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "-1";


        }
    }
}
