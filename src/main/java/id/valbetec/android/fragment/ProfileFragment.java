/*
 * Shows a user's article posts in a paged, pull-to-refresh list, loading twenty entries at a time
 * from a JSON endpoint. onCreateView builds the screen once and starts a first-page LoadNews. The
 * swipe listener, the scroll listener and the retry footer start further LoadNews tasks. Each task
 * fetches and filters entries on a background thread and returns a count string. onPostExecute
 * turns that count into dataAmount and uses it to show the list under a profile header, append
 * rows, or show the failed_load footer. The tasks share load_more, last_item_id and dataAmount, so
 * load_more must be set before a task starts because doInBackground reads it first.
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
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {

    private ListView listview;
    private View view;
    private GlobalTask gt;
    private String username = "";

    private ListViewAdapter adapter;
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * Gets the same row maps as arraylist, in the same order, and is passed whole to the News
     * screen on a row click.
     */
    private ArrayList<HashMap<String, String>> arraylist_;
    /**
     * True while a next-page task is pending: the scroll listener starts no other task, and the
     * task appends instead of replacing; it is cleared in the load-more branch of onPostExecute or
     * by a swipe.
     */
    private boolean load_more = false;
    /**
     * Entry count of the last response's "values" array, counted before filtering, or -1 when
     * nothing usable came back; further pages load only while it is positive.
     */
    private int dataAmount = 0;
    /**
     * Start offset of the last requested page: it grows by 20 on each load-more and goes back to 0
     * when a first-page task runs.
     */
    private int last_item_id = 0;
    /**
     * The "total" field of the last freshly fetched first page; a cached page or a later page does
     * not update it.
     */
    private int total_post = 0;
    private SwipeRefreshLayout swipeRefresh;
    private View mProgressBarFooter;
    private View failed_load;
    private View profile_header;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because doInBackground and onPostExecute use it for the response cache and
        // the is-the-UI-active check.
        gt = new GlobalTask(getContext(), mFragmentNavigation, getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once; a later call returns it with its lists, adapter and
        // listeners as they were and starts no new load.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_profile, container, false);
            swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
            mProgressBarFooter = inflater.inflate(R.layout.load_more_progressbar, null, false);
            failed_load = inflater.inflate(R.layout.failed_load, null, false);
            profile_header = inflater.inflate(R.layout.user_profile_header, null, false);
            arraylist = new ArrayList<HashMap<String, String>>();
            arraylist_ = new ArrayList<HashMap<String, String>>();
            // The arguments must carry "username" and "fullname"; both are read again later for
            // the header.
            username = getArguments().getString("username");
            ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString("fullname"));


            listview = view.findViewById(R.id.listview);

            // The progress footer is visible before any adapter exists, so the first load shows a
            // spinner.
            listview.addFooterView(mProgressBarFooter, "", false);

            // Created now so the scroll listener's adapter.getCount() has an object before the
            // first page arrives; a first page that succeeds replaces it.
            adapter = new ListViewAdapter(getContext(), arraylist);

            listview.setAdapter(null);

            String API = "https://content.example/api/content-detail/v2/users/latest?username=" + username + "&start=" + 0 + "&limit=" + 20 + "&content_type=" + 1;
            new LoadNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, API);

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    String API_ = "https://content.example/api/content-detail/v2/users/latest?username=" + username + "&start=" + 0 + "&limit=" + 20 + "&content_type=" + 1;

                    // Cleared before the task starts so doInBackground treats it as a first page,
                    // resetting the offset and starting new lists.
                    load_more = false;
                    new LoadNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, API_);
                }
            });


            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // ListView positions count the header rows first, so subtracting them gives
                    // the index into arraylist_; a click on the header gives a negative index and
                    // is ignored.
                    int _position = position - listview.getHeaderViewsCount();
                    if (_position >= 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("position", String.valueOf(_position));
                        bundle.putSerializable("data", arraylist_);
                        News news = new News();
                        news.setArguments(bundle);
                        if (mFragmentNavigation != null) {
                            mFragmentNavigation.pushFragment(news);
                        }
                    }
                }
            });

            listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Example: with one header, the progress footer and 20 rows, positions run 0
                    // to 21; when the footer at 21 is the last visible position, 21 - 1 - 1 = 19
                    // equals getCount() - 1, which starts the next page.
                    int lastInScreen = listview.getLastVisiblePosition() - listview.getHeaderViewsCount() - listview.getFooterViewsCount();
                    // onScroll fires repeatedly, so load_more stops duplicate requests; dataAmount
                    // > 0 stops loading after an empty or failed page and before the first page
                    // arrives.
                    if (lastInScreen >= (adapter.getCount() - 1) && !load_more && dataAmount > 0) {
                        // The step matches the limit of 20, so the second page asks for start=20
                        // and the third for start=40.
                        last_item_id += 20;
                        String API_ = "https://content.example/api/content-detail/v2/users/latest?username=" + username + "&start=" + last_item_id + "&limit=" + 20 + "&content_type=" + 1;
                        load_more = true;
                        new LoadNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, API_);
                    }
                }
            });

            final LinearLayout closeBtn = view.findViewById(R.id.closeBtn);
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
     * Holds a reference to the list it is given, not a copy, so onPostExecute can point data at a
     * new list and refresh.
     */
    public class ListViewAdapter extends BaseAdapter {

        // Declare Variables
        Context context;
        /**
         * Overwritten at the start of each getView and only read within that call.
         */
        HashMap<String, String> currentItem = new HashMap<String, String>();
        ArrayList<HashMap<String, String>> data;

        public ListViewAdapter(Context context, ArrayList<HashMap<String, String>> arraylist) {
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

            currentItem = data.get(position);
            LayoutInflater inflater = LayoutInflater.from(context);
            // A new row is inflated on every call and the passed convertView is not reused.
            convertView = inflater.inflate(R.layout.listview_item, null);
            final TextView titleTv = convertView.findViewById(R.id.title);

            final TextView timeTv = convertView.findViewById(R.id.time);

            final ImageView avatartv = convertView.findViewById(R.id.avatar);
            // The avatar is center-cropped, then wrapped in a circular drawable before it is
            // shown.
            Glide.with(getContext())
                    .asBitmap()
                    .load(currentItem.get("avatar"))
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

            final TextView chanelTv = convertView.findViewById(R.id.username);
            chanelTv.setText(currentItem.get("fullname"));

            final RoundedImageView image = convertView.findViewById(R.id.image);
            Glide.with(getContext()).load(currentItem.get("content_image")).placeholder(R.drawable.load_image).into(image);

            // Titles may hold HTML markup, which fromHtml turns into styled text.
            titleTv.setText(Html.fromHtml(currentItem.get("content_title")));

            TimeAgo timeAgo = new TimeAgo();

            // Turns the ISO form, with a "T" separator and a "+00:00" suffix, into "date time"
            // text that the pattern below can read.
            String dateString = currentItem.get("content_date").replace("T"," ").replace("+00:00","");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
            // The date is in UTC.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try {
                date = simpleDateFormat.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A row without a readable date shows no age.
            if (date != null) {
                // The Date passed to timeAgo keeps the same millisecond value as the parsed date.
                Timestamp timestamp = new Timestamp(date.getTime());

                timeTv.setText("\u2022" + timeAgo.timeAgo(new Date(timestamp.getTime())));
            }


            return convertView;
        }
    }

    private class LoadNews extends
            AsyncTask<String, String, String> {

        // This task's rows, handed to the lists in onPostExecute, so the rows on screen are never
        // changed off the main thread.
        private ArrayList<HashMap<String, String>> rows, rows_;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Adds the spinner back only when the list has no footer at all; the retry click
            // removes the error footer itself and adds the spinner.
            if (listview.getFooterViewsCount() == 0)
                listview.addFooterView(mProgressBarFooter, "", false);
        }

        @Override
        protected String doInBackground(String... url) {
            // A first-page load starts fresh lists and resets the offset; a load-more appends to
            // copies of the lists the adapter shows.
            if (!load_more) {
                rows = new ArrayList<HashMap<String, String>>();
                rows_ = new ArrayList<HashMap<String, String>>();
                last_item_id = 0;
            } else {
                rows = new ArrayList<HashMap<String, String>>(arraylist);
                rows_ = new ArrayList<HashMap<String, String>>(arraylist_);
            }
            // A null response triggers the cache fallback below for a first page, or ends a
            // load-more with -1.
            JSONObject hasil = new HttpGetHandler().makeServiceCall(url[0]);
            String result = "";
            if (hasil != null) {
                result = hasil.toString();

                if (!load_more){
                    // Only a fresh first page is cached, under a key made from "profile_news" plus
                    // the username, and only that page updates total_post.
                    gt.setCookie("profile_news"+username, result);
                    total_post = Integer.parseInt(hasil.optString("total"));
                }

            } else if (!load_more) {
                // A failed first-page fetch falls back to the cached response; if there is none,
                // result stays empty and the task returns -1.
                if (!gt.getCookie("profile_news"+username).isEmpty())
                    result = gt.getCookie("profile_news"+username);
            }

            if (!result.isEmpty()) {
                try {
                    JSONArray json = new JSONObject(result).getJSONArray("values");

                    for (int i = 0; i < json.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject json_data = json.getJSONObject(i);
                        // Each entry must have user.user_category.label_front; if one lacks it,
                        // the JSONException ends the whole page with -1.
                        String category_type = json_data.getJSONObject("user").getJSONObject("user_category").getString("label_front");
                        String content_type = json_data.optString("content_type");
                        String content_image = json_data.optString("content_image");
                        String user = json_data.getJSONObject("user").optString("username");
                        if (user.equals("houseaccount") || content_image.isEmpty())
                            continue;
                        String content_name = json_data.optString("content_name");

                        // Only articles from an "Official Account" with content_type "1" become
                        // rows; each map is added to both lists.
                        if (content_name.equals("article") && category_type.equals("Official Account") && content_type.equals("1")) {
                            map.put("content_id", json_data.optString("content_id"));
                            map.put("category_name", json_data.optString("category_name"));
                            map.put("category_id", json_data.optString("category_id"));
                            map.put("content_title", json_data.optString("content_title"));
                            map.put("content_date", json_data.optString("content_date"));
                            map.put("content_image", content_image);
                            map.put("avatar", json_data.getJSONObject("user").optString("image_user"));
                            map.put("fullname", json_data.getJSONObject("user").optString("display_name"));
                            map.put("username", user);
                            rows.add(map);
                            rows_.add(map);
                        }

                    }
                    // The count is of raw entries, not of kept rows: 20 entries with only 5 kept
                    // still return "20", so paging goes on, and a page with every entry filtered
                    // out still counts as data.
                    result = String.valueOf(json.length());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // -1 marks a parse failure or an empty result, and onPostExecute shows the
                    // retry message for it.
                    result = "-1";
                }
            } else
                result = "-1";
            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            // If the fragment's UI is no longer active, the result is dropped and none of the
            // fields below change.
            if (gt.isFragmentUIActive(ProfileFragment.this)) {
                dataAmount = Integer.parseInt(result);
                if (dataAmount <= 0)
                    listview.removeFooterView(mProgressBarFooter);
                // The lists are replaced only when entries came back, so a failed load-more keeps
                // the rows already shown.
                if (dataAmount > 0) {
                    arraylist = rows;
                    arraylist_ = rows_;
                }

                if (!load_more) {

                    if (dataAmount > 0) {
                        // The header is removed before it is added again, so repeated refreshes do
                        // not stack headers.
                        if (listview.getHeaderViewsCount() > 0)
                            listview.removeHeaderView(profile_header);

                        listview.addHeaderView(profile_header, "", false);
                        final ImageView avatartv = profile_header.findViewById(R.id.profileUserAvatar);
                        Glide.with(getContext())
                                .asBitmap()
                                // A first page whose entries were all filtered out has no row to
                                // take the avatar and the name from.
                                .load(arraylist.isEmpty() ? null : arraylist.get(0).get("avatar"))
                                .placeholder(R.drawable.empty_avatar)
                                .centerCrop()
                                .into(new BitmapImageViewTarget(avatartv) {
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        // The view's own context: the image may arrive after the
                                        // screen is closed.
                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(avatartv.getContext().getResources(), resource);
                                        circularBitmapDrawable.setCircular(true);
                                        avatartv.setImageDrawable(circularBitmapDrawable);
                                    }
                                });
                        TextView profileFullname = profile_header.findViewById(R.id.profileFullnameTv);
                        profileFullname.setText(arraylist.isEmpty() ? getArguments().getString("fullname") : arraylist.get(0).get("fullname"));

                        TextView newsAmount = profile_header.findViewById(R.id.newsAmount);
                        // With the default locale's grouping, for example, 12345 becomes 12,345 in
                        // an English locale.
                        DecimalFormat formatter = new DecimalFormat("#,###,###");

                        newsAmount.setText(formatter.format(total_post) + " Artikel");

                        // A new adapter is built because arraylist now refers to a new list
                        // object; the spinner footer stays in place for load-more.
                        adapter = new ListViewAdapter(getContext(), arraylist);
                        listview.setAdapter(adapter);
                        // Clears an error footer left over from an earlier failed first page.
                        listview.removeFooterView(failed_load);
                    } else {
                        TextView title = failed_load.findViewById(R.id.title);
                        TextView content = failed_load.findViewById(R.id.content);
                        // -1 means the fetch or the parse failed; 0 means the response had an
                        // empty "values" array.
                        if (dataAmount == -1) {
                            content.setText("Telah terjadi kesalahan, klik untuk coba lagi.");
                            // Retrying starts a first-page task: load_more is already false in
                            // this branch, and the list goes back to the spinner-only state.
                            failed_load.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String API = "https://content.example/api/content-detail/v2/users/latest?username="+username+"&start=" + 0 + "&limit=" + 20 + "&content_type=" + 1;
                                    new LoadNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, API);
                                    listview.removeFooterView(failed_load);
                                    listview.addFooterView(mProgressBarFooter, "", false);
                                    listview.setAdapter(null);
                                }
                            });
                        } else {
                            title.setVisibility(View.GONE);
                            content.setText("Belum ada berita.");
                        }

                        // The spinner was removed above, so the list usually has no footer here;
                        // the check keeps the error footer from being added twice.
                        if (listview.getFooterViewsCount() == 0) {

                            listview.addFooterView(failed_load, "", false);
                            listview.setAdapter(null);
                        }
                    }

                } else {
                    // The adapter is pointed at the new, longer list; clearing load_more lets the
                    // next scroll to the end load another page while dataAmount stays positive.
                    adapter.data = arraylist;
                    adapter.notifyDataSetChanged();
                    load_more = false;
                }

                // Stops the pull-to-refresh spinner after a load of either kind.
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
            }
        }
    }
}
