/*
 * Shows a paged reading history in a list, fetched with GET requests built from the server domain,
 * the "unique_id" cookie and a "last_id" cursor. Each LoadNews task parses the reply's "data"
 * array into string maps off the main thread, then in onPostExecute either installs a fresh
 * adapter for a first page or hands the grown list to the existing adapter for a further page. The
 * first page is also cached in the "history_news" cookie and read back when a fresh request gets
 * no reply. The load_more flag, dataAmount and arraylist are shared between the scroll listener,
 * the refresh and retry handlers and the task, and decide whether a result replaces or extends the
 * list. Tapping a row opens a News fragment for that single row.
 */
package id.valbetec.android.fragment;

import android.annotation.SuppressLint;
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
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends BaseFragment {

    private GlobalTask gt;
    private ListViewAdapter adapter;
    private View view;
    private SwipeRefreshLayout swipeRefresh;
    private View mProgressBarFooter,native_ads_layout;
    private ListView listview;
    /**
     * True while a next-page request is running; it stops the scroll listener from starting
     * another and tells LoadNews to extend the list rather than replace it, and the load-more
     * branch of onPostExecute sets it back to false.
     */
    private boolean load_more = false;
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * Row count of the last reply: positive when rows arrived, 0 when the "data" array was empty,
     * -1 when nothing could be read; paging continues only while it is above zero.
     */
    private int dataAmount = 0;
    private View failed_load;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate because onCreateView already needs it for the cookie and the request
        // URL.
        gt = new GlobalTask(getActivity(), mFragmentNavigation, getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated hierarchy is kept in a field, so when the view is created again the same
        // list is returned without a new request.
        if(view == null){
            view = inflater.inflate(R.layout.fragment_history, container, false);

            //Init ViewSwipe listener
            swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
            // Inflated with no parent so they can be attached later as list header and footer
            // views.
            native_ads_layout = inflater.inflate(R.layout.native_ads_place, null, false);
            mProgressBarFooter = inflater.inflate(R.layout.load_more_progressbar, null, false);
            failed_load = inflater.inflate(R.layout.failed_load, null, false);
            listview = view.findViewById(R.id.listview);
            arraylist = new ArrayList<>();
            // Until the first result arrives the list has no adapter and shows only this spinner
            // footer; the adapter built here is replaced in onPostExecute.
            listview.addFooterView(mProgressBarFooter, "", false);
            adapter = new ListViewAdapter(getContext(), arraylist);
            listview.setAdapter(null);
            // An empty last_id asks for the first page; the refresh listener reuses this same URL.
            final String url = GlobalTask.getDomain()+"get_request.php?history=&unique_id="+gt.getCookie("unique_id")+"&last_id=";
            new LoadNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A first-page load, also while a load-more is still on its way.
                    load_more = false;
                    new LoadNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                }
            });
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // The ad header counts as a list position, so with one header a tap on the
                    // first row arrives as 1 and becomes index 0; a tap on the header gives a
                    // negative index and is ignored.
                    position = position - listview.getHeaderViewsCount();

                    if (position>=0){
                        Bundle bundle = new Bundle();
                        News newsFr = new News();
                        // News receives a one-element list with position "0", so it opens just the
                        // tapped row.
                        ArrayList<Map<String, String>> mapList = new ArrayList<>();
                        Map<String, String> map = new HashMap<>();
                        map.put("content_id", arraylist.get(position).get("content_id"));
                        map.put("category_name", arraylist.get(position).get("category_name"));
                        map.put("category_id", arraylist.get(position).get("category_id"));
                        map.put("content_title", arraylist.get(position).get("content_title"));
                        map.put("content_date", arraylist.get(position).get("content_date"));
                        map.put("content_image", arraylist.get(position).get("content_image"));
                        mapList.add(0, map);
                        bundle.putString("position", "0");
                        bundle.putSerializable("data", mapList);
                        newsFr.setArguments(bundle);
                        if (mFragmentNavigation != null) {
                            mFragmentNavigation.pushFragment(newsFr);
                        }
                    }
                }
            });

            listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int i, int visibleItemCount, int totalItemCount) {
                    // Fires when the footer is reached. With one header, ten rows and one footer
                    // the footer sits at position 11, and 11 - 1 - 1 = 9 meets 10 - 1; with only
                    // the last row visible, 10 - 1 - 1 = 8 does not.
                    if (listview.getLastVisiblePosition() - listview.getHeaderViewsCount() -
                            listview.getFooterViewsCount() >= (adapter.getCount() - 1)) {
                        if(load_more){

                        }else{
                            // A positive dataAmount means the last result replaced arraylist with
                            // a non-empty list, so reading its last element is in range.
                            if(dataAmount > 0) {
                                load_more = true;
                                // The last row's "hid" is the cursor the server pages from.
                                String last_news_id = arraylist.get(arraylist.size() - 1).get("hid");
                                String url = GlobalTask.getDomain()+"get_request.php?history=&unique_id="+gt.getCookie("unique_id")+"&last_id=" + last_news_id;
                                new LoadNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                            }
                        }
                    }
                }
            });

            LinearLayout closeBtn = view.findViewById(R.id.closeBtn);

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }

        return view;
    }


    /**
     * Takes the URL as its single parameter and returns the number of rows read as a string, or
     * "-1"; several may run at once because they are started on the thread-pool executor.
     */
    private class LoadNews extends AsyncTask<String, String, String> {

        // This task's rows, handed to the list in onPostExecute, so the rows on screen are never
        // changed off the main thread.
        private ArrayList<HashMap<String, String>> rows;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is re-added only when the list has no footer at all, as after a result
            // with no rows; while the failure footer is attached nothing is added.
            if (listview.getFooterViewsCount() == 0) {
                listview.addFooterView(mProgressBarFooter, "", false);
            }
        }

        @Override
        protected String doInBackground(String... p) {

            // A fresh load starts a new list, because the current adapter still holds the old list
            // until onPostExecute builds a new adapter. A load-more appends to a copy of the rows
            // shown, which onPostExecute hands to the adapter.
            if (!load_more) {
                rows = new ArrayList<>();
            } else {
                rows = new ArrayList<>(arraylist);
            }

            HttpGetHandler sh = new HttpGetHandler();

            // A null reply is handled as a failed request below.
            JSONObject jObj = sh.makeServiceCall(p[0]);

            String jsonString;

            if (jObj != null) {
                jsonString = jObj.toString();
                if (!load_more) {
                    // Only a first page is cached, so the stored fallback never holds later pages.
                    gt.setCookie("history_news", jsonString);
                }
            } else {
                // The cache is used only for fresh loads; a failed next-page request ends up with
                // an empty string and so returns "-1".
                if (!load_more && !gt.getCookie("history_news").isEmpty()) {
                    jsonString = gt.getCookie("history_news");
                } else {
                    jsonString = "";
                }
            }

            if (!jsonString.isEmpty()) {
                try {
                    JSONArray showHis;
                    JSONObject jCItem = new JSONObject(jsonString);
                    // A reply without a "data" array throws here and ends as "-1"; fields missing
                    // from an item become empty strings through optString.
                    showHis = jCItem.getJSONArray("data");

                    for (int i = 0; i < showHis.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        JSONObject hisJsonObject = showHis.getJSONObject(i);
                        map.put("hid", hisJsonObject.optString("hid"));
                        map.put("content_id", hisJsonObject.optString("content_id"));
                        map.put("category_name", hisJsonObject.optString("category_name"));
                        map.put("category_id", hisJsonObject.optString("category_id"));
                        map.put("content_title", hisJsonObject.optString("content_title"));
                        map.put("content_date", hisJsonObject.optString("content_date"));
                        map.put("content_image", hisJsonObject.optString("content_image"));
                        map.put("fullname", hisJsonObject.optString("fullname"));
                        map.put("avatar", hisJsonObject.optString("avatar"));
                        map.put("username", hisJsonObject.optString("username"));
                        rows.add(map);
                    }

                    // The count is for this reply only, not the whole list, so a next page with no
                    // rows gives 0 and stops paging.
                    return String.valueOf(showHis.length());
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
            return "-1";
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is applied only when gt reports the fragment's UI as active; otherwise it
            // is dropped.
            if (gt.isFragmentUIActive(HistoryFragment.this)) {
                dataAmount = Integer.parseInt(result);
                if (dataAmount <= 0) {
                    // With no rows the spinner goes away, and since dataAmount is not positive the
                    // scroll listener stops asking for more.
                    listview.removeFooterView(mProgressBarFooter);
                }
                if (dataAmount > 0) {
                    // When nothing arrived the rows already shown stay in place.
                    arraylist = rows;
                }
                if (!load_more) {
                    if (dataAmount > 0) {
                        FrameLayout adsPlace = native_ads_layout.findViewById(R.id.adsPlace);
                        // Each successful first page reloads the native ad into the header with
                        // the value of the "native_ads" cookie.
                        gt.loadNativeAds(getActivity(), gt.getCookie("native_ads"), adsPlace);
                        // Removed first so a refresh doesn't stack a second copy.
                        if (listview.getHeaderViewsCount() > 0)
                            listview.removeHeaderView(native_ads_layout);
                        listview.addHeaderView(native_ads_layout, "", false);
                        // A new adapter is needed because arraylist now points at the list this
                        // task built.
                        adapter = new ListViewAdapter(getContext(), arraylist);
                        listview.setAdapter(adapter);

                        // Detaches a failure footer left by an earlier attempt; the spinner footer
                        // stays for paging.
                        listview.removeFooterView(failed_load);
                    }else{
                        TextView title = failed_load.findViewById(R.id.title);
                        TextView content = failed_load.findViewById(R.id.content);
                        // -1 means no reply and no cached page, or JSON that could not be read, so
                        // the message offers a retry; 0 means the server returned an empty
                        // history.
                        if (dataAmount == -1) {
                            content.setText("Telah terjadi kesalahan, klik untuk coba lagi.");
                            failed_load.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The retry rebuilds the first-page URL with the current
                                    // cookie, swaps the failure footer for the spinner and
                                    // detaches the adapter so only the spinner shows while it
                                    // loads.
                                    final String url = GlobalTask.getDomain()+"get_request.php?history=&unique_id="+gt.getCookie("unique_id")+"&last_id=";
                                    new LoadNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                    listview.removeFooterView(failed_load);
                                    listview.addFooterView(mProgressBarFooter, "", false);
                                    listview.setAdapter(null);
                                }
                            });
                        } else {
                            title.setVisibility(View.GONE);
                            content.setText("Masih kosong. Ayo mulai baca berita sekarang!");
                        }

                        // The spinner was removed above, so the failure footer is normally the
                        // only footer; if it is already attached it is not added twice.
                        if(listview.getFooterViewsCount() == 0) {

                            listview.addFooterView(failed_load, "", false);
                            listview.setAdapter(null);
                        }
                    }
                } else {
                    // For a next page the adapter is given the combined list this task built and
                    // redrawn, and clearing load_more lets the next scroll to the bottom fetch
                    // another page.
                    adapter.data = arraylist;
                    adapter.notifyDataSetChanged();
                    load_more = false;
                }

                // The refresh indicator is stopped whatever the outcome, success, empty or
                // failure.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Shows one row per map in data; LoadNews swaps the data field in place for next pages.
     */
    public class ListViewAdapter extends BaseAdapter {

        Context context;
        ArrayList<HashMap<String, String>> data;
        // Declare Variables
        HashMap<String, String> resultp = new HashMap<>();

        public ListViewAdapter(Context c, ArrayList<HashMap<String, String>> arr1) {
            context = c;
            data = arr1;
        }

        public int getCount() { // total number of elements in the list
            return data.size();
        }

        public Object getItem(int i) { // single list item
            return data.get(i);
        }

        public long getItemId(int i) {
            // Every row reports id 0; the click handler works from the list position instead.
            return 0;
        }

        @SuppressLint("ViewHolder")
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Each call inflates a fresh row from the map at this position and ignores the
            // recycled view passed in.
            resultp = data.get(position);
            // Declare Variables
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.listview_item, null);
            // Locate the TextViews in listview_item.xml

            TextView news_title = itemView.findViewById(R.id.title);
            TextView news_date = itemView.findViewById(R.id.time);
            final ImageView avatartv = itemView.findViewById(R.id.avatar);
            // The avatar URL is loaded as a bitmap so it can be rounded below; the placeholder
            // shows until it arrives.
            Glide.with(getContext()).asBitmap().load(resultp.get("avatar")).placeholder(R.drawable.empty_avatar)
                    .centerCrop().into(new BitmapImageViewTarget(avatartv) {
                @Override
                protected void setResource(Bitmap resource) {
                    // The avatar bitmap is wrapped so it is drawn as a circle rather than the
                    // square Glide delivers.
                    // The view's own context: the image may arrive after the screen is closed.
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(avatartv.getContext().getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    avatartv.setImageDrawable(circularBitmapDrawable);
                }
            });
            TextView username = itemView.findViewById(R.id.username);

            RoundedImageView image = itemView.findViewById(R.id.image);
            // The content image loads into the rounded image view, with a placeholder until then.
            Glide.with(getContext()).load(resultp.get("content_image")).placeholder(R.drawable.load_image).into(image);

            // Titles are rendered as HTML, so markup and entities in them are interpreted rather
            // than shown raw.
            news_title.setText(Html.fromHtml(resultp.get("content_title")));
            TimeAgo timeAgo = new TimeAgo();
            String time = resultp.get("content_date");
            // Replacing the "T" separator and dropping the "+00:00" offset turns the stored value
            // into the plain "date time" form the pattern below expects.
            time = time.replace("T", " ");
            time = time.replace("+00:00", "");
            // When parsing, a year field with other than two letters is read literally, so a
            // four-digit year parses as written.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
            // The date is in UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try {
                date = dateFormat.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A row without a readable date shows no age.
            if (date != null) {
                final Timestamp stamp = new Timestamp(date.getTime());
                // The age text from TimeAgo is prefixed with a bullet before display.
                time = "•" + timeAgo.timeAgo(stamp);
                news_date.setText(time);
            }
            // The username view displays the row's "fullname" field.
            username.setText(resultp.get("fullname"));

            return itemView;
        }
    }


}
