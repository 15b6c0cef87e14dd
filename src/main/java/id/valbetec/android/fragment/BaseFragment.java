package id.valbetec.android.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of every screen. The host activity hands itself in as the navigation, so a screen can push
 * the next one onto the current tab's stack.
 */
public class BaseFragment extends Fragment {

    public FragmentNavigation mFragmentNavigation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigation) {
            mFragmentNavigation = (FragmentNavigation) context;
        }
    }

    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }
}
