/*
 * Hosts a bottom-tab screen whose tabs each keep their own fragment stack in a FragNavController,
 * and pushes a News fragment for an article passed in intent extras. Selecting a tab runs
 * fragmentHistory.push, then switchTab, then updateTabSelection. The back key walks the same path
 * in reverse: it pops inside the current tab, then returns to earlier tabs, then falls back to tab
 * 0, and only then exits. The tab layout, shadow, TABS and controller are static so that other
 * code can call switchTab, updateTabSelection and toggleBottomMenu. Those calls work only after
 * fragmentStuffMenu has set these fields. A background task checks for app updates, stores the ad
 * and trending values it receives as cookies, and may show an update dialog.
 */
package id.valbetec.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import id.valbetec.android.fragment.BaseFragment;
import id.valbetec.android.fragment.HomeFragment;
import id.valbetec.android.fragment.News;
import id.valbetec.android.fragment.SettingFragment;
import id.valbetec.android.fragment.TrendingFragment;
import id.valbetec.android.utils.FragNavController;
import id.valbetec.android.utils.FragmentHistory;
import id.valbetec.android.utils.GlobalTask;
import id.valbetec.android.utils.HttpGetHandler;
import id.valbetec.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements BaseFragment.FragmentNavigation, FragNavController.TransactionListener, FragNavController.RootFragmentListener {
    /**
     * These static views are set in fragmentStuffMenu, and the static helpers use them without
     * null checks.
     */
    static TabLayout bottomTabLayout;
    static View bottomTabLayoutShadow;
    public static FragNavController mNavController;
    public static FragmentHistory fragmentHistory = null;
    FrameLayout contentFrame = null;
    private GlobalTask gt = null;
    /**
     * Its length sets both the number of tabs built and the number of root fragments. getTabView
     * and getRootFragment each handle only three positions, so tab_name can hold at most three
     * names.
     */
    static String[] TABS;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // gt is created first because the unique_id check and the update task's onPostExecute both
        // use it.
        this.gt = new GlobalTask(getBaseContext(), null, getSupportFragmentManager());
        setContentView(R.layout.home_activity);
        // The id is written only when none is stored yet, so it stays the same across launches.
        // Its value is "user" followed by the current time in milliseconds.
        if (this.gt.getCookie("unique_id").isEmpty()) {
            this.gt.setCookie("unique_id", "user" + System.currentTimeMillis());
        }
        fragmentStuffMenu(savedInstanceState);
        GlobalTask.startNotif(getBaseContext());
        // THREAD_POOL_EXECUTOR lets the check run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        new CheckAppUpdates().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void fragmentStuffMenu(Bundle savedInstanceState) {
        this.contentFrame = findViewById(R.id.content_frame);
        // TABS must be loaded before initTab and the builder, because both read TABS.length.
        TABS = getResources().getStringArray(R.array.tab_name);
        bottomTabLayoutShadow = findViewById(R.id.bottomTabLayoutShadow);
        bottomTabLayout = findViewById(R.id.bottom_tab_layout);
        initTab();
        // The history starts empty on every creation and is not restored from the saved state.
        fragmentHistory = new FragmentHistory();
        mNavController = FragNavController.newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.content_frame).transactionListener(this).rootFragmentListener(this, TABS.length).build();
        // The first tab is shown without a push, so the history holds only tabs the user picked.
        switchTab(0);
        updateTabSelection(0);
        bottomTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab is pushed before switching so that onBackPressed can return to it later.
                fragmentHistory.push(tab.getPosition());
                switchTab(tab.getPosition());
                updateTabSelection(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab first resets that tab's stack to its root, then runs the
                // normal selection path. The same position is pushed again, so the history can
                // hold repeats.
                mNavController.clearStack();
                fragmentHistory.push(tab.getPosition());
                switchTab(tab.getPosition());
                updateTabSelection(tab.getPosition());
            }
        });
        // Extras on the launch intent can open an article straight away. A recreated activity
        // already has that article in the stack it restores.
        if (savedInstanceState == null) {
            openIntent(getIntent());
        }
    }

    private void initTab() {
        if (bottomTabLayout == null) {
            return;
        }
        for (int i = 0; i < TABS.length; i++) {
            // Tab i is the one just added only because the layout starts with no tabs.
            bottomTabLayout.addTab(bottomTabLayout.newTab());
            TabLayout.Tab tab = bottomTabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(getTabView(i));
            }
        }
    }

    /**
     * This works only after fragmentStuffMenu has built mNavController.
     */
    public static void switchTab(int position) {
        mNavController.switchTab(position);
    }

    private View getTabView(int position) {
        // Titles and icons are indexed by tab position. The same drawable is passed as both
        // arguments to setDrawableSelector.
        String[] tabTitle = {"Berita", "#Trending", "Pengaturan"};
        View view = LayoutInflater.from(this).inflate(R.layout.tab_item_bottom, null);
        ImageView icon = view.findViewById(R.id.tab_icon);
        int[] icons = {R.drawable.news_icon, R.drawable.tagar, R.drawable.more_menu};
        icon.setImageDrawable(Utils.setDrawableSelector(this, icons[position], icons[position]));
        TextView mText = view.findViewById(R.id.tab_title);
        mText.setText(tabTitle[position]);
        return view;
    }

    public static void updateTabSelection(int currentTab) {
        // The chosen tab gets black text and the selected state, and every other tab gets grey.
        // Each tab needs the custom view that initTab sets.
        for (int i = 0; i < TABS.length; i++) {
            if (i == currentTab) {
                bottomTabLayout.getTabAt(currentTab).getCustomView().setSelected(true);
                ((TextView) bottomTabLayout.getTabAt(currentTab).getCustomView().findViewById(R.id.tab_title)).setTextColor(Color.parseColor("#000000"));
            } else {
                bottomTabLayout.getTabAt(i).getCustomView().setSelected(false);
                ((TextView) bottomTabLayout.getTabAt(i).getCustomView().findViewById(R.id.tab_title)).setTextColor(Color.parseColor("#999999"));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNavController != null) {
            // The controller writes its stacks into outState, and the builder reads them back from
            // savedInstanceState on recreation.
            mNavController.onSaveInstanceState(outState);
        }
    }

    @Override
    public void pushFragment(Fragment fragment) {
        if (mNavController != null) {
            mNavController.pushFragment(fragment);
        }
    }

    @Override
    public Fragment getRootFragment(int index) {
        // The controller asks for one root per index below TABS.length. Any index outside 0 to 2
        // throws.
        switch (index) {
            case 0:
                return new HomeFragment();
            case 1:
                return new TrendingFragment();
            case 2:
                return new SettingFragment();
            default:
                throw new IllegalStateException("index not found");
        }
    }

    public static void toggleBottomMenu(int visibility) {
        bottomTabLayoutShadow.setVisibility(visibility);
        bottomTabLayout.setVisibility(visibility);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity can also open an article, just like the
        // launch intent.
        openIntent(intent);
    }

    private void openIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        // Only intents with neither an action nor a type are treated as article links. A launcher
        // intent carries ACTION_MAIN, so it is skipped.
        if (action == null && type == null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                openNews(extras);
            }
        }
    }

    /**
     * Builds a one-item list in the shape News reads from its "data" argument, with "position" "0"
     * pointing at that item. A missing extra is stored as a null value.
     */
    private void openNews(Bundle extras) {
        Bundle bundle = new Bundle();
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> dataItem = new HashMap<>();
        dataItem.put("content_id", extras.getString("content_id"));
        dataItem.put("category_name", extras.getString("category_name"));
        dataItem.put("category_id", extras.getString("category_id"));
        dataItem.put("content_title", extras.getString("content_title"));
        dataItem.put("content_date", extras.getString("content_date"));
        dataItem.put("content_image", extras.getString("content_image"));
        list.add(0, dataItem);
        // The cast holds because ArrayList and HashMap are both Serializable.
        bundle.putSerializable("data", (Serializable) list);
        bundle.putString("position", "0");
        News news = new News();
        news.setArguments(bundle);
        if (mNavController != null) {
            mNavController.pushFragment(news);
        }
    }

    @Override
    public void onTabTransaction(Fragment fragment, int index) {
    }

    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
    }

    @Override
    public void onBackPressed() {
        if (mNavController != null) {
            // If the current tab has pushed fragments, back pops one and stays on that tab.
            if (!mNavController.isRootFragment()) {
                mNavController.popFragment();
                return;
            } else if (fragmentHistory.isEmpty()) {
                super.onBackPressed();
                return;
            } else if (fragmentHistory.getStackSize() > 1) {
                // With more than one entry, back switches to the position that popPrevious
                // returns.
                int position = fragmentHistory.popPrevious();
                switchTab(position);
                updateTabSelection(position);
                return;
            } else {
                // With exactly one entry, back goes to tab 0 and clears the history, so the next
                // back at a root closes the activity.
                switchTab(0);
                updateTabSelection(0);
                fragmentHistory.emptyStack();
                return;
            }
        }
        // Without a controller, back uses the default behaviour.
        super.onBackPressed();
    }

    /**
     * The background step returns the server reply as a JSON string, or "" on failure.
     * onPostExecute then reads that reply on the main thread.
     */
    private class CheckAppUpdates extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            String jsonStr = "";
            try {
                HttpGetHandler sh = new HttpGetHandler();
                // The installed versionName is sent as the check_updates query value.
                String versionName = MainActivity.this.getBaseContext().getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionName;
                JSONObject jsonObj = sh.makeServiceCall(GlobalTask.getDomain() + "get_request.php?check_updates=" + versionName);
                // A null reply leaves jsonStr as "", which onPostExecute treats as no answer.
                if (jsonObj != null) {
                    jsonStr = jsonObj.toString();
                }
                return jsonStr;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (s.isEmpty()) {
                return;
            }
            try {
                // Only this constructor can throw here. A body that is not valid JSON skips every
                // cookie write below.
                JSONObject jsonObj = new JSONObject(s);
                String status = jsonObj.optString("status");
                // optString returns "" for an absent key, so a reply without that key overwrites
                // the stored value with "".
                gt.setCookie("banner_ads", jsonObj.optString("banner_ads"));
                gt.setCookie("small_native_ads", jsonObj.optString("small_native_ads"));
                gt.setCookie("native_ads", jsonObj.optString("native_ads"));
                gt.setCookie("native_ads2", jsonObj.optString("native_ads2"));
                gt.setCookie("interstitial_ads", jsonObj.optString("interstitial_ads"));
                gt.setCookie("trending_link", jsonObj.optString("trending_link"));
                // The dialog appears only when status equals "updates_available" exactly. The
                // cookies are stored either way.
                if (status.equals("updates_available")) {
                    final Dialog dialog = new Dialog(MainActivity.this);
                    dialog.setCancelable(true);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // A transparent window background lets the dialog layout's own shape show.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_update_available);
                    TextView textDialogTitle = dialog.findViewById(R.id.textDialogTitle);
                    TextView textDialog = dialog.findViewById(R.id.textDialog);
                    textDialogTitle.setText("Pembaruan Aplikasi");
                    textDialog.setText("Versi terbaru telah tersedia, silahkan lakukan pembaruan sekarang.");
                    dialog.show();
                    Button dialogContinue = dialog.findViewById(R.id.continueDialogBtn);
                    dialogContinue.setText("Perbarui");
                    dialogContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The app tries the market: scheme first. If no activity handles it,
                            // the catch opens the web store page for the same package.
                            Uri uri = Uri.parse("market://details?id=" + MainActivity.this.getBaseContext().getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            // These flags keep the store page out of this activity's back stack
                            // and open it as a separate task.
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            try {
                                MainActivity.this.startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivity.this.getBaseContext().getPackageName())));
                            }
                        }
                    });
                    Button dialogClose = dialog.findViewById(R.id.cancelDialogBtn);
                    dialogClose.setText("Nanti");
                    dialogClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // "Nanti" only closes the dialog, so the check runs again on the next
                            // onCreate.
                            dialog.dismiss();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
