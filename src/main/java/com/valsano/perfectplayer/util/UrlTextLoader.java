/*
 * Fetches text from a URL on a background thread, optionally transforms it, and sets it on a
 * ScrollingText when done. A static map keyed by the target item holds that item's current task.
 * Starting a new load for the same item cancels the earlier task, and cancel stops the task and
 * forgets it.
 */
package com.valsano.perfectplayer.util;

import android.os.AsyncTask;
import android.util.Log;

import com.valsano.perfectplayer.drawing.ScrollingText;
import com.valsano.perfectplayer.plugins.HttpFetcher;

import java.util.HashMap;

public class UrlTextLoader {

    private static final String TAG = "h";

    public static interface TextTransformer {
        public String transform(String input);
    }

    private static class LoadTask extends AsyncTask<Void, Void, String> {

        private String url = null;
        private ScrollingText item = null;
        private TextTransformer transformer = null;

        public LoadTask(String url, ScrollingText item, TextTransformer transformer) {
            this.url = url;
            this.item = item;
            this.transformer = transformer;
        }

        @Override
        protected String doInBackground(Void... params) {
            // A null URL yields null, so the item's text is set to null once the task completes.
            if (url == null)
                return null;

            String input = null;
            try {
                input = HttpFetcher.fetchText(url, "UTF-8");
                // The transformer also runs on the background thread, and any exception from the
                // fetch or the transform is logged and turns the result into null.
                return transformer != null ? transformer.transform(input) : input;
            } catch (Exception e) {
                Log.e(TAG, "Error reading from URL: " + url, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String text) {

            // A cancelled result is discarded as null rather than shown.
            if (isCancelled()) {
                text = null;
            }

            item.setText(text);
            // Removing the finished entry stops the map from holding the item after its load
            // completes.
            tasks.remove(item);
        }

    }

    /**
     * Holds at most one task per item, because put in load replaces the older entry.
     */
    private static HashMap<ScrollingText, LoadTask> tasks = new HashMap<ScrollingText, LoadTask>();

    public static void cancel(ScrollingText item) {
        if (tasks.containsKey(item)) {
            AsyncTask<Void, Void, ?> task = tasks.get(item);
            task.cancel(true);
            tasks.remove(item);
        }
    }

    public static void load(String url, ScrollingText item, TextTransformer transformer) {
        // A null item returns without starting anything.
        if (item == null)
            return;

        // The running task for the same item is cancelled before it is replaced, so AsyncTask does
        // not deliver its stale text to onPostExecute.
        if (tasks.containsKey(item)) {
            AsyncTask<Void, Void, ?> task = tasks.get(item);
            task.cancel(true);
        }

        LoadTask task = new LoadTask(url, item, transformer);
        tasks.put(item, task);
        task.execute();
    }

}
