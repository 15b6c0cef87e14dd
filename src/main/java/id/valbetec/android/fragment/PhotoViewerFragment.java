/*
 * Shows a full-screen, swipeable photo viewer. Its arguments carry a list of maps, each with "url"
 * and "caption", and a start "position" string. A ViewPager shows one page per map, opening at
 * that position, and a label keeps a 1-based "current/total" count. The window's full-screen flag
 * is set in onCreateView and cleared in onDestroyView, so it lasts only as long as this view.
 */
package id.valbetec.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;

import id.valbetec.android.R;
import id.valbetec.android.utils.GlobalTask;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoViewerFragment extends BaseFragment {
    // Declare Variables
    private GlobalTask gt;

    private ViewPager pager;
    private ArrayList<HashMap<String, String>> arraylist;

    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gt = new GlobalTask(getContext(), mFragmentNavigation, getChildFragmentManager());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Set each time the view is created, which pairs with clearing it in onDestroyView.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        view = inflater.inflate(R.layout.fragment_photoviewer, container, false);
        // "position" must be a numeric string, or parseInt throws and the view is never built.
        final int current_position = Integer.parseInt(getArguments().getString("position"));
        arraylist = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("data");

        pager = view.findViewById(R.id.view_pager);

        CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(getContext(), arraylist);
        pager.setAdapter(mCustomPagerAdapter);

        // The Runnable is run directly on this thread, so the effect is the same as calling
        // setCurrentItem right after the adapter is set.
        new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(current_position);
            }
        }.run();

        final TextView image_number = view.findViewById(R.id.title);
        // The counter is 1-based: position 0 of 5 items shows "1/5".
        image_number.setText((current_position + 1) + "/" + arraylist.size());

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {

            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            public void onPageSelected(int position) {
                // Keeps the counter in step with each page the user swipes to.
                image_number.setText((position + 1) + "/" + arraylist.size());
            }
        });

        LinearLayout closeBtn = view.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Builds one page per map when the pager needs it and removes it when the pager drops it.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private ArrayList<HashMap<String, String>> mData;

        public CustomPagerAdapter(Context context, ArrayList<HashMap<String, String>> data) {
            mContext = context;
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check
            // matches a page to its key.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup collection, int position) {
            // Set the item using the layout and array list
            View layout = LayoutInflater.from(mContext).
                    inflate(R.layout.photoviewer_item, collection, false);

            ProgressBar loader = layout.findViewById(R.id.loader);
            TextView caption = layout.findViewById(R.id.image_caption);
            final PhotoView photoView = layout.findViewById(R.id.photoview);

            // The bitmap goes into a zoomable PhotoView. The spinner is hidden only when the image
            // is ready.
            Glide.with(mContext).asBitmap().load(mData.get(position).get("url"))
                    .into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource,
                                            Transition<? super Bitmap> transition) {
                    photoView.setImageBitmap(resource);
                    loader.setVisibility(View.GONE);
                }
            });
            // The caption is parsed as HTML, like the notification titles.
            caption.setText(Html.fromHtml(mData.get(position).get("caption")));

            // The page must be added to the container before it is returned, and destroyItem
            // removes the same view.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
