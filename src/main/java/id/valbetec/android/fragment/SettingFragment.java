/*
 * Shows "Versi " followed by the build's version name. Two buttons push a new history screen or a
 * new videos screen onto the current tab through the host's navigation.
 */
package id.valbetec.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.valbetec.android.BuildConfig;
import id.valbetec.android.R;

/**
 * The settings tab: the app's version and the ways to the reading history and the videos.
 */
public class SettingFragment extends BaseFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept after the first build, so a reattach by the tab controller reuses the same view and
        // listeners.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_setting, container, false);
            ((TextView) view.findViewById(R.id.appVersionName)).setText("Versi " + BuildConfig.VERSION_NAME);
            view.findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    push(new HistoryFragment());
                }
            });
            view.findViewById(R.id.videosBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    push(new VideosFragment());
                }
            });
        }
        return view;
    }

    private void push(BaseFragment fragment) {
        // mFragmentNavigation is set only when the host activity implements FragmentNavigation.
        // Without it, a tap does nothing.
        if (mFragmentNavigation != null) {
            mFragmentNavigation.pushFragment(fragment);
        }
    }
}
