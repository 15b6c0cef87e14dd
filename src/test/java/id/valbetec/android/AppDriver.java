package id.valbetec.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.startup.InitializationProvider;

import com.google.android.material.tabs.TabLayout;

import id.valbetec.android.stubs.NewsServers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would, against the servers' stand-in, and waits for its background
 * work.
 */
public final class AppDriver {

    private AppDriver() {
    }

    public static NewsServers servers() {
        try {
            return NewsServers.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        servers();
        Robolectric.setupContentProvider(InitializationProvider.class, "id.valbetec.android.androidx-startup");
        intent.setClassName("id.valbetec.android", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until no AsyncTask is running or queued and the looper is idle. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            sleep();
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The fragment shown in MainActivity's container. */
    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Selects a tab of the bottom bar, as a user would. */
    public static void select(MainActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.bottom_tab_layout)).getTabAt(tab).select();
        settle();
    }

    /** The last footer of a list: the progress, failure or empty footer. */
    public static View footer(ListView list) {
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    /** The message of the list's failure or empty footer. */
    public static String footerText(ListView list) {
        return ((TextView) footer(list).findViewById(R.id.content)).getText().toString();
    }

    /** The number of rows of a list, without its headers and footers. */
    public static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A value of a list's row (counted without headers). */
    @SuppressWarnings("unchecked")
    public static String row(ListView list, int row, String key) {
        return ((java.util.Map<String, String>) list.getAdapter().getItem(row + list.getHeaderViewsCount())).get(key);
    }

    /** Taps the row (counted without headers) of a list, as a user would. */
    public static void tapRow(ListView list, int row) {
        list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
        settle();
    }

    public static void tap(View view) {
        view.performClick();
        settle();
    }

    /** Scrolls the list to its last row and lets the next page load. */
    public static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
        settle();
    }

    /** Pulls the list's SwipeRefreshLayout down, as a user would, and lets it reload. */
    public static void pullToRefresh(View list) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
