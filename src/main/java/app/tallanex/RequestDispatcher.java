/*
 * Turns parsed client requests into tasks queued on the Looper given at construction, so the
 * ServerListener calls made here run on that looper. Each request method wraps its arguments and
 * the client's JsonWriter in a ResponseTask and posts it. When the task runs, it queries the
 * listener and, if a reply is due, passes the data to PprServer's send methods, which write it on
 * their own thread. shutdown() drops queued tasks and turns later requests into no-ops.
 */
package app.tallanex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RequestDispatcher {

    private static final String logTag = "f";

    private volatile ServerListener mListener;
    private Handler mHandler;

    public RequestDispatcher(Looper looper, ServerListener listener) {
        // A null listener is rejected up front because every task uses mListener without checking
        // it.
        if (listener == null) {
            throw new RuntimeException(
                "PPR server: ServerListener can't be null.");
        }
        mListener = listener;

        // Tasks run one at a time, in posting order, on this looper; an IOException from one is
        // logged and the next still runs.
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    ResponseTask tx = (ResponseTask) msg.obj;
                    tx.send();
                } catch (IOException e) {
                    Log.d(logTag, e.toString());
                }
            }
        };

    } // RequestDispatcher (constructor)

    /**
     * Synchronized with the request methods, so once this returns no new task can be posted, and
     * tasks still queued are removed without running.
     */
    public synchronized void shutdown() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    } // shutdown

    public synchronized void requestPlaylist(JsonWriter json_writer, int checksum) {
        if (mHandler == null) {
            return;
        }
        mHandler.obtainMessage(0, new PlaylistTask(
                json_writer, checksum)).sendToTarget();
    } // requestPlaylist

    public synchronized void requestFavorites(JsonWriter json_writer, int checksum) {
        if (mHandler == null) {
            return;
        }
        mHandler.obtainMessage(0, new FavoritesTask(
                json_writer, checksum)).sendToTarget();
    } // requestFavorites

    public synchronized void requestPlay(JsonWriter json_writer,
                                         int item_id,
                                         long start_sec,
                                         long stop_sec,
                                         long play_pos,
                                         int playlist_checksum) {
        if (mHandler == null) {
            return;
        }
        mHandler.obtainMessage(0, new PlayTask(
                json_writer, item_id, start_sec, stop_sec, play_pos, playlist_checksum)
        ).sendToTarget();
    } // requestPlay

    public synchronized void requestButtonClick(JsonWriter json_writer,
                                                String btn_code) {
        if (mHandler == null) {
            return;
        }
        mHandler.obtainMessage(0, new ButtonClickTask(
                json_writer, btn_code)).sendToTarget();
    } // requestButtonClick

    public synchronized void requestEpg(JsonWriter json_writer,
                                        int item_id,
                                        int period_min,
                                        long time_now_sec) {
        if (mHandler == null) {
            return;
        }
        mHandler.obtainMessage(0, new EpgTask(
                json_writer, item_id, period_min, time_now_sec)
        ).sendToTarget();
    } // requestEpg

    public synchronized void requestIcon(JsonWriter json_writer,
                                         int item_id,
                                         String icon_id) {
        if (mHandler == null) {
            return;
        }
        mHandler.obtainMessage(0, new IconTask(
                json_writer, item_id, icon_id)
        ).sendToTarget();
    } // requestIcon

    /**
     * Shared by PlaylistTask and PlayTask: skips the reply while the listener is loading, and
     * drops it if the server has already stopped.
     */
    private void sendPlaylist(JsonWriter json_writer) {
        if (mListener.isLoading()) {
            return;
        }
        List<ServerListener.PlaylistItem> playlist =
                mListener.getPlaylist();
        PprServer instance = PprServer.getInstance();
        if (instance != null) {
            instance.sendPlaylist(
                    json_writer,
                    playlist,
                    mListener.getPlaylistChecksum());
        }
    } // sendPlaylist

    private class PlaylistTask extends ResponseTask {
        private int mChecksum;
        PlaylistTask(JsonWriter json_writer, int checksum) {
            super(json_writer);
            mChecksum = checksum;
        }

        @Override
        public void writeBody(JsonWriter writer) {
            // No reply at all is sent while loading or when the checksums match: if the client
            // sends 0 and the current checksum is 1234, the full playlist is sent; if it sends
            // 1234, nothing goes back.
            if (mListener.isLoading()) {
                return;
            }

            int playlist_checksum = mListener.getPlaylistChecksum();
            if (playlist_checksum != mChecksum) {
                sendPlaylist(writer);
            } else {
                Log.d(logTag, "Checksum match - playlist isn't changed.");
            }
        }
    } // PlaylistTask (class)

    private class FavoritesTask extends ResponseTask {
        private int mChecksum;
        FavoritesTask(JsonWriter json_writer, int checksum) {
            super(json_writer);
            mChecksum = checksum;
        }

        private void sendFavorites(JsonWriter json_writer) {
            List<ServerListener.FavoriteItem> favorites =
                    mListener.getFavorites();
            PprServer instance = PprServer.getInstance();
            if (instance != null) {
                instance.sendFavorites(
                        json_writer,
                        favorites,
                        mListener.getFavoritesChecksum());
            }
        }

        @Override
        public void writeBody(JsonWriter writer) {
            // Same rule as PlaylistTask, using the favorites checksum.
            if (mListener.isLoading()) {
                return;
            }

            int favorites_checksum = mListener.getFavoritesChecksum();
            if (favorites_checksum != mChecksum) {
                sendFavorites(writer);
            } else {
                Log.d(logTag, "Checksum match - favorites aren't changed.");
            }
        }
    } // FavoritesTask (class)

    private class IconTask extends ResponseTask {
        private int mItemId;
        private String mIconId;
        IconTask(JsonWriter json_writer, int item_id, String icon_id) {
            super(json_writer);
            mItemId = item_id;
            mIconId = icon_id;
        }

        @Override
        public void writeBody(JsonWriter writer) {
            // The listener's file, possibly null, is passed through unchanged; IconResponse reads
            // it later on the TX thread and omits icon_data if it can't.
            File icon_file = mListener.getIconFile(mIconId);
            PprServer instance = PprServer.getInstance();
            if (instance != null) {
                instance.sendIcon(
                        writer,
                        mItemId,
                        icon_file);
            }
        }
    } // IconTask (class)

    private class EpgTask extends ResponseTask {
        private int mItemId;
        private int mPeriodMin;
        private long mTimeNowSec;
        EpgTask(JsonWriter json_writer,
                int item_id,
                int period_min,
                long time_now_sec) {
            super(json_writer);
            mItemId = item_id;
            mPeriodMin = period_min;
            mTimeNowSec = time_now_sec;
        }

        @Override
        public void writeBody(JsonWriter writer) {
            List<ServerListener.EpgItem> epg =
                    mListener.getEpg(mItemId, mPeriodMin, mTimeNowSec);
            // A null result becomes an empty list so the client still gets a reply carrying
            // item_id.
            if (epg == null) {
                epg = new ArrayList<>();
            }
            PprServer instance = PprServer.getInstance();
            if (instance != null) {
                instance.sendEpg(writer, mItemId, epg);
            }
        }
    } // EpgTask (class)

    private class ButtonClickTask extends ResponseTask {
        private String mBtnCode;
        ButtonClickTask(JsonWriter json_writer, String btn_code) {
            super(json_writer);
            mBtnCode = btn_code;
        }

        @Override
        public void writeBody(JsonWriter writer) {
            // Only notifies the listener; nothing is written back to the client.
            mListener.onButtonClick(mBtnCode);
        }
    } // ButtonClickTask (class)

    private class PlayTask extends ResponseTask {
        private int mItemId;
        private long mStartSec;
        private long mStopSec;
        private long mPlayPos;
        private int  mChecksum;

        PlayTask(JsonWriter json_writer,
                 int item_id,
                 long start_sec,
                 long stop_sec,
                 long play_pos,
                 int playlist_checksum) {
            super(json_writer);
            mItemId = item_id;
            mStartSec = start_sec;
            mStopSec = stop_sec;
            mPlayPos = play_pos;
            mChecksum = playlist_checksum;
        }

        @Override
        public void writeBody(JsonWriter writer) {
            // A stale playlist checksum takes precedence over playing: with the client at 7 and
            // the current checksum at 9, the playlist is sent and onPlay isn't called. While
            // loading, the checksum is ignored and onPlay runs.
            if (mListener.getPlaylistChecksum() != mChecksum &&
                !mListener.isLoading()) {
                sendPlaylist(writer);
            } else {
                mListener.onPlay(mItemId, mStartSec, mStopSec, mPlayPos);
            }
        }
    } // PlayTask (class)

} // RequestDispatcher (class)
