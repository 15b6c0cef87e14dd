/*
 * Fills a news article screen inside the given view. The constructor binds the views and sends
 * link taps in the article body to a photo viewer or an in-app browser. run starts LoadContent on
 * the thread pool. Its background step fetches the article JSON, caches it through GlobalTask
 * cookies keyed by post id, and falls back to that cache when the request returns null. It then
 * parses the first entry into main_arraylist. onPostExecute reads that list on the UI thread to
 * fill the title, image, age, body, author, tags, source, share buttons and ads, and to post a
 * read hit, or else shows a retry panel.
 */
package id.valbetec.android.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.flexbox.FlexboxLayout;

import id.valbetec.android.R;
import id.valbetec.android.fragment.BaseFragment;
import id.valbetec.android.fragment.BrowserFragment;
import id.valbetec.android.fragment.PhotoViewerFragment;
import id.valbetec.android.fragment.ProfileFragment;
import id.valbetec.android.fragment.TagsFragment;
import id.valbetec.android.utils.GlobalTask;
import id.valbetec.android.utils.HttpGetHandler;
import id.valbetec.android.utils.TimeAgo;

import java.net.MalformedURLException;
import java.net.URL;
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
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.OnClickATagListener;

/**
 * The view given to the constructor must contain every id looked up here and in shareBtn, because
 * the found views are used without null checks.
 */
public class NewsDetail {
    private View view;
    private BaseFragment.FragmentNavigation mFragmentNavigation;
    private FragmentManager mFragmentManager;
    private Activity mActivity;

    private ProgressBar loader;
    private TextView titletv;
    private TextView timetv;
    private TextView username;
    private ImageView avatar;
    private HtmlTextView desctv;
    private ImageView main_image;
    LinearLayout wa, fb, more_share;
    /**
     * Holds at most one map, the parsed article. Each background run replaces it, and
     * onPostExecute and the profile click listener read index 0 from it on the UI thread.
     */
    private ArrayList<HashMap<String, String>> main_arraylist;
    private LinearLayout load_failed;
    private FrameLayout contentHolder;
    private FlexboxLayout tagsPlace;
    private TextView sourceDomain;
    private TextView originalUrlBtn;
    private FrameLayout banner_ads_place, native_ads_place, native_ads_place2;
    private LinearLayout profileHolder;
    private GlobalTask gt;
    /**
     * Appended after a blank line to every shared text, by all three share buttons.
     */
    String share_content = "Baca berita tanpa iklan hanya di aplikasi BACA Plus. Unduh Aplikasinya Sekarang! https://newsapp.example/apk";

    public NewsDetail(View view, BaseFragment.FragmentNavigation mFragmentNavigation, FragmentManager mFragmentManager, Activity mActivity, Fragment mFragment){
        this.mActivity = mActivity;
        this.mFragmentManager = mFragmentManager;
        this.mFragmentNavigation = mFragmentNavigation;
        // Built from the same activity, navigation and manager. It supplies cookie storage, ad
        // loading and the POST used for the read hit.
        this.gt = new GlobalTask(mActivity, mFragmentNavigation, mFragmentManager);
        this.view = view;
        this.main_arraylist = new ArrayList<>();

        this.username = this.view.findViewById(R.id.username);
        this.titletv = this.view.findViewById(R.id.titletv);
        this.timetv = this.view.findViewById(R.id.time);

        this.desctv = this.view.findViewById(R.id.desc);
        this.desctv.setOnClickATagListener(new OnClickATagListener() {
            @Override
            public void onClick(View widget, String url) {
                // Lowercasing makes the extension check case-insensitive, so "photo.JPG" opens the
                // viewer. Because contains is used, ".png" anywhere in the URL, even in the query,
                // also picks the viewer.
                String lc = url.toLowerCase();

                if(lc.contains(".jpg") || lc.contains(".png") || lc.contains(".gif") || lc.contains(".jpeg")){
                    // open photo viewer
                    Bundle bundle = new Bundle();
                    // The viewer gets a one-item list with an empty caption, and its position is
                    // passed as the string "0", not an int.
                    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
                    HashMap<String, String> hashmap = new HashMap<>();
                    hashmap.put("url", url);
                    hashmap.put("caption", "");
                    arrayList.add(hashmap);

                    bundle.putSerializable("data", arrayList);
                    bundle.putString("position", String.valueOf(0));

                    PhotoViewerFragment fragment = new PhotoViewerFragment();
                    fragment.setArguments(bundle);

                    // Without a navigation object the tap does nothing; the same guard appears at
                    // every push in this class.
                    if (mFragmentNavigation != null) {
                        mFragmentNavigation.pushFragment(fragment);
                    }


                }else {
                    // open url in browser
                    BrowserFragment fragment = new BrowserFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("url",  url);
                    fragment.setArguments(bundle);

                    if (mFragmentNavigation != null) {
                        mFragmentNavigation.pushFragment(fragment);
                    }
                }

            }
        });

        this.main_image = this.view.findViewById(R.id.main_image);
        this.avatar = this.view.findViewById(R.id.avatar);
        this.username = this.view.findViewById(R.id.username);
        this.loader = this.view.findViewById(R.id.loader);
        this.contentHolder = this.view.findViewById(R.id.contenHolder);
        this.load_failed = this.view.findViewById(R.id.load_failed);
        this.tagsPlace = this.view.findViewById(R.id.tags_place);
        this.sourceDomain = this.view.findViewById(R.id.sourceDomain);
        this.originalUrlBtn = this.view.findViewById(R.id.originalUrlBtn);
        this.profileHolder = this.view.findViewById(R.id.profileHolder);

        this.banner_ads_place = this.view.findViewById(R.id.banner_ads_place);
        this.native_ads_place = this.view.findViewById(R.id.native_ads_place);
        this.native_ads_place2 = this.view.findViewById(R.id.native_ads_place2);

    }

