/*
 * Appends time-stamped lines to a log file in the app's external files directory, or in the
 * internal files directory when the external one is unavailable. `init` must run first because it
 * sets the shared file; until then `append` drops every message without writing anything. Each
 * `append` call opens the file in append mode, writes one line of the form "HH:mm:ss.SSS message"
 * and closes the file again.
 */
package velrario.game;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class OceanPayFileLog {
    private static final String TAG = "OceanPay";
    /**
     * Shared target file; it stays null until `init` succeeds, and `append` checks it before
     * writing.
     */
    private static File sFile;

    private OceanPayFileLog() {
    }

    public static void init(Context context) {
        try {
            File root = context.getExternalFilesDir(null);
            if (root == null) {
                root = context.getFilesDir();
            }
            sFile = new File(root, "OceanPay.log");
            // The first line written records the resolved path, so the log itself shows where it
            // lives.
            append("STEP=fileLog_init path=" + sFile.getAbsolutePath());
        } catch (Throwable e) {
            Log.e(TAG, "fileLog init error=" + e);
        }
    }

    /**
     * Synchronized on the class so that lines from concurrent callers, such as the order-query
     * thread, do not interleave.
     */
    public static synchronized void append(String msg) {
        FileWriter writer = null;
        try {
            if (sFile == null) {
                return;
            }
            // Records only the time of day, in US locale, so lines from different days carry no
            // date.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
            String time = sdf.format(new Date());
            writer = new FileWriter(sFile, true);
            writer.write(time);
            writer.write(" ");
            // A null message is written as the literal text "null".
            writer.write(msg == null ? "null" : msg);
            writer.write("\n");
            writer.flush();
        } catch (Throwable e) {
            // Write failures go to logcat instead of being thrown, so logging never breaks the
            // caller.
            Log.e(TAG, "fileLog append error=" + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
