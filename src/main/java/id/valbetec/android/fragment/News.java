/*
 * Shows a swipeable reader over items passed in the arguments: "data" holds the items, and
 * "position" holds, as a string, the index of the item to open. Each page inflates news_detail and
 * passes the item's content_id to NewsDetail. The fragment loads an interstitial ad when it is
 * created and shows it, if one is set, when its view is destroyed. The static mActivity lets
 * closeFragment trigger back navigation from outside.
 */
package id.valbetec.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import id.valbetec.android.R;
import id.valbetec.android.content.NewsDetail;
import id.valbetec.android.utils.GlobalTask;

import java.util.ArrayList;
import java.util.HashMap;

public class News extends BaseFragment {

    private GlobalTask gt;
    private View view;
    private int current_position;
    private ViewPager pager;
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * Static so closeFragment can pop this screen without holding an instance. It is the activity
     * of the newest reader, and null once that reader is gone.
     */
    public static Activity mActivity;

    public News() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gt = new GlobalTask(getActivity(), mFragmentNavigation, getChildFragmentManager());
        mActivity = getActivity();
        GlobalTask.loadInterstitialAds(getContext(), gt.getCookie("interstitial_ads"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(view == null){
            view = inflater.inflate(R.layout.fragment_news, container, false);
            // Both arguments are required. A missing bundle, or a position that isn't a number,
            // throws here.
            current_position = Integer.parseInt(getArguments().getString("position"));
            arraylist = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("data");
            pager = view.findViewById(R.id.viewpager);
            CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(getContext(), arraylist);
            pager.setAdapter(mCustomPagerAdapter);
            final Runnable r = new Runnable() {
                public void run() {
                    pager.setCurrentItem(current_position);
                }
            };
            // run() is called directly, so the jump happens right away on this thread, just after
            // the adapter is set.
            r.run();
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Tracks the page in view, starting from the index passed in.
                    current_position = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Keeps one page on each side of the current one built, so each swipe creates at most
            // one new NewsDetail.
            pager.setOffscreenPageLimit(1);

            LinearLayout closeBtn = view.findViewById(R.id.closeBtn);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the reader through the activity's back handling, the same path
                    // closeFragment uses.
                    getActivity().onBackPressed();
                }
            });
        }
        return view;
    }

    public static void closeFragment() {
        if (mActivity != null) {
            mActivity.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The newest reader lets its activity go when it goes, so no closed screen keeps it.
        if (mActivity == getActivity()) {
            mActivity = null;
        }
    }

    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private ArrayList<HashMap<String, String>> mData;

        public CustomPagerAdapter(Context context, ArrayList<HashMap<String, String>> data) {
            mContext = context;
            mData = data;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View layout = inflater.inflate(R.layout.news_detail, collection, false);

            NewsDetail nc = new NewsDetail(layout,mFragmentNavigation,getChildFragmentManager(), getActivity(), News.this);
            // Reads the fragment's arraylist rather than mData. Both are the same list here,
            // because the adapter is built with arraylist.
            nc.run(layout, arraylist.get(position).get("content_id"));

            // Tags each page by position, for example "item0" for the first.
            layout.setTag("item"+position);
            collection.addView(layout);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(GlobalTask.mInterstitialAd != null){
            // The ad is shown as the reader's view goes away, using the interstitial that
            // GlobalTask holds statically.
            GlobalTask.mInterstitialAd.show(getActivity());
        }
    }
}
