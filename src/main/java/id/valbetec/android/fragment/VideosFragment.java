/*
 * Shows a list of videos as pages of a ViewPager2, with one VideoContentFragment per entry.
 * onCreateView starts LoadVideo on the domain's video endpoint. The task fetches the JSON off the
 * main thread, caches a fresh load under the "video" cookie, falls back to that cache on failure,
 * and hands the parsed list to arraylist in onPostExecute, where a VideoAdapter is attached. The
 * lifecycle methods write the shared "video_visible" cookie that each video page reads before it
 * plays. An interstitial ad is requested on create and shown when the view is destroyed, if the
 * shared ad field is set by then.
 */
package id.valbetec.android.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import id.valbetec.android.R;
import id.valbetec.android.utils.GlobalTask;
import id.valbetec.android.utils.HttpGetHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosFragment extends BaseFragment {

    /**
     * Entries with "video_id", "description" and "thumbnail". VideoAdapter reads this field on
     * every call, so replacing it changes what the pager shows once a notify or a new adapter
     * follows.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private ProgressBar loader;
    private VideoAdapter adapter;
    private View view;
    private ViewPager2 pager;
    private GlobalTask gt;
    /**
     * Selects append mode for the next LoadVideo: results are added to a copy of the current list,
     * the cache is neither written nor read, and the existing adapter is notified. onPostExecute
     * clears the flag after a successful append.
     */
    private boolean load_more = false;
    /**
     * Entry count of the last finished load, or -1 when the load produced nothing usable.
     */
    private int dataAmount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gt = new GlobalTask(getActivity(), mFragmentNavigation, getChildFragmentManager());
        // Requested here so the ad has the whole visit to load before onDestroyView tries to show
        // it.
        GlobalTask.loadInterstitialAds(getContext(), gt.getCookie("interstitial_ads"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_videos, container, false);
        pager = view.findViewById(R.id.viewPager);
        loader = view.findViewById(R.id.loader);
        arraylist = new ArrayList<HashMap<String, String>>();
        new LoadVideo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GlobalTask.getDomain() + "get_request.php?vidio_lucu=");

        LinearLayout refreshBtn = view.findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.setVisibility(View.VISIBLE);
                // The adapter reads the arraylist field directly, and the load replaces that field
                // when it ends. Detaching first leaves the pager empty until then.
                pager.setAdapter(null);
                new LoadVideo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GlobalTask.getDomain() + "get_request.php?vidio_lucu=");
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Child video pages read this cookie in onReady and onResume: "visible" lets them play,
        // and "invisible" keeps them paused.
        gt.setCookie("video_visible", "visible");
    }

    @Override
    public void onPause() {
        super.onPause();
        gt.setCookie("video_visible", "invisible");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        gt.setCookie("video_visible", "invisible");
        // The ad is shown only if the shared static ad field is set when the view goes.
        if (GlobalTask.mInterstitialAd != null) {
            GlobalTask.mInterstitialAd.show(getActivity());
        }
    }

    private class LoadVideo extends AsyncTask<String, String, String> {
        // This load's videos, handed to the fragment in onPostExecute, so a load running beside
        // it can't mix its videos into them.
        private ArrayList<HashMap<String, String>> videos;

        @Override
        protected String doInBackground(String... params) {
            // A fresh load starts a new list; an append starts from a copy of the current one.
            if (!load_more) {
                videos = new ArrayList<HashMap<String, String>>();
            } else {
                videos = new ArrayList<HashMap<String, String>>(arraylist);
            }
            HttpGetHandler sh = new HttpGetHandler();

            // Making a request to url and getting response
            JSONObject jsonObj = sh.makeServiceCall(params[0]);
            String jsonString = "";
            if (jsonObj != null) {
                jsonString = jsonObj.toString();
                if (!load_more) {
                    gt.setCookie("video", jsonString);
                }
            } else {
                // An append never falls back to the cache, because the cache holds only fresh-load
                // data and would add those entries again.
                if (!gt.getCookie("video").isEmpty() && !load_more) {
                    jsonString = gt.getCookie("video");
                }
            }

            if (!jsonString.isEmpty()) {
                try {
                    JSONObject allData = new JSONObject(jsonString);
                    JSONArray values = allData.getJSONArray("data");
                    for (int a = 0; a < values.length(); a++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject c = values.getJSONObject(a);
                        map.put("video_id", c.optString("video_id"));
                        map.put("description", c.optString("description"));
                        map.put("thumbnail", c.optString("thumbnail"));

                        videos.add(map);
                    }

                    // Returns the number of entries parsed in this load, not the list size. -1
                    // means no response and no usable cache, or a parse error; 0 means an empty
                    // "data" array.
                    return String.valueOf(values.length());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "-1";
        }

        @Override
        protected void onPostExecute(final String result) {

            if (gt.isFragmentUIActive(VideosFragment.this)) {
                // Only a positive count replaces the list, so a failed or empty load keeps the
                // previous entries and just hides the loader.
                dataAmount = Integer.parseInt(result);
                if (dataAmount > 0) {
                    arraylist = videos;
                    if (!load_more) {
                        // A fresh load gets a new adapter tied to this screen, so its pages go
                        // with it. An append only notifies the existing one.
                        adapter = new VideoAdapter(VideosFragment.this);
                        pager.setAdapter(adapter);
                        FrameLayout swipeUpInstructionImgHolder = view.findViewById(R.id.swipeUpInstructionImgHolder);
                        ImageView swipeUpInstructionImg = view.findViewById(R.id.swipeUpInstructionImg);
                        swipeUpInstructionImgHolder.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Any touch on the hint stores "first_open" as "false", so later
                                // loads skip it. Returning false leaves the event unconsumed, so
                                // the holder's own touch handling still runs.
                                gt.setCookie("first_open", "false");
                                swipeUpInstructionImgHolder.setVisibility(View.GONE);
                                return false;
                            }
                        });
                        // The hint shows when "first_open" holds anything but "false", including
                        // an unset cookie.
                        if (!gt.getCookie("first_open").equals("false")) {
                            swipeUpInstructionImgHolder.setVisibility(View.VISIBLE);
                            Animation swipeUp = AnimationUtils.loadAnimation(getContext(), R.anim.swipe_up);
                            swipeUpInstructionImg.startAnimation(swipeUp);
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                        load_more = false;
                    }
                }
                loader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pages are fragments owned by VideosFragment, so they follow its lifecycle. The pager creates
     * them on demand from the current arraylist.
     */
    public class VideoAdapter extends FragmentStateAdapter {


        public VideoAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            VideoContentFragment fragment = new VideoContentFragment();
            Bundle data = new Bundle();
            // These keys match the arguments VideoContentFragment reads in onCreateView.
            data.putString("video_id", arraylist.get(position).get("video_id"));
            data.putString("description", arraylist.get(position).get("description"));
            data.putString("thumbnail", arraylist.get(position).get("thumbnail"));
            fragment.setArguments(data);
            return fragment;
        }

        @Override
        public int getItemCount() {
            return arraylist.size();
        }
    }
}
