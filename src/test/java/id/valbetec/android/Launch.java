package id.valbetec.android;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app under Robolectric, its host here, against the servers'
 * stand-in, and prints the texts of the first screen.
 */
public class Launch {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() {
            MainActivity activity = AppDriver.launch().get();
            System.out.println(String.join("\n", AppDriver.texts(activity.getWindow().getDecorView())));
        }
    }
}
