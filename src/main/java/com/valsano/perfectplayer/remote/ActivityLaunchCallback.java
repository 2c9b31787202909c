/*
 * Serves as a server listener that offers no data and reacts to every remote play request or
 * button press by bringing the main activity forward. The playlist, EPG, icon and favorites
 * queries return null, both checksums return 0, and isLoading always reports true.
 */
package com.valsano.perfectplayer.remote;

import android.content.Context;
import android.content.Intent;

import app.tallanex.ServerListener;

import com.valsano.perfectplayer.MainActivity;

import java.io.File;
import java.util.List;

public class ActivityLaunchCallback implements ServerListener {
    private Context context;

    public ActivityLaunchCallback(Context context) {
        this.context = context;
    }

    private void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        // The context may be a service rather than an activity, as when StandbyService passes
        // itself, and starting an activity from such a context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public List<PlaylistItem> getPlaylist() {
        return null;
    }

    @Override
    public int getPlaylistChecksum() {
        return 0;
    }

    @Override
    public List<EpgItem> getEpg(int rangeStart, int rangeEnd, long channelId) {
        return null;
    }

    @Override
    public void onPlay(int streamType, long id, long startTimestamp, long endTimestamp) {
        openMainActivity();
    }

    @Override
    public void onButtonClick(String value) {
        openMainActivity();
    }

    @Override
    public File getIconFile(String iconUrl) {
        return null;
    }

    @Override
    public boolean isLoading() {
        return true;
    }

    @Override
    public List<FavoriteItem> getFavorites() {
        return null;
    }

    @Override
    public int getFavoritesChecksum() {
        return 0;
    }

}
