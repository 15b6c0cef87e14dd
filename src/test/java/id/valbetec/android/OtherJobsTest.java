/*
 * Covers the update check at start and the notification, trending, settings, history, video,
 * browser and app-open-ad flows. Each test launches MainActivity through AppDriver and reads
 * views, Robolectric shadows and the request log of the NewsServers object. Tests change
 * servers.offline and the latest_version entry to steer responses, and reset puts both back after
 * every test. readerTitle reads the title on the reader page tagged item0, which is how several
 * tests confirm that a tap opened the right article.
 */
package id.valbetec.android;

import static id.valbetec.android.AppDriver.footer;
import static id.valbetec.android.AppDriver.footerText;
import static id.valbetec.android.AppDriver.pullToRefresh;
import static id.valbetec.android.AppDriver.row;
import static id.valbetec.android.AppDriver.rows;
import static id.valbetec.android.AppDriver.scrollToEnd;
import static id.valbetec.android.AppDriver.settle;
import static id.valbetec.android.AppDriver.select;
import static id.valbetec.android.AppDriver.shown;
import static id.valbetec.android.AppDriver.tap;
import static id.valbetec.android.AppDriver.tapRow;
import static id.valbetec.android.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import id.valbetec.android.fragment.BrowserFragment;
import id.valbetec.android.fragment.HistoryFragment;
import id.valbetec.android.fragment.HomeFragment;
import id.valbetec.android.fragment.News;
import id.valbetec.android.fragment.NotificationFragment;
import id.valbetec.android.fragment.SettingFragment;
import id.valbetec.android.fragment.VideoContentFragment;
import id.valbetec.android.fragment.VideosFragment;
import id.valbetec.android.stubs.NewsServers;
import id.valbetec.android.utils.GlobalTask;
import id.valbetec.android.utils.HttpPostHandler;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 (update check) and 12 to 19. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

    /**
     * Every test steers the app's responses through this object: offline makes loads fail, data
     * holds values such as latest_version, and requests is searched for the URLs the app asked
     * for.
     */
    private final NewsServers servers = AppDriver.servers();

    /**
     * Runs after each test so that a failure partway through cannot leave the next test offline or
     * with 2.6 as the latest version.
     */
    @After
    public void reset() throws Exception {
        servers.offline = false;
        servers.data.put("latest_version", "2.7");
    }

    private static GlobalTask cookies(Context context) {
        return new GlobalTask(context, null, null);
    }

    private static String readerTitle(MainActivity activity) {
        // Works only while a News screen is shown; on any other screen findViewWithTag returns
        // null and the lookup throws.
        View page = shown(activity).getView().findViewWithTag("item0");
        return ((TextView) page.findViewById(R.id.titletv)).getText().toString();
    }

    @Test
    public void updateDialogOpensTheStoreAndStoresTheAdCookies() {
        MainActivity activity = AppDriver.launch().get();
        // The app shows version 2.6 (see the settings test) and the data says 2.7, so launch shows
        // the update dialog; continuing closes it, starts the store intent and stores the native
        // ad and trending link cookies.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Pembaruan Aplikasi"));
        tap(dialog.findViewById(R.id.continueDialogBtn));
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=id.valbetec.android", store.getDataString());
        assertEquals("native-1", cookies(activity).getCookie("native_ads"));
        assertEquals("https://portal.example/api/trending", cookies(activity).getCookie("trending_link"));

        // A second launch shows the dialog again; cancelling closes it without starting any
        // activity.
        activity = AppDriver.launch().get();
        dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.cancelDialogBtn));
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noUpdateDialogForTheLatestVersion() throws Exception {
        // With latest_version equal to the app's 2.6 no dialog may appear; resetting ShadowDialog
        // first means a dialog left from an earlier launch cannot satisfy getLatestDialog. The
        // interstitial cookie is still stored without the dialog.
        servers.data.put("latest_version", "2.6");
        ShadowDialog.reset();
        MainActivity activity = AppDriver.launch().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("interstitial-1", cookies(activity).getCookie("interstitial_ads"));
    }

    @Test
    public void notificationsListPageOpenAndRefresh() {
        MainActivity activity = AppDriver.launch().get();
        // The badge is made visible by hand so the test can see that opening the notification list
        // hides it.
        HomeFragment.notifAmount.setVisibility(View.VISIBLE);
        tap(shown(activity).getView().findViewById(R.id.notifBtn));
        assertTrue(shown(activity) instanceof NotificationFragment);
        assertEquals(View.GONE, HomeFragment.notifAmount.getVisibility());
        ListView list = shown(activity).getView().findViewById(R.id.listview);
        assertEquals("3", row(list, 0, "notif_id"));
        assertEquals(3, rows(list));
        // The first page has three rows with notif_id 3 on top; scrolling to the end must request
        // the next page for this user with last_id=1.
        scrollToEnd(list);
        assertTrue(servers.requests.stream().anyMatch(r -> r.endsWith("notification=&unique_id="
                + cookies(activity).getCookie("unique_id") + "&last_id=1")));
        // A pull to refresh reloads the same three rows and must not add a second header view.
        pullToRefresh(list);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(3, rows(list));

        tapRow(list, 0);
        assertTrue(shown(activity) instanceof News);
        assertEquals("Atlet bulu tangkis juara di Hong Kong", readerTitle(activity));
    }

    @Test
    public void notificationsFailedLoadOffersARetry() {
        MainActivity activity = AppDriver.launch().get();
        // Going offline only after launch makes the notification load alone fail, so its footer
        // shows the retry text; tapping that footer once online loads the three rows.
        servers.offline = true;
        tap(shown(activity).getView().findViewById(R.id.notifBtn));
        ListView list = shown(activity).getView().findViewById(R.id.listview);
        assertEquals("Telah terjadi kesalahan, klik untuk coba lagi.", footerText(list));
        servers.offline = false;
        tap(footer(list));
        assertEquals(3, rows(list));
    }

    @Test
    public void backgroundCheckPostsTheNewNotificationOnceAndItsTapOpensTheArticle() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The boot broadcast must schedule exactly one repeating alarm with an interval of
        // 1,200,000 ms, which is 20 minutes.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        settle();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(1200000L, scheduled.get(0).getIntervalMs());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first alarm posts a notification; waiting for it before firing again makes the
        // second send the repeat case, after which the count must still be one.
        scheduled.get(0).operation.send();
        AppDriver.waitFor("the notification", () -> shadowOf(manager).size() == 1);
        scheduled.get(0).operation.send();
        settle();
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Atlet bulu tangkis juara di Hong Kong", shadowOf(notification).getContentTitle().toString());
        assertEquals(View.VISIBLE, HomeFragment.notifAmount.getVisibility());

        // The saved content intent is replayed in two ways: as a new intent to the running
        // activity and as the start intent of a fresh launch; both must open the reader on the
        // same article.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        controller.newIntent(tapped);
        settle();
        assertEquals("Atlet bulu tangkis juara di Hong Kong", readerTitle(activity));
        MainActivity started = AppDriver.launch(tapped).get();
        assertEquals("Atlet bulu tangkis juara di Hong Kong", readerTitle(started));
    }

    @Test
    public void trendingTabShowsHashtagTabsAndReloadsOnce() {
        MainActivity activity = AppDriver.launch().get();
        select(activity, 1);
        View trending = shown(activity).getView();
        TabLayout tabs = trending.findViewById(R.id.tabs);
        assertEquals("#HARGA BERAS", tabs.getTabAt(0).getText().toString());
        int count = tabs.getTabCount();
        ListView first = ((ViewPager) trending.findViewById(R.id.viewpager)).findViewWithTag("listview0").findViewById(R.id.listview);
        assertTrue(servers.requests.contains("portal.example/api/tag/tag/latest?topic=harga-beras&start=0&limit=20"));
        assertTrue(rows(first) > 0);
        // performClick and then tap reload the trending tab twice in a row; the tab count must
        // equal the first load's, so a reload does not add tabs to those already there.
        trending.findViewById(R.id.homeBtn).performClick();
        tap(trending.findViewById(R.id.homeBtn));
        assertEquals(count, tabs.getTabCount());
    }

    @Test
    public void trendingTabToastsWhenThereAreNoTopics() {
        MainActivity activity = AppDriver.launch().get();
        // The app goes offline before the tab is first opened, so the topic load fails and a toast
        // is the only feedback.
        servers.offline = true;
        ShadowToast.reset();
        select(activity, 1);
        assertEquals("Anda tidak terhubung ke internet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowTheVersionAndOpenHistoryAndVideos() {
        MainActivity activity = AppDriver.launch().get();
        select(activity, 2);
        assertTrue(shown(activity) instanceof SettingFragment);
        assertTrue(texts(shown(activity).getView()).contains("Versi 2.6"));
        tap(shown(activity).getView().findViewById(R.id.historyBtn));
        assertTrue(shown(activity) instanceof HistoryFragment);
        // Back returns to settings; settle lets the pop finish before the videos button is looked
        // up.
        activity.onBackPressed();
        settle();
        tap(shown(activity).getView().findViewById(R.id.videosBtn));
        assertTrue(shown(activity) instanceof VideosFragment);
    }

    @Test
    public void historyListsReadsNewestFirstPagesByHidAndOpensThem() {
        MainActivity activity = AppDriver.launch().get();
        String user = cookies(activity).getCookie("unique_id");
        // Posts 22 reads for this user straight to the server, content ids 1001 to 1022, which is
        // more than the first history page of 20 holds.
        for (int id = 1001; id <= 1022; id++) {
            new HttpPostHandler().sendPOSTRequest("read_news=&unique_id=" + user + "&content_id=" + id,
                    GlobalTask.getDomain() + "post_request.php");
        }
        select(activity, 2);
        tap(shown(activity).getView().findViewById(R.id.historyBtn));
        ListView list = shown(activity).getView().findViewById(R.id.listview);
        assertEquals(20, rows(list));
        // Newest first puts 1022 on row 0; the next page is requested with the hid of row 19, the
        // last row of the first page, and adds the remaining two rows for 22 in all. Refresh goes
        // back to one page of 20 with a single header.
        assertEquals("1022", row(list, 0, "content_id"));
        scrollToEnd(list);
        assertTrue(servers.requests.stream().anyMatch(r -> r.endsWith("&last_id=" + row(list, 19, "hid"))));
        assertEquals(22, rows(list));
        pullToRefresh(list);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(20, rows(list));

        tapRow(list, 1);
        assertEquals(row(list, 1, "content_title"), readerTitle(activity));
    }

    @Test
    public void historyIsEmptyForANewUserAndRetriesAfterAFailure() {
        MainActivity activity = AppDriver.launch().get();
        select(activity, 2);
        // The app is offline only from the history tap onward, so the list shows the error footer;
        // after a retry online, a user with no reads gets the empty-history text.
        servers.offline = true;
        tap(shown(activity).getView().findViewById(R.id.historyBtn));
        ListView list = shown(activity).getView().findViewById(R.id.listview);
        assertEquals("Telah terjadi kesalahan, klik untuk coba lagi.", footerText(list));
        servers.offline = false;
        tap(footer(list));
        assertEquals("Masih kosong. Ayo mulai baca berita sekarang!", footerText(list));
    }

    @Test
    public void videosShowOnePageEachWithADescriptionAndASwipeHintOnce() {
        MainActivity activity = AppDriver.launch().get();
        select(activity, 2);
        tap(shown(activity).getView().findViewById(R.id.videosBtn));
        View videos = shown(activity).getView();
        ViewPager2 pager = videos.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getItemCount());
        View hint = videos.findViewById(R.id.swipeUpInstructionImgHolder);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // A single touch-down on the swipe hint hides it; the last lines check that it stays
        // hidden when the videos screen is opened again.
        hint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, hint.getVisibility());

        // The description starts at one line, a tap on its holder expands it to Integer.MAX_VALUE
        // lines, and a second tap collapses it back to one.
        TextView description = pager.findViewById(R.id.description);
        assertTrue(description.getText().toString().startsWith("Kucing melompat"));
        assertEquals(1, description.getMaxLines());
        tap(pager.findViewById(R.id.descriptionHolder));
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());
        tap(pager.findViewById(R.id.descriptionHolder));
        assertEquals(1, description.getMaxLines());

        // Counts the requests containing vidio_lucu before two refreshes (a click, then a tap);
        // exactly two more must follow, and the pager must still hold three items, not six.
        long loads = servers.requests.stream().filter(r -> r.contains("vidio_lucu")).count();
        videos.findViewById(R.id.refreshBtn).performClick();
        tap(videos.findViewById(R.id.refreshBtn));
        assertEquals(loads + 2, servers.requests.stream().filter(r -> r.contains("vidio_lucu")).count());
        assertEquals(3, pager.getAdapter().getItemCount());

        activity.onBackPressed();
        settle();
        // After back, no VideoContentFragment may remain in the fragment manager.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof VideoContentFragment));
        tap(shown(activity).getView().findViewById(R.id.videosBtn));
        assertEquals(View.GONE, shown(activity).getView().findViewById(R.id.swipeUpInstructionImgHolder).getVisibility());
    }

    @Test
    public void browserLoadsTheUrlAndCloses() {
        MainActivity activity = AppDriver.launch().get();
        BrowserFragment browser = new BrowserFragment();
        // The browser takes its address from the url argument; the WebView shadow reports which
        // URL was loaded.
        android.os.Bundle args = new android.os.Bundle();
        args.putString("url", "https://sumber.example/berita/1001");
        browser.setArguments(args);
        activity.pushFragment(browser);
        settle();
        WebView web = browser.getView().findViewById(R.id.webview);
        assertEquals("https://sumber.example/berita/1001", shadowOf(web).getLastLoadedUrl());
        tap(browser.getView().findViewById(R.id.closeBtn));
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void comingToTheForegroundAsksForAnAppOpenAd() {
        AppDriver.launch();
        // The app-open request is checked through log lines under the Ads and App tags, including
        // the outcome when no ad is available.
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.equals("App open request for app-open-ads: no ad available")));
        assertTrue(ShadowLog.getLogsForTag("App").stream().anyMatch(l -> l.msg.equals("No app-open ad: No ad available")));
    }
}
