package id.valbetec.android.utils;

import java.util.Date;

/**
 * How long ago a time was, in Indonesian, without "yang lalu": "5 menit", "3 jam", "2 hari".
 */
public class TimeAgo {

    private static final long[] UNITS = {365L * 86400, 30L * 86400, 7L * 86400, 86400, 3600, 60, 1};
    private static final String[] NAMES = {"tahun", "bulan", "minggu", "hari", "jam", "menit", "detik"};

    public String timeAgo(Date date) {
        long seconds = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
        for (int i = 0; i < UNITS.length; i++) {
            if (seconds >= UNITS[i]) {
                return (seconds / UNITS[i]) + " " + NAMES[i];
            }
        }
        return "0 detik";
    }
}
