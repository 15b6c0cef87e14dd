/*
 * Keeps one list of fragments per tab, all shown in one container. switchTab detaches the old
 * tab's top and attaches the new tab's top, or creates it through RootFragmentListener.
 * pushFragment, popFragment and clearStack change the current tab's list. Each change is one
 * transaction, run at once, so the lists and the FragmentManager stay in step. onSaveInstanceState
 * writes each list as fragment tags, and the constructor finds them again with findFragmentByTag.
 * switchTab must run before the other calls, since they index the lists by currentTab.
 */
package id.valbetec.android.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One stack of fragments per tab in one container. Only the top fragment of the current tab is
 * attached; the others are detached and keep their state. The stacks are written to the activity's
 * saved state by their fragment tags and found again in the restored FragmentManager.
 */
public class FragNavController {

    private static final String KEY_TAB = "frag_nav_tab";
    /**
     * Followed by the tab index: tab 2's list is saved under "frag_nav_stack_2".
     */
    private static final String KEY_STACK = "frag_nav_stack_";

    public enum TransactionType {PUSH, POP}

    /**
     * Called after each change has run. onTabTransaction gets the tab's top; onFragmentTransaction
     * gets the new top after a push or pop.
     */
    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    /**
     * Supplies a tab's first fragment whenever that tab is shown with an empty list.
     */
    public interface RootFragmentListener {
        Fragment getRootFragment(int index);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final TransactionListener transactionListener;
    private final RootFragmentListener rootFragmentListener;
    /**
     * One list per tab, root first. The last entry is the fragment attached while that tab is
     * current.
     */
    private final ArrayList<ArrayList<Fragment>> stacks = new ArrayList<>();
    /**
     * -1 means no tab is shown yet.
     */
    private int currentTab = -1;

    private FragNavController(Builder builder) {
        fragmentManager = builder.fragmentManager;
        containerId = builder.containerId;
        transactionListener = builder.transactionListener;
        rootFragmentListener = builder.rootFragmentListener;
        for (int i = 0; i < builder.numberOfTabs; i++) {
            ArrayList<Fragment> stack = new ArrayList<>();
            ArrayList<String> tags = builder.savedInstanceState == null ? null
                    : builder.savedInstanceState.getStringArrayList(KEY_STACK + i);
            // A tag whose fragment is not in the restored FragmentManager is skipped, so a list
            // can come back shorter than it was saved.
            if (tags != null) {
                for (String tag : tags) {
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment != null) {
                        stack.add(fragment);
                    }
                }
            }
            stacks.add(stack);
        }
        // Without a saved state currentTab stays -1, so the first switchTab detaches nothing.
        if (builder.savedInstanceState != null) {
            currentTab = builder.savedInstanceState.getInt(KEY_TAB, -1);
        }
    }

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    public void switchTab(int index) {
        ArrayList<Fragment> stack = stacks.get(index);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Selecting the tab already shown detaches nothing; its top is only attached again.
        if (currentTab != index) {
            detachTop(ft);
        }
        currentTab = index;
        // An empty list means nothing was shown or restored for this tab, so its root is created,
        // stored and added under a new tag.
        if (stack.isEmpty()) {
            Fragment root = rootFragmentListener.getRootFragment(index);
            stack.add(root);
            ft.add(containerId, root, newTag(root));
        } else {
            // Otherwise the tab's top, which was detached with its state kept, is attached again.
            ft.attach(stack.get(stack.size() - 1));
        }
        commit(ft);
        if (transactionListener != null) {
            transactionListener.onTabTransaction(getCurrentFrag(), index);
        }
    }

    public void pushFragment(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        detachTop(ft);
        // The previous top is only detached, not removed, so popFragment can attach it again.
        stacks.get(currentTab).add(fragment);
        ft.add(containerId, fragment, newTag(fragment));
        commit(ft);
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
        }
    }

    public void popFragment() {
        ArrayList<Fragment> stack = stacks.get(currentTab);
        // The root is never popped. With zero or one fragment the call returns and no listener is
        // told.
        if (stack.size() < 2) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The top leaves both the list and the FragmentManager, then the one below is attached:
        // [A, B, C] becomes [A, B] with B shown.
        ft.remove(stack.remove(stack.size() - 1));
        ft.attach(stack.get(stack.size() - 1));
        commit(ft);
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(getCurrentFrag(), TransactionType.POP);
        }
    }

    /**
     * Removes every fragment above the current tab's root and shows the root.
     */
    public void clearStack() {
        ArrayList<Fragment> stack = stacks.get(currentTab);
        if (stack.size() < 2) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // All removals go into one transaction, so [A, B, C] becomes [A] with only A attached; no
        // listener is called.
        while (stack.size() > 1) {
            ft.remove(stack.remove(stack.size() - 1));
        }
        ft.attach(stack.get(0));
        commit(ft);
    }

    public boolean isRootFragment() {
        // True before any tab is shown and whenever the current tab holds at most its root.
        return currentTab < 0 || stacks.get(currentTab).size() <= 1;
    }

    private Fragment getCurrentFrag() {
        ArrayList<Fragment> stack = stacks.get(currentTab);
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_TAB, currentTab);
        for (int i = 0; i < stacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment fragment : stacks.get(i)) {
                // The tag is the one newTag gave when the fragment was added, which the
                // constructor looks up on restore.
                tags.add(fragment.getTag());
            }
            outState.putStringArrayList(KEY_STACK + i, tags);
        }
    }

    private void detachTop(FragmentTransaction ft) {
        // Nothing to detach before the first tab is shown or when the list is empty.
        if (currentTab >= 0 && !stacks.get(currentTab).isEmpty()) {
            ft.detach(getCurrentFrag());
        }
    }

    private static String newTag(Fragment fragment) {
        // The class name plus a random UUID keeps tags unique even for two fragments of one class,
        // so each saved tag finds exactly its fragment.
        return fragment.getClass().getName() + UUID.randomUUID();
    }

    private void commit(FragmentTransaction ft) {
        // commitAllowingStateLoss goes through even after the state was saved, where commit would
        // throw. executePendingTransactions runs the change at once, so the listener and the next
        // call see it done.
        ft.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public static class Builder {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private TransactionListener transactionListener;
        private RootFragmentListener rootFragmentListener;
        private int numberOfTabs;

        private Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        public Builder transactionListener(TransactionListener listener) {
            transactionListener = listener;
            return this;
        }

        /**
         * numberOfTabs sets how many lists the constructor makes, and so which tab indexes are
         * valid.
         */
        public Builder rootFragmentListener(RootFragmentListener listener, int numberOfTabs) {
            rootFragmentListener = listener;
            this.numberOfTabs = numberOfTabs;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }
}
