/*
 * Covers reading: the home tabs and their lists, the paging, filtering and retry of news lists,
 * the reader page and its links, sharing, tags, the author profile, category choice and search.
 * Each test launches MainActivity through AppDriver and steers the NewsServers object through its
 * offline flag and, in some tests, its article JSON. Results are read from views, toasts, dialogs,
 * started intents and the request log. The helpers find views by tag: listviewN for page N of the
 * home pager and itemN for page N of the reader. online runs after each test so that no test is
 * left offline.
 */
package id.valbetec.android;

import static id.valbetec.android.AppDriver.footer;
import static id.valbetec.android.AppDriver.footerText;
import static id.valbetec.android.AppDriver.rows;
import static id.valbetec.android.AppDriver.scrollToEnd;
import static id.valbetec.android.AppDriver.settle;
import static id.valbetec.android.AppDriver.shown;
import static id.valbetec.android.AppDriver.tap;
import static id.valbetec.android.AppDriver.tapRow;
import static id.valbetec.android.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

import id.valbetec.android.fragment.BrowserFragment;
import id.valbetec.android.fragment.HomeFragment;
import id.valbetec.android.fragment.News;
import id.valbetec.android.fragment.PhotoViewerFragment;
import id.valbetec.android.fragment.ProfileFragment;
import id.valbetec.android.fragment.SearchPostFragment;
import id.valbetec.android.fragment.TagsFragment;
import id.valbetec.android.stubs.NewsServers;
import id.valbetec.android.utils.GlobalTask;
import id.valbetec.android.utils.HttpGetHandler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 11: home, news lists, reader, links, share, tags, profile, categories, search. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /**
     * Tests flip offline here and edit articles fetched by byId, and each edit is restored in a
     * finally block so later tests see the original data.
     */
    private final NewsServers servers = AppDriver.servers();

    @After
    public void online() {
        servers.offline = false;
    }

    private static ListView homeList(MainActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The home pager tags each page with listview plus its index, so page 0 is the first
        // category tab.
        return pager.findViewWithTag("listview" + page).findViewById(R.id.listview);
    }

    private static List<String> tabNames(View view) {
        TabLayout tabs = view.findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        return names;
    }

    private static String rowTitle(ListView list, int row) {
        return AppDriver.row(list, row, "content_title");
    }

    /** Opens the home list's first article and returns the reader's page. */
    private static View openFirstArticle(MainActivity activity) {
        tapRow(homeList(activity, 0), 0);
        News news = (News) shown(activity);
        return news.getView().findViewWithTag("item0");
    }

    private static String rowTime(ListView list, int row) {
        // Adapter positions count the header views, so row 0 maps to position
        // getHeaderViewsCount(); a fresh row view is built on each call rather than read from the
        // screen.
        View item = list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
        return ((TextView) item.findViewById(R.id.time)).getText().toString();
    }

    private String user(MainActivity activity) {
        return new GlobalTask(activity, null, null).getCookie("unique_id");
    }

    @Test
    public void homeShowsTheUsersCategoriesAndReloadsWithoutDoublingTabs() {
        MainActivity activity = AppDriver.launch().get();
        View home = shown(activity).getView();
        assertEquals(List.of("Nasional", "Ekonomi", "Olahraga"), tabNames(home));
        assertEquals("Banjir rendam permukiman di Bekasi", rowTitle(homeList(activity, 0), 0));
        assertEquals("Rupiah menguat terhadap dolar", rowTitle(homeList(activity, 1), 0));
        // A click and then a tap reload the home menus twice; the tab names must still be the same
        // three, with none repeated.
        home.findViewById(R.id.homeBtn).performClick();
        tap(home.findViewById(R.id.homeBtn));
        assertEquals(List.of("Nasional", "Ekonomi", "Olahraga"), tabNames(home));
    }

    @Test
    public void homeMenusFallBackToTheCacheAndToastWhenThereIsNone() {
        // Offline from launch, nothing is cached yet, so the home screen shows no tabs and a
        // no-connection toast.
        servers.offline = true;
        MainActivity activity = AppDriver.launch().get();
        View home = shown(activity).getView();
        assertEquals("Anda tidak terhubung ke internet.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, tabNames(home).size());

        // One online reload fills the cache; the next reload offline must rebuild the three tabs
        // from it and show no toast, which the toast reset makes countable.
        servers.offline = false;
        tap(home.findViewById(R.id.homeBtn));
        servers.offline = true;
        ShadowToast.reset();
        tap(home.findViewById(R.id.homeBtn));
        assertEquals(List.of("Nasional", "Ekonomi", "Olahraga"), tabNames(home));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void newsListPagesByTwentyWithAdRowsAndRefreshesWithOneHeader() {
        MainActivity activity = AppDriver.launch().get();
        ListView list = homeList(activity, 0);
        // Twenty articles with an ad at every third position from row 3 give six ads (rows 3 to
        // 18) and 26 rows, counted here as the adapter items minus a header and a footer.
        assertEquals(26, list.getAdapter().getCount() - 2);
        for (int row : new int[]{3, 6, 9, 12, 15, 18}) {
            assertEquals("ads", AppDriver.row(list, row, "ctype"));
        }
        // Tapping an ad row must leave the home screen in place.
        tapRow(list, 3);
        assertTrue(shown(activity) instanceof HomeFragment);
        // Two scrolls request start=20 and then start=40; the list ends with 31 rows past the
        // header and with no footer left.
        scrollToEnd(list);
        scrollToEnd(list);
        assertTrue(servers.requests.contains("portal.example/api/tag/category/latest?topic=nasional&start=20&limit=20"));
        assertTrue(servers.requests.contains("portal.example/api/tag/category/latest?topic=nasional&start=40&limit=20"));
        assertEquals(31, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals(0, list.getFooterViewsCount());

        // Refresh reloads only the first page: back to 26 rows and still a single header.
        AppDriver.pullToRefresh(list);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(26, rows(list));
    }

    @Test
    public void newsListKeepsOnlyOfficialArticlesWithAnImage() {
        MainActivity activity = AppDriver.launch().get();
        ListView list = homeList(activity, 1);
        // The second tab's data must yield nine rows, and none of them may begin with any of the
        // three listed titles.
        int count = rows(list);
        assertEquals(9, count);
        for (int i = 0; i < count; i++) {
            assertFalse(rowTitle(list, i).startsWith("Ekspor batu bara"));
            assertFalse(rowTitle(list, i).startsWith("IHSG"));
            assertFalse(rowTitle(list, i).startsWith("Harga BBM"));
        }
    }

    @Test
    public void newsListFailureFooterRetries() {
        MainActivity activity = AppDriver.launch().get();
        servers.offline = true;
        // A TagsFragment needs the uid, name and ctype arguments; pushing it while offline makes
        // its first load fail and show the retry footer, and that same footer view is tapped once
        // online.
        TagsFragment tags = new TagsFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("uid", "liga");
        args.putString("name", "Liga");
        args.putString("ctype", "tag");
        tags.setArguments(args);
        activity.pushFragment(tags);
        settle();
        ListView list = tags.getView().findViewById(R.id.listview);
        View footer = footer(list);
        assertEquals("Telah terjadi kesalahan, klik untuk coba lagi.", footerText(list));

        servers.offline = false;
        tap(footer);
        assertEquals("Timnas menang 2-0 atas Vietnam", rowTitle(list, 0));

    }

    @Test
    public void readerShowsTheArticlePostsTheReadAndCloses() {
        MainActivity activity = AppDriver.launch().get();
        View page = openFirstArticle(activity);
        List<String> shownTexts = texts(page);
        assertEquals("Banjir rendam permukiman di Bekasi", ((TextView) page.findViewById(R.id.titletv)).getText().toString());
        String time = ((TextView) page.findViewById(R.id.time)).getText().toString();
        // The time line must start with the bullet and the published prefix and end with " yang
        // lalu"; the author name, both tags and the source domain must also appear among the
        // page's texts.
        assertTrue(time, time.startsWith("\u2022 Dipublikasikan ") && time.endsWith(" yang lalu"));
        assertTrue(((TextView) page.findViewById(R.id.desc)).getText().toString().contains("Berita lengkap ada di sumbernya."));
        assertTrue(shownTexts.contains("Warta Indonesia"));
        assertTrue(shownTexts.contains("Banjir"));
        assertTrue(shownTexts.contains("Cuaca"));
        assertTrue(shownTexts.contains("Sumber: sumber.example"));
        // The read is posted in the background, so the test polls this user's history until
        // content 1001 is listed instead of checking only once.
        String history = GlobalTask.getDomain() + "get_request.php?history=&unique_id=" + user(activity) + "&last_id=";
        AppDriver.waitFor("the read in the history",
                () -> new HttpGetHandler().makeServiceCall(history).toString().contains("\"content_id\":\"1001\""));

        // The close button sits outside the page view, hence the lookup from the root view.
        tap(page.getRootView().findViewById(R.id.closeBtn));
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void aNoonArticleShowsItsAgeInTheListsAndTheReader() throws Exception {
        long hour = 3600000L;
        long now = System.currentTimeMillis();
        // In the noon hour (UTC), and a whole number of hours and a half ago.
        long noon = now / (24 * hour) * (24 * hour) + 12 * hour + (now + hour / 2) % hour;
        // If the result is later than half an hour ago, including any time in the future, it moves
        // back one day. Example: at 15:10 UTC the sum is 12:40, 2 h 30 min ago, age "2 jam"; at
        // 12:50 it is 12:20, exactly 30 min ago, so it is kept, age "30 menit"; at 09:00 it is
        // 12:30 today, so it becomes 12:30 the day before, 20 h 30 min ago.
        if (noon > now - hour / 2) {
            noon -= 24 * hour;
        }
        // Whole hours are counted down, so the extra half hour keeps the expected value away from
        // an hour boundary while the test runs; under one hour the expected text is "30 menit".
        String age = (now - noon) / hour > 0 ? (now - noon) / hour + " jam" : "30 menit";
        // Milliseconds are dropped, and the UTC Z suffix is written as +00:00 to form the
        // content_date string.
        String date = Instant.ofEpochSecond(noon / 1000).toString().replace("Z", "+00:00");
        JSONObject article = servers.byId("1001");
        JSONObject notified = servers.byId("1040");
        // Article 1001 and the notified article 1040 get the same date; the old dates are put back
        // in finally so that later tests see the original data.
        String[] was = {article.getString("content_date"), notified.getString("content_date")};
        article.put("content_date", date);
        notified.put("content_date", date);
        try {
            MainActivity activity = AppDriver.launch().get();
            // The same age must appear in the notification list, the home list, the reader (with
            // its prefix and suffix), the author's list and the history list.
            tap(shown(activity).getView().findViewById(R.id.notifBtn));
            assertEquals("\u2022" + age, rowTime(shown(activity).getView().findViewById(R.id.listview), 0));
            activity.onBackPressed();
            settle();
            assertEquals("\u2022" + age, rowTime(homeList(activity, 0), 0));
            View page = openFirstArticle(activity);
            assertEquals("\u2022 Dipublikasikan " + age + " yang lalu", ((TextView) page.findViewById(R.id.time)).getText().toString());
            tap(page.findViewById(R.id.profileHolder));
            assertEquals("\u2022" + age, rowTime(shown(activity).getView().findViewById(R.id.listview), 0));
            AppDriver.select(activity, 2);
            tap(shown(activity).getView().findViewById(R.id.historyBtn));
            assertEquals("\u2022" + age, rowTime(shown(activity).getView().findViewById(R.id.listview), 0));
        } finally {
            article.put("content_date", was[0]);
            notified.put("content_date", was[1]);
        }
    }

    @Test
    public void anArticleWithoutADateShowsWithoutAnAge() throws Exception {
        JSONObject article = servers.byId("1001");
        String was = article.getString("content_date");
        // An empty content_date must leave the time text empty in both the list and the reader,
        // while the article still opens.
        article.put("content_date", "");
        try {
            MainActivity activity = AppDriver.launch().get();
            assertEquals("", rowTime(homeList(activity, 0), 0));
            View page = openFirstArticle(activity);
            assertEquals("Banjir rendam permukiman di Bekasi", ((TextView) page.findViewById(R.id.titletv)).getText().toString());
            assertEquals("", ((TextView) page.findViewById(R.id.time)).getText().toString());
        } finally {
            article.put("content_date", was);
        }
    }

    @Test
    public void readerFailurePageRetries() {
        // Content id 9999 is not in the data, so a launch straight to it shows the reader's
        // failure view.
        MainActivity unknown = AppDriver.launch(new Intent().putExtra("content_id", "9999")).get();
        View unknownPage = shown(unknown).getView().findViewWithTag("item0");
        assertEquals(View.VISIBLE, unknownPage.findViewById(R.id.load_failed).getVisibility());

        MainActivity activity = AppDriver.launch().get();
        servers.offline = true;
        View page = openFirstArticle(activity);
        View failed = page.findViewById(R.id.load_failed);
        // While offline, the reader shows load_failed and hides contenHolder; tapping load_failed
        // once online swaps the two and fills in the title.
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.contenHolder).getVisibility());

        servers.offline = false;
        tap(failed);
        assertEquals(View.VISIBLE, page.findViewById(R.id.contenHolder).getVisibility());
        assertEquals("Banjir rendam permukiman di Bekasi", ((TextView) page.findViewById(R.id.titletv)).getText().toString());
    }

    @Test
    public void articleLinksOpenThePhotoViewerAndTheBrowser() {
        MainActivity activity = AppDriver.launch().get();
        View page = openFirstArticle(activity);
        TextView body = page.findViewById(R.id.desc);
        // The body's clickable spans are used in order: the first opens the photo viewer, which
        // shows 1/1, and the second opens the browser on the article's source URL, as
        // originalUrlBtn also does.
        ClickableSpan[] links = ((Spanned) body.getText()).getSpans(0, body.getText().length(), ClickableSpan.class);
        links[0].onClick(body);
        settle();
        assertTrue(shown(activity) instanceof PhotoViewerFragment);
        assertEquals("1/1", ((TextView) shown(activity).getView().findViewById(R.id.title)).getText().toString());

        activity.onBackPressed();
        settle();
        links[1].onClick(body);
        settle();
        assertEquals("https://sumber.example/berita/1001", shown(activity).getArguments().getString("url"));

        activity.onBackPressed();
        settle();
        tap(page.findViewById(R.id.originalUrlBtn));
        assertTrue(shown(activity) instanceof BrowserFragment);
        assertEquals("https://sumber.example/berita/1001", shown(activity).getArguments().getString("url"));
    }

    @Test
    public void shareSendsToTheAppOrToastsWhenItIsMissing() {
        MainActivity activity = AppDriver.launch().get();
        View page = openFirstArticle(activity);
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent, so the first share button, whose app is not installed, must end in a toast.
        // A component is registered for ACTION_SEND with text/plain so that the second button
        // resolves and its intent is recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(whatsapp, filter);

        tap(page.findViewById(R.id.fb));
        assertEquals("Facebook tidak tersedia", ShadowToast.getTextOfLatestToast());
        tap(page.findViewById(R.id.wa));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // The shared text starts with the title, a blank line, the source URL and another blank
        // line.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Banjir rendam permukiman di Bekasi\n\nhttps://sumber.example/berita/1001\n\n"));
        // Checking is turned off for the general share button, which must start an ACTION_CHOOSER
        // intent.
        shadowOf(activity.getApplication()).checkActivities(false);
        tap(page.findViewById(R.id.more_share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tagsAndTheAuthorOpenTheirLists() {
        MainActivity activity = AppDriver.launch().get();
        View page = openFirstArticle(activity);
        ViewGroup tags = page.findViewById(R.id.tags_place);
        // Taps only the tag view whose texts include Cuaca.
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (texts(tags.getChildAt(i)).contains("Cuaca")) {
                tap(tags.getChildAt(i));
            }
        }
        assertTrue(shown(activity) instanceof TagsFragment);
        View tagPage = shown(activity).getView();
        assertEquals("Cuaca", ((TextView) tagPage.findViewById(R.id.title)).getText().toString());
        // The tag list is fetched with the lowercased topic, start 0 and limit 20.
        assertTrue(servers.requests.contains("portal.example/api/tag/tag/latest?topic=cuaca&start=0&limit=20"));
        assertEquals("Banjir rendam permukiman di Bekasi", rowTitle(tagPage.findViewById(R.id.listview), 0));

        activity.onBackPressed();
        settle();
        tap(page.findViewById(R.id.profileHolder));
        assertTrue(shown(activity) instanceof ProfileFragment);
        View profile = shown(activity).getView();
        ListView list = profile.findViewById(R.id.listview);
        // The author header shows a count of 24 articles; scrolling to the end must request the
        // next 20 from start=20 with content_type=1.
        assertTrue(texts(list).contains("24 Artikel"));
        assertEquals("Banjir rendam permukiman di Bekasi", rowTitle(list, 0));
        scrollToEnd(list);
        assertTrue(servers.requests.contains("content.example/api/content-detail/v2/users/latest?username=warta_id&start=20&limit=20&content_type=1"));
        // Tapping row 1 opens the reader at the page tagged item1, whose title must match that
        // row.
        tapRow(list, 1);
        View second = shown(activity).getView().findViewWithTag("item1");
        assertEquals(rowTitle(list, 1), ((TextView) second.findViewById(R.id.titletv)).getText().toString());
    }

    @Test
    public void authorWithNoListedArticleShowsTheProfileHeader() {
        // Article 1031's author header reports two articles while the list has no rows, so the
        // header must show on its own.
        MainActivity activity = AppDriver.launch(new Intent().putExtra("content_id", "1031")).get();
        tap(shown(activity).getView().findViewWithTag("item0").findViewById(R.id.profileHolder));
        ListView list = shown(activity).getView().findViewById(R.id.listview);
        assertTrue(texts(list).contains("Penulis Bebas"));
        assertTrue(texts(list).contains("2 Artikel"));
        assertEquals(0, rows(list));
    }

    @Test
    public void choosingCategoriesSavesThemAndReopensTheApp() {
        MainActivity activity = AppDriver.launch().get();
        tap(shown(activity).getView().findViewById(R.id.chooseCategoryBtn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ChipGroup chips = dialog.findViewById(R.id.chipCategoryGroup);
        // There are three chips, with the third checked; unchecking it and saving starts
        // MainActivity again with FLAG_ACTIVITY_CLEAR_TASK, and the relaunch shows only the two
        // kept categories.
        assertEquals(3, chips.getChildCount());
        assertTrue(((Chip) chips.getChildAt(2)).isChecked());
        ((Chip) chips.getChildAt(2)).setChecked(false);
        tap(dialog.findViewById(R.id.saveCategoryBtn));
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNotNull(reopen);

        MainActivity reopened = AppDriver.launch().get();
        assertEquals(List.of("Nasional", "Ekonomi"), tabNames(shown(reopened).getView()));
        tap(shown(reopened).getView().findViewById(R.id.chooseCategoryBtn));
        dialog = ShadowDialog.getLatestDialog();
        chips = dialog.findViewById(R.id.chipCategoryGroup);
        assertFalse(((Chip) chips.getChildAt(2)).isChecked());
        ((Chip) chips.getChildAt(0)).setChecked(false);
        ((Chip) chips.getChildAt(1)).setChecked(false);
        tap(dialog.findViewById(R.id.saveCategoryBtn));
        assertEquals("Pilih minimal satu kategori", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        tap(dialog.findViewById(R.id.cancelBtn));
        assertFalse(dialog.isShowing());
    }

    /**
     * Types the keyword and fires the search action on the field as the keyboard would, then
     * settles before returning the result list.
     */
    private static ListView search(View screen, String keyword) {
        EditText input = screen.findViewById(R.id.searchInput);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        return screen.findViewById(R.id.listview);
    }

    @Test
    public void searchListsTheMatchingArticlesOrSaysThereAreNone() {
        MainActivity activity = AppDriver.launch().get();
        tap(shown(activity).getView().findViewById(R.id.searchBtn));
        assertTrue(shown(activity) instanceof SearchPostFragment);
        View screen = shown(activity).getView();
        ListView list = search(screen, "Harga");
        int count = rows(list);
        // Every row found for Harga must contain "harga" ignoring case; a phrase with no match
        // leaves the list showing the no-news footer text.
        assertTrue(count >= 3);
        for (int i = 0; i < count; i++) {
            assertTrue(rowTitle(list, i).toLowerCase().contains("harga"));
        }
        list = search(screen, "tidak ada judul seperti ini");
        assertEquals("Belum ada berita.", footerText(list));
    }
}
