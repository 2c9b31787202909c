/*
 * Turns a JSON response with an "info" object into labelled text lines: genre, plot, cast, rating,
 * director and release date. Each line is a localized label in braces followed by the value. In
 * right-to-left mode the text is wrapped in the Unicode right-to-left embedding and
 * pop-directional-formatting marks.
 */
package com.valsano.perfectplayer.plugins;

import android.util.Log;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.util.UrlTextLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieInfoParser implements UrlTextLoader.TextTransformer {
    private static final String TAG = "h";

    @Override
    public String transform(String value) {
        // Null input gives null output; it is never parsed.
        if (value == null) return null;

        JSONObject jsonResponse;
        // Without an "info" block the input is returned unchanged
        String result = value;
        try {
            jsonResponse = new JSONObject(value);
            // A missing or JSON-null "info" keeps the raw input as the result.
            if (jsonResponse.has("info") && !jsonResponse.isNull("info")) {
                JSONObject infoJson = (JSONObject) jsonResponse.get("info");
                result = PlayerOverlayView.isRightToLeft ? "\u202B" : "";
                if (infoJson.has("genre")) {
                    // Genre comes first, so it needs no separating newline.
                    result += "{" + MainActivity.appContext.getString(R.string.text_video_genre) + ": }" + infoJson.getString("genre");
                }

                // "plot" is preferred; "description" is read only when "plot" is absent. The same
                // flag is reused below to choose "cast" over "actors".
                boolean alternativeLabelNeeded = infoJson.has("plot");
                if (alternativeLabelNeeded || infoJson.has("description")) {
                    result += (result.length() > 0 ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_plot) + ": }" + (alternativeLabelNeeded ? infoJson.getString("plot") : infoJson.getString("description"));
                }

                alternativeLabelNeeded = infoJson.has("cast");
                if (alternativeLabelNeeded || infoJson.has("actors")) {
                    result += (result.length() > 0 ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_cast) + ": }" + (alternativeLabelNeeded ? infoJson.getString("cast") : infoJson.getString("actors"));
                }

                if (infoJson.has("rating")) {
                    result += (result.length() > 0 ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_rating) + ": }" + infoJson.getString("rating");
                }
                if (infoJson.has("director")) {
                    result += (result.length() > 0 ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_director) + ": }" + infoJson.getString("director");
                }
                if (infoJson.has("releasedate")) {
                    result += (result.length() > 0 ? "\n" : "") + "{" + MainActivity.appContext.getString(R.string.text_video_release_date) + ": }" + infoJson.getString("releasedate");
                }
                if (PlayerOverlayView.isRightToLeft) result += "\u202C";
            }
        } catch (JSONException thr) {
            Log.w(TAG, thr.getMessage(), thr);
            // Any parse or field error discards the partial text and yields null instead of the
            // raw input.
            result = null;
        }

        return result;
    }
}
