package main;

import aloof.peddle.R;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Date;

/**
 * The application object named in the manifest. It gives the purge screen access to the app's
 * own files: everything in the data folder, and the report files on external storage.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Deletes everything in the app's data folder (database, preferences, files, cache) except
     * the native libraries, as "clear data" in the system settings would.
     */
    public void clearApplicationData() {
        File dataDirectory = new File(getApplicationInfo().dataDir);

        // Preferences live on in memory after their files are gone and would be written back on
        // the next save, so they are emptied first.
        String[] preferenceFiles = new File(dataDirectory, "shared_prefs").list();
        if (preferenceFiles != null) {
            for (String fileName : preferenceFiles) {
                if (fileName.endsWith(".xml")) {
                    String name = fileName.substring(0, fileName.length() - 4);
                    getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }

        String[] children = dataDirectory.list();
        if (children != null) {
            for (String child : children) {
                if (!child.equals("lib"))
                    deleteRecursively(new File(dataDirectory, child));
            }
        }
    }

    /**
     * Deletes the report files (PDF, TEMP and DAT under <external storage>/<app_title>/Reports)
     * last changed before the given date.
     */
    public void clearExternalApplicationData(Date date) {
        File reportsDirectory = new File(String.format("%s/%s/%s", Environment.getExternalStorageDirectory(),
                getResources().getString(R.string.app_title), "Reports"));

        deleteFilesBefore(reportsDirectory, date.getTime());
    }

    private void deleteFilesBefore(File directory, long time) {
        File[] files = directory.listFiles();
        if (files == null)
            return;

        for (File file : files) {
            if (file.isDirectory())
                deleteFilesBefore(file, time);
            else if (file.lastModified() < time)
                file.delete();
        }
    }

    private static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children)
                    deleteRecursively(new File(file, child));
            }
        }

        return file.delete();
    }
}
