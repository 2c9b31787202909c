/*
 * Checks for a newer app release and, when one qualifies, shows a dialog offering to open its
 * link. checkForUpdate creates a fresh instance, which downloads a properties file into the app's
 * files directory and reads the version code, date, name and URL from it. Releases that are not
 * newer than the built-in code, are too recent, or were already announced within a week are
 * dropped. Otherwise the announcement is recorded in shared preferences and the dialog is
 * scheduled on the main thread. Any failure while reading or parsing is logged and ends the check
 * quietly.
 */
package com.valsano.perfectplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lotus.live.R;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

public class UpdateChecker {

    private boolean forced = false;
    private String newVersionName = null;
    private String newVersionUrl = null;
    private static final String LOG_TAG = "f";
    /** Where the version info file is fetched from. */
    static String versionInfoUrl = "https://updates.example/files/ppaLastVer.info";

    public static void checkForUpdate() {
        UpdateChecker updateChecker = new UpdateChecker();
        updateChecker.loadLatestVersion();
    }

    private void loadLatestVersion() {
        newVersionName = null;
        newVersionUrl = null;

        // If the download reports failure the check ends here. On success the file is opened by
        // name with openFileInput, which resolves against this same files directory.
        if (!LogoFileUtils.downloadFile(MainActivity.appContext.getFilesDir().getAbsolutePath() + File.separator + "ppaLastVer.info", versionInfoUrl, 4000, 4000, 0)) // read version name/url info
            return;

        Properties last = new Properties();

        try {
            FileInputStream in = MainActivity.appContext.openFileInput("ppaLastVer.info");
            try {
                last.load(in);
            } finally {
                in.close();
            }
            // A missing or non-numeric VersionCode throws NumberFormatException, and a missing or
            // malformed VersionDate makes parse throw; both end in the generic catch below. Codes
            // of 59200 or less are ignored.
            int newVersionCode = Integer.parseInt(last.getProperty("VersionCode"));
            if (newVersionCode <= 59200) return;
            final long currentTime = System.currentTimeMillis();
            final SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            final long d = dtFormat.parse(last.getProperty("VersionDate")).getTime();
            // The window is 1000*60*60*24*3 = 259,200,000 ms, which fits in int, as does the
            // 604,800,000 ms week below.
            if (((currentTime - d) < (1000 * 60 * 60 * 24 * 3))) return; // do not offer versions released less than 3 days ago

            final int lastNotifiedVersionCode = MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0);
            final long lastNotifiedVersionTime = MainActivity.prefs.getLong("pref_key_new_version_last_notified", 0);
            if ((newVersionCode == lastNotifiedVersionCode) && (currentTime - lastNotifiedVersionTime < (1000 * 60 * 60 * 24 * 7))) return; // do not notify if we already notified the user about this release within the last week

            newVersionName = last.getProperty("VersionName", "");
            newVersionUrl = last.getProperty("VersionURL");

            // The release is recorded as announced before the dialog appears, so a failure while
            // showing it still silences this version code for a week.
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putInt("pref_key_new_version_code_notified", newVersionCode);
            editor.putLong("pref_key_new_version_last_notified", currentTime);
            editor.apply();

            showUpdateDialog();
        } catch (IOException e) {
            Log.w(LOG_TAG, "File 'ppaLastVer.info not found'", e);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception", e);
        }
    }

    private void showUpdateDialog() {
        // Dialogs must be built and shown on the UI thread, so the work is posted to the main
        // looper to run 30 seconds later. It uses whatever MainActivity.instance refers to at that
        // moment.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(MainActivity.instance);
                builder.setTitle(MainActivity.appContext.getString(R.string.text_update));
                builder.setMessage(MainActivity.appContext.getString(R.string.text_update_to_newer_version) + "\nPerfect Player " + newVersionName);

                builder.setPositiveButton(MainActivity.appContext.getString(R.string.text_update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (newVersionUrl != null && newVersionUrl.startsWith("https://")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newVersionUrl));
                            MainActivity.instance.startActivity(intent);
                        }
                        if (forced) {
                            MainActivity.instance.finish();
                        } else dialog.cancel();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (forced) MainActivity.instance.finish();
                        else dialog.cancel();
                    }
                });
                if (forced) {
                    // disable Back button action
                    builder.setCancelable(false);
                }
                builder.create().show();
            }
        }, 30 * 1000);
    }

}