    /**
     * Binds the three share buttons. Each click sends share_url, a blank line and share_content as
     * plain text. Calling it again replaces the listeners, so only the latest share_url is used.
     */
    public void shareBtn(final String share_url){

        this.fb = view.findViewById(R.id.fb);
        this.fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // share to facebook
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // setPackage limits the intent to one installed app. If that app is missing,
                // startActivity throws ActivityNotFoundException, and the catch turns that into a
                // short toast instead of a crash.
                shareIntent.setPackage("com.facebook.katana");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share_url+"\n\n"+share_content);
                try {
                    mActivity.startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(mActivity, "Facebook tidak tersedia", Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.wa = view.findViewById(R.id.wa);
        this.wa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // share to whatsapp
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.whatsapp");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share_url+"\n\n"+share_content);
                try {
                    mActivity.startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(mActivity, "Whatsapp tidak tersedia", Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.more_share = view.findViewById(R.id.more_share);
        this.more_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // share via app chooser
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "BACA Plus");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, share_url+"\n\n"+share_content);
                    // The chooser lets the user pick any app that handles text/plain. Any
                    // exception here is swallowed, so a failure shows nothing.
                    mActivity.startActivity(Intent.createChooser(shareIntent, "Bagikan ke:"));
                }catch (Exception e){

                }
            }
        });


    }
    /**
     * Appends id to the query string unencoded. v is only kept so a retry can start a new task
     * with it. The loader is hidden only when the task finishes.
     */
    public void run(View v, String id){
        String url = "https://newsapi.example/api/content/detail?content_id="+id;

        new LoadContent(v, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Fetches and parses in doInBackground, then updates views in onPostExecute. link_href and
     * post_id are kept so the retry listener can repeat the exact request.
     */
    private class LoadContent extends AsyncTask<String, String, String> {
        String link_href = "";
        String post_id="";
        View childView;

        // Constructor
        public LoadContent(View childView, String id) {
            this.childView = childView;
            this.post_id = id;
        }

        @Override
        protected String doInBackground(String... strings) {
            link_href = strings[0];
            // A fresh list on every run means a failed fetch leaves it empty, so onPostExecute
            // shows the retry panel rather than stale data.
            main_arraylist = new ArrayList<>();

            // Creating service handler class instance
            HttpGetHandler sh = new HttpGetHandler();

            String feed = "";

            // Making a request to url and getting response
            JSONObject result = sh.makeServiceCall(strings[0]);
            // A successful response overwrites the cache entry "post_<id>". A null response falls
            // back to that entry if it is non-empty. Otherwise feed stays empty, parsing is
            // skipped and the load counts as failed.
            if (result != null) {
                // save result to cookie
                feed = result.toString();
                gt.setCookie("post_"+post_id, feed);
            } else if (!gt.getCookie("post_"+post_id).isEmpty()) {
                // return saved result from cookie
                feed = gt.getCookie("post_"+post_id);
            } else {
                // result = null
                feed = "";
            }

            // try to convert result to json
            if(!feed.isEmpty()){
                // Any JSONException drops the whole article and leaves the list empty, for example
                // when "values" is missing, the array is empty, or "user" is absent. Missing plain
                // fields only become "" through optString.
                try {
                    JSONObject jsonObj = new JSONObject(feed);

                    // Getting JSON Array node
                    JSONArray values = jsonObj.getJSONArray("values");

                    // only the first entry is used
                    JSONObject item = values.getJSONObject(0);

                    // tmp hash map for single node
                    HashMap<String, String> hashmap = new HashMap<>();

                    // adding each child node to HashMap key => value
                    hashmap.put("content_id", item.optString("content_id"));
                    hashmap.put("category_name", item.optString("category_name"));
                    hashmap.put("category_id", item.optString("category_id"));
                    hashmap.put("content_title", item.optString("content_title"));
                    hashmap.put("content_date", item.optString("content_date"));
                    hashmap.put("content_image", item.optString("content_image"));
                    hashmap.put("content", item.optString("content"));
                    hashmap.put("original_url", item.optString("original_url"));
                    hashmap.put("tagging", item.optString("tagging"));
                    // The user fields use getJSONObject, so an article without a "user" object
                    // fails entirely, unlike the optString fields above.
                    hashmap.put("fullname", item.getJSONObject("user").optString("display_name"));
                    hashmap.put("username", item.getJSONObject("user").optString("username"));
                    hashmap.put("avatar", item.getJSONObject("user").optString("image_user"));

                    // adding hashmap to arraylist
                    main_arraylist.add(hashmap);

                } catch (final JSONException e) {
                    e.printStackTrace();

                }
            }



            // The returned URL is passed to onPostExecute, which does not use it.
            return strings[0];
        }

        @Override
        protected void onPostExecute(String s) {
            // Glide refuses a destroyed activity, and nothing is left to show the article in.
            if (mActivity.isDestroyed()) {
                return;
            }
            // The loader is hidden in both the success and failure branches.
            loader.setVisibility(View.GONE);

            if(main_arraylist.size()>0){

                // remove the fix page and set button
                load_failed.setVisibility(View.GONE);
                contentHolder.setVisibility(View.VISIBLE);

                // show data
                titletv.setText(Html.fromHtml(main_arraylist.get(0).get("content_title")));

                // show image
                Glide.with(mActivity).load(main_arraylist.get(0).get("content_image")).placeholder(R.drawable.load_image).into(main_image);

                // date formating
                String dateString = main_arraylist.get(0).get("content_date");
                // The "T" separator and a "+00:00" suffix are removed so the text fits the pattern
                // below, which reads it as the UTC time it is. Any other offset is ignored.
                dateString = dateString.replace("T", " ");
                dateString = dateString.replace("+00:00", "");

                // If parsing fails, date stays null and the age line keeps its layout text.
                Date date = null;
                // The UTC zone makes the parsed Date the instant the server meant. For example,
                // "yyyy-MM-ddTHH:mm:ss+00:00" reaches parse as "yyyy-MM-dd HH:mm:ss" read in UTC.
                SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    date = formatter.parse(dateString);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                TimeAgo time = new TimeAgo();
                // An article without a readable date shows no age.
                if (date != null) {
                    // TimeAgo takes a Timestamp, so the Date's epoch milliseconds are wrapped
                    // unchanged.
                    Timestamp timestamps = new Timestamp( date.getTime());
                    timetv.setText("\u2022 Dipublikasikan "+time.timeAgo(timestamps)+" yang lalu");
                }

                // HtmlHttpImageGetter loads images embedded in the article HTML into desctv. Links
                // in the body are routed by the listener set in the constructor.
                desctv.setHtml(main_arraylist.get(0).get("content"), new HtmlHttpImageGetter(desctv, null, true));
                desctv.setMovementMethod(LinkMovementMethod.getInstance()); // makes links clickable

                username.setText(main_arraylist.get(0).get("fullname"));
                // asBitmap makes setResource receive a Bitmap, which is wrapped in a circular
                // drawable. centerCrop fills the view before the rounding.
                Glide.with(mActivity).asBitmap().load(main_arraylist.get(0).get("avatar")).placeholder(R.drawable.empty_avatar).centerCrop().into(
                        new BitmapImageViewTarget(avatar) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(mActivity.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                avatar.setImageDrawable(circularBitmapDrawable);
                            }
                        });
                // The listener reads fullname and username from main_arraylist when clicked, not
                // when it is set.
                profileHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileFragment fragment = new ProfileFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("fullname",  main_arraylist.get(0).get("fullname"));
                        bundle.putString("username",  main_arraylist.get(0).get("username"));
                        fragment.setArguments(bundle);

                        if (mFragmentNavigation != null) {
                            mFragmentNavigation.pushFragment(fragment);
                        }
                    }
                });

                // init tags
                try {
                    // tagging holds a JSON array string whose elements carry tag_name and
                    // tag_slug. A malformed string skips all tags, and an error partway through
                    // keeps the chips already added.
                    JSONArray tagging_json = new JSONArray(main_arraylist.get(0).get("tagging"));

                    for (int i = 0; i < tagging_json.length(); i++) {
                        JSONObject dtag = tagging_json.getJSONObject(i);

                        // Each tag chip is inflated without a parent and then added to the
                        // FlexboxLayout, which wraps chips onto new rows.
                        View gridView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.tag_item, null, false);

                        TextView tag_name = gridView.findViewById(R.id.tag_name);
                        final String tag_name_ = dtag.optString("tag_name");
                        tag_name.setText(tag_name_);

                        tagsPlace.addView(gridView);

                        // get the opened tags
                        final String tag_id = dtag.optString("tag_slug");
                        gridView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TagsFragment fragment = new TagsFragment();

                                Bundle bundle = new Bundle();
                                // The tag slug is passed under "uid", with ctype "tag" telling
                                // TagsFragment what kind of listing to open.
                                bundle.putString("uid",  tag_id);
                                bundle.putString("name",  tag_name_);
                                bundle.putString("ctype",  "tag");
                                fragment.setArguments(bundle);

                                if (mFragmentNavigation != null) {
                                    mFragmentNavigation.pushFragment(fragment);
                                }
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // domain
                final String ori_url = main_arraylist.get(0).get("original_url");
                URL url = null;
                if(ori_url.length()<10){
                    sourceDomain.setVisibility(View.GONE);
                    originalUrlBtn.setVisibility(View.GONE);
                }else{
                    try {
                        String domain = "";
                        url = new URL(ori_url);
                        domain = url.getHost();

                        sourceDomain.setText(Html.fromHtml("Sumber: <b>"+domain+"</b>"));

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }


                // The listener is set even when the button was hidden above; it opens ori_url in
                // the in-app browser.
                originalUrlBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrowserFragment fragment = new BrowserFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("url",  ori_url);
                        fragment.setArguments(bundle);

                        if (mFragmentNavigation != null) {
                            mFragmentNavigation.pushFragment(fragment);
                        }
                    }
                });

                // share
                String share_url = main_arraylist.get(0).get("content_title")+"\n\n"+ori_url;
                shareBtn(share_url);




                // load ads
                gt.loadBanner(banner_ads_place, gt.getCookie("banner_ads"));
                gt.loadNativeAds(mActivity, gt.getCookie("native_ads"), native_ads_place);
                gt.loadNativeAds(mActivity, gt.getCookie("native_ads2"), native_ads_place2);

                // record hit to server
                String hit_parameter = "";
                String content_id = main_arraylist.get(0).get("content_id");
                String category_name = main_arraylist.get(0).get("category_name");
                String category_id = main_arraylist.get(0).get("category_id");
                String content_title = main_arraylist.get(0).get("content_title");
                String content_date = main_arraylist.get(0).get("content_date");
                String content_image = main_arraylist.get(0).get("content_image");
                String fullname = main_arraylist.get(0).get("fullname");
                String avatar = main_arraylist.get(0).get("avatar");
                String username = main_arraylist.get(0).get("username");

                // Every value goes through Uri.encode, so a title "A & B" becomes "A%20%26%20B"
                // and cannot split the form body. An empty read_news field leads the body,
                // followed by the stored unique_id and the article fields.
                hit_parameter = "read_news=&unique_id="+Uri.encode(gt.getCookie("unique_id"))+"&content_id="+Uri.encode(content_id)+"&category_name="+Uri.encode(category_name)+"&category_id="+Uri.encode(category_id)+"&content_title="+Uri.encode(content_title)+"&content_date="+Uri.encode(content_date)+"&content_image="+Uri.encode(content_image)+"&fullname="+Uri.encode(fullname)+"&avatar="+Uri.encode(avatar)+"&username="+Uri.encode(username);

                // Sent only after a successful load, once per load.
                gt.post_request(hit_parameter);

            }else{
                // show fix page and set button
                load_failed.setVisibility(View.VISIBLE);

                load_failed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // show loading on fix page
                        loader.setVisibility(View.VISIBLE);

                        // hide button to avoid spam click
                        load_failed.setVisibility(View.GONE);

                        // re-run service
                        new LoadContent(childView, post_id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link_href);

                    }
                });
            }
        }
    }

}
