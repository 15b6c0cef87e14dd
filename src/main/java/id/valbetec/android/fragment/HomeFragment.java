/*
 * Builds the home screen: the first time its view is made, it fetches the menu list from the
 * server, adds one tab per menu entry, and backs each tab with a pager page that loads that
 * entry's link into a list through NewsContent. LoadMenus parses the reply into two lists and
 * hands them to the fields arraylist and category_list in onPostExecute. The category dialog reads
 * category_list, and SaveCategory posts the checked names back. The home button clears the pager
 * and reruns LoadMenus, and the static notifAmount view lets hideNotifDot work without an
 * instance.
 */
package id.valbetec.android.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

import id.valbetec.android.R;
import id.valbetec.android.content.NewsContent;
import id.valbetec.android.utils.GlobalTask;
import id.valbetec.android.utils.HttpGetHandler;
import id.valbetec.android.utils.HttpPostHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    private GlobalTask gt;
    private View view;
    private ArrayList<HashMap<String, String>> arraylist, category_list;
    private String menus_url;
    private TabLayout tabs;
    private ViewPager pager;
    private View topShadow;
    private ProgressBar loader;
    private LinearLayout menusHolder;
    private RelativeLayout chooseCategoryBtn;
    /**
     * Static so hideNotifDot can reach it. It holds the badge view of the most recently built home
     * screen and stays null until onCreateView runs.
     */
    public static View notifAmount;

    public HomeFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // gt is made here, before onCreateView, which needs it for the unique_id cookie and for
        // the menus_url.
        gt = new GlobalTask(getContext(), mFragmentNavigation, getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept and reused. When the view is asked for again, the same view
        // comes back and no new menu request is made.
        if(view == null){
            view = inflater.inflate(R.layout.fragment_home, container, false);
            arraylist = new ArrayList<>();
            category_list = new ArrayList<>();
            topShadow = view.findViewById(R.id.topShadow);
            loader = view.findViewById(R.id.loader);
            menusHolder = view.findViewById(R.id.menusHolder);
            chooseCategoryBtn = view.findViewById(R.id.chooseCategoryBtn);
            tabs = view.findViewById(R.id.tabs);
            pager = view.findViewById(R.id.viewpager);
            // Built once and reused by the home button, so a reload sends the unique_id that was
            // read here.
            menus_url = GlobalTask.getDomain()+"get_request.php?main_menus=&unique_id="+gt.getCookie("unique_id");
            // Runs on the thread pool so the request is not queued behind other AsyncTasks on the
            // default serial executor.
            new LoadMenus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, menus_url);
            LinearLayout homeBtn = view.findViewById(R.id.homeBtn);
            homeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the pager and tabs before reloading, so the old menus go while the
                    // new ones load.
                    pager.setCurrentItem(0);
                    pager.setAdapter(null);
                    tabs.removeAllTabs();
                    new LoadMenus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, menus_url);
                }
            });
            RelativeLayout searchBtn = view.findViewById(R.id.searchBtn);
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchPostFragment nextFrag = new SearchPostFragment();
                    if(mFragmentNavigation != null) {
                        mFragmentNavigation.pushFragment(nextFrag);
                    }
                }
            });
            chooseCategoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseCategory();
                }
            });
            FrameLayout notifBtn = view.findViewById(R.id.notifBtn);
            notifAmount = view.findViewById(R.id.notifAmount);
            notifBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationFragment nextFrag = new NotificationFragment();
                    if(mFragmentNavigation != null) {
                        mFragmentNavigation.pushFragment(nextFrag);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Opens a dialog with one chip per entry in category_list, pre-checked where is_checked is
     * "yes". Before a LoadMenus has finished, the list is empty, so the dialog has no chips and
     * Save can only show the toast.
     */
    private void chooseCategory() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.choose_category_layout);


        final ChipGroup chipCategoryGroup = dialog.findViewById(R.id.chipCategoryGroup);

        for (int i=0; i < category_list.size(); i++){
            // Inflated with no parent. The chip group supplies the layout params when addView
            // runs.
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.chip_category_item, null, false);
            chip.setText(category_list.get(i).get("name"));
            // optString gives "" for a missing key, so equals never meets null here.
            if(category_list.get(i).get("is_checked").equals("yes")){
                chip.setChecked(true);
            }
            chipCategoryGroup.addView(chip);
        }

        dialog.show();

        //save
        TextView saveCategoryBtn = dialog.findViewById(R.id.saveCategoryBtn);
        saveCategoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> selectedCategories = new ArrayList<>();

                // The names sent are read back from the chip labels, so they are exactly the
                // category names shown.
                for (int i = 0; i < chipCategoryGroup.getChildCount(); i++) {
                    Chip chip = (Chip) chipCategoryGroup.getChildAt(i);

                    if (chip.isChecked()) {
                        selectedCategories.add(chip.getText().toString());
                    }
                }

                // With nothing checked, the dialog stays open and a toast asks for at least one
                // category.
                if(selectedCategories.size() > 0) {
                    dialog.dismiss();
                    JSONArray out = new JSONArray(selectedCategories);
                    // Checked names go out as a form-encoded JSON array. For example, chips "A"
                    // and "B" give save_category=%5B%22A%22%2C%22B%22%5D&unique_id=... .
                    new SaveCategory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "save_category=" + Uri.encode(out.toString()) + "&unique_id=" + gt.getCookie("unique_id"));
                }else {
                    Toast.makeText(getContext(), "Pilih minimal satu kategori", Toast.LENGTH_SHORT).show();
                }
            }
        });


        //cancel
        TextView cancelBtn = dialog.findViewById(R.id.cancelBtn);

        cancelBtn.setOnClickListener((new View.OnClickListener(){

            @Override
            public void onClick(View v){
                dialog.dismiss();
            }
        }));
    }

    /**
     * Posts the chosen categories. On "success" the app is reopened through gt.reopenApp("main").
     * Any other status, and an unparsable reply, shows a toast. An empty reply only closes the
     * progress dialog.
     */
    private class SaveCategory extends AsyncTask<String, String, String > {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog opened here is closed in onPostExecute through the static
            // GlobalTask.progressDialog.
            gt.showProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpPostHandler hh = new HttpPostHandler();
            String url = GlobalTask.getDomain()+"post_request.php";
            // params[0] is the already-encoded form body built in the Save handler, posted as is.
            String jsonStr = hh.sendPOSTRequest(params[0],
                    url);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String result) {
            GlobalTask.progressDialog.dismiss();
            if(!result.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A reply without a status key gives "", which falls to the failure toast.
                    String status = json.optString("status");
                    //if success
                    if(status.equals("success")) {
                        gt.reopenApp("main");
                    }else{
                        Toast.makeText(getContext(), "Gagal menyimpan kategori.", Toast.LENGTH_SHORT).show();
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Gagal menyimpan kategori.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Loads the menus and categories. Each reply from the server is cached under the cookie
     * "main_menus", and the cached copy is used when the server gives nothing. The result is the
     * number of "data" entries as a string, or "0" when there is no reply, no cache, or JSON that
     * can't be parsed. For example, three data entries give "3" and three tabs, while a reply with
     * an empty data array gives "0".
     */
    private class LoadMenus extends AsyncTask<String, String, String> {

        // This load's lists, handed to the fragment in onPostExecute, so a load running beside it
        // can't mix its entries into them.
        private ArrayList<HashMap<String, String>> menus, categories;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show loader
            loader.setVisibility(View.VISIBLE);
            topShadow.setVisibility(View.INVISIBLE);
            menusHolder.setVisibility(View.GONE);

        }

        @Override
        protected String doInBackground(String... arg0) {

            String response="";
            // Fresh lists are made instead of clearing the old ones. An adapter set by an
            // earlier load keeps its own list untouched while this runs.
            categories = new ArrayList<>();
            menus = new ArrayList<>();
            HttpGetHandler sh = new HttpGetHandler();
            // Making a request to url and getting response
            JSONObject jsonObj = sh.makeServiceCall(arg0[0]);

            if (jsonObj != null) {
                response = String.valueOf(jsonObj);
                // Only a reply that arrived is cached, so the cookie always holds the latest
                // received menus.
                gt.setCookie("main_menus",response);
            }else{
                // fall back to the cached menus when offline
                if (!gt.getCookie("main_menus").isEmpty()) {
                    response = gt.getCookie("main_menus");
                }
            }

            if(!response.isEmpty()) {
                try {
                    HashMap<String, String> map;
                    // Getting JSON Array node
                    JSONObject json = new JSONObject(response);
                    // getJSONArray throws if either key is missing, which sends the load to the
                    // "0" branch. Entries added before an error inside the loops stay in the
                    // lists.
                    JSONArray arraydata = json.getJSONArray("data");
                    JSONArray all_categories = json.getJSONArray("all_categories");

                    for (int i = 0; i < arraydata.length(); i++) {
                        map = new HashMap<>();
                        JSONObject obj = arraydata.getJSONObject(i);

                        map.put("name", obj.optString("name"));
                        map.put("link", obj.optString("link"));

                        // Set the JSON Objects into the array
                        menus.add(map);
                    }

                    for (int i = 0; i < all_categories.length(); i++) {
                        map = new HashMap<>();
                        JSONObject obj = all_categories.getJSONObject(i);

                        map.put("name", obj.optString("name"));
                        map.put("link", obj.optString("link"));
                        map.put("is_checked", obj.optString("is_checked"));

                        // Set the JSON Objects into the array
                        categories.add(map);
                    }
                    // The string count becomes the result that onPostExecute tests against "0".
                    response = String.valueOf(arraydata.length());
                }catch (JSONException e) {
                    e.printStackTrace();
                    response = "0";
                }
            }else{
                response = "0";
            }
            return response;
        }


        @Override
        protected void onPostExecute(String result) {
            // The lists are handed over even when the view checks below fail, so chooseCategory
            // sees the newest categories.
            arraylist = menus;
            category_list = categories;
            // Views are touched only when gt.isFragmentUIActive allows it for this fragment.
            if(gt.isFragmentUIActive(HomeFragment.this)) {
                loader.setVisibility(View.GONE);
                // "0" covers an offline failure, a parse error and an empty data array alike, and
                // each shows the same toast.
                if (!result.equals("0")) {
                    menusHolder.setVisibility(View.VISIBLE);
                    topShadow.setVisibility(View.VISIBLE);
                    // A load that finished just before this one may have added its tabs already.
                    tabs.removeAllTabs();
                    for (int i = 0; i < arraylist.size(); i++) {
                        tabs.addTab(tabs.newTab().setText(arraylist.get(i).get("name")));
                    }
                    for (int i = 0; i < tabs.getTabCount(); i++) {
                        // The first child of the TabLayout holds one view per tab, in tab order.
                        // Each tab view gets margins in pixels: 10 left and right, 20 top and
                        // bottom.
                        View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
                        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                        p.setMargins(10, 20, 10, 20);
                        tab.requestLayout();
                    }

                    // The adapter gets the same list the tabs were built from, so page i matches
                    // tab i.
                    CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(getContext(), arraylist);
                    pager.setAdapter(mCustomPagerAdapter);
                    // Links the two controls both ways: swiping moves the selected tab, and
                    // tapping a tab moves the pager. The links of an earlier load go first.
                    pager.clearOnPageChangeListeners();
                    tabs.clearOnTabSelectedListeners();
                    pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
                    tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            pager.setCurrentItem(tab.getPosition());
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });
                }else{
                    // The toast tells the user they are not connected to the internet.
                    Toast.makeText(getContext(), "Anda tidak terhubung ke internet.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Does nothing before a home view has been built, because notifAmount is still null then.
     */
    public static void hideNotifDot(){
        if(notifAmount != null) {
            if(notifAmount.getVisibility() == View.VISIBLE){
                notifAmount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One page per menu entry. Each page inflates news_content and gives NewsContent the entry's
     * name and link, which fill the page's list and drive its swipe refresh.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private ArrayList<HashMap<String, String>> links;


        public CustomPagerAdapter(Context context, ArrayList<HashMap<String, String>> links) {
            mContext = context;
            this.links = links;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated with no parent, then attached by collection.addView below.
            View layout = inflater.inflate(R.layout.news_content, null);
           
            ListView listview = layout.findViewById(R.id.listview);
            SwipeRefreshLayout refresh = layout.findViewById(R.id.refresh);

            NewsContent nc = new NewsContent(getContext(),mFragmentNavigation,HomeFragment.this, links.get(position).get("name"));
            nc.run(links.get(position).get("link"), listview, refresh);

            // Tags the page by position, for example "listview2" for the third tab.
            layout.setTag("listview"+position);
            collection.addView(layout);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The object returned by instantiateItem is the page view itself, so it can be removed
            // directly.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Counts the list passed in, which is the arraylist this load produced.
            return links.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is its own view, so a plain identity check is enough.
            return view == object;
        }

    }
}
