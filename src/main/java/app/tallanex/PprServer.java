/*
 * Runs a TCP request server for remote clients: one pool thread accepts connections, and each
 * accepted socket gets a ClientConnection on the same pool. That ClientConnection reads a stream
 * of JSON request objects through CipherStreams. Parsed requests go to a RequestDispatcher, whose
 * tasks run on the caller-supplied request Looper and query the ServerListener. Results come back
 * through the send methods, which queue response objects on a private TX HandlerThread that writes
 * them into the client's JsonWriter. A single static instance holds this state; start() creates
 * it, and stop() closes sockets and drops queued work before clearing it.
 */
package app.tallanex;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PprServer implements Runnable {

    private static final String logTag =
            PprServer.class.getSimpleName();

    /**
     * Singleton slot, read by getInstance() from dispatcher tasks; it is null before start() and
     * after stop(), and in that case those tasks send nothing.
     */
    private static PprServer self = null;
    /** TCP port of the request server, and UDP port of the discovery server. */
    public static int port = 18889;
    public static int discoveryPort = 18888;
    /**
     * Set only by stop(); volatile so the accept loop on a pool thread sees it after accept()
     * throws from the closed socket.
     */
    private volatile boolean mStopped = false;
    private ServerSocket mServerSocket = null;
    private DiscoveryServer mDiscoveryServer;
    private ThreadPoolExecutor mServerPool;
    private RequestDispatcher mRequestDispatcher;
    /**
     * Open connections in arrival order, guarded by the instance lock; the head is the oldest and
     * is the one evicted when the pool is full.
     */
    private LinkedList<ClientConnection> mClients = new LinkedList<>();

    private HandlerThread mTxThread;
    /**
     * Handler on mTxThread, so responses for all clients are written one at a time on that single
     * thread; stop() nulls it under the instance lock.
     */
    private Handler mTxHandler;

    private PprServer(Context context,
                      ThreadPoolExecutor pool,
                      Looper requestLooper,
                      ServerListener listener) {

        mServerPool = pool;
        // The discovery server is given the same pool, and its getUuid() later supplies the key
        // string each ClientConnection passes to CipherStreams.
        mDiscoveryServer = DiscoveryServer.start(context, pool);
        // Dispatcher tasks run on requestLooper rather than on the connection threads, so the
        // listener is called on that looper.
        mRequestDispatcher = new RequestDispatcher(requestLooper, listener);

        mTxThread = new HandlerThread("PprServer.TxThread");
        mTxThread.start();

        // Each message carries one ResponseTask built by a send method, and send() writes it with
        // the JsonWriter captured when the request was read.
        mTxHandler = new Handler(mTxThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    ResponseTask tx = (ResponseTask) msg.obj;
                    tx.send();
                } catch (IOException | IllegalStateException e) {
                    Log.e(logTag, e.toString());
                }
            }
        };

    } // PprServer (constructor)

    public static PprServer start(Context context,
                                  Looper requestLooper,
                                  ServerListener listener) {
        // Only the first call builds the server; later calls return the existing instance and
        // ignore their arguments until stop() clears it.
        if (self == null) {
            final int MAX_CLIENTS = 7;
            // Core and maximum are both MAX_CLIENTS and the queue is unbounded, so the pool never
            // grows past seven threads and tasks submitted while all are busy wait in the queue;
            // the accept loop itself holds one of the seven.
            final ThreadPoolExecutor pool = new ThreadPoolExecutor(
                MAX_CLIENTS,
                MAX_CLIENTS,
                10,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()
            );
            self = new PprServer(context, pool, requestLooper, listener);
            // The accept loop is submitted after self is assigned, so getInstance() already
            // returns this server when the first client arrives.
            pool.execute(self);
        }
        return self;
    } // start

    public static PprServer getInstance() {
        return self;
    }

    /**
     * When seven pool threads are active, the oldest tracked connection is stopped before the new
     * one is added; closing its socket ends its run() and frees a thread for the new connection
     * waiting in the queue. Duplicates are found by identity, since ClientConnection keeps
     * Object.equals.
     */
    private synchronized void addClientConnection(ClientConnection cl) {
        if (!mClients.contains(cl)) {
            if (mServerPool.getActiveCount() >= 7) {
                mClients.removeFirst().stop();
            }
            mClients.add(cl);
            Log.d(logTag, "PPR: addClientConnection: num=" + mClients.size());
        } else {
            Log.e(logTag, "PPR: attempt to add duplicated client connection!");
        }
    } // addClientConnection

    /**
     * Called from each connection's finally block; removing a connection that is not in the list
     * leaves the list unchanged.
     */
    private synchronized void removeClientConnection(ClientConnection cl) {
        Log.d(logTag, "PPR: removeClientConnection");
        mClients.remove(cl);
    } // removeClientConnection

    /**
     * Teardown order: close the server socket so accept() throws and the loop sees mStopped, then
     * quit the TX thread and clear its handler so later send calls drop their responses. Next it
     * shuts the dispatcher, stops every client and shuts the pool. DiscoveryServer.stop() runs
     * even when no instance exists.
     */
    public static synchronized void stop() {
        DiscoveryServer.stop();
        if (self == null) {
            return;
        }

        self.mStopped = true;

        if (self.mServerSocket != null) {
            try {
                self.mServerSocket.close();
            } catch (IOException ignored) {}
        }

        if (self.mTxThread != null) {
            self.mTxThread.quit();
            self.mTxThread = null;
        }

        // Taken on the instance lock that the send methods hold, so a send either queues before
        // the handler is cleared or sees null and returns.
        synchronized (self) {
            if (self.mTxHandler != null) {
                self.mTxHandler.removeCallbacksAndMessages(null);
                self.mTxHandler = null;
            }
        }

        if (self.mRequestDispatcher != null) {
            self.mRequestDispatcher.shutdown();
        }

        // Holding the lock makes each client's removeClientConnection wait until the loop ends, so
        // the list isn't modified while it is being iterated.
        synchronized (self) {
            for (ClientConnection cl : self.mClients) {
                cl.stop();
            }
        }

        self.mServerPool.shutdown();
        // Clearing self makes getInstance() return null for dispatcher tasks still running and
        // lets a later start() build a new server.
        self = null;
    } // stop

    /**
     * Called from dispatcher tasks on the request looper to hand work to the TX thread; a null
     * handler means stop() has run, so the response is dropped.
     */
    public synchronized void sendIcon(final JsonWriter json_writer,
                                      final int request_id,
                                      final File icon_file) {
        if (mTxHandler == null) {
            return;
        }
        mTxHandler.obtainMessage(0, new IconResponse(
                json_writer, request_id, icon_file)).sendToTarget();
    } // sendIcon

    public synchronized void sendEpg(final JsonWriter json_writer,
                                     final int request_id,
                                     final List<ServerListener.EpgItem> items) {
        if (mTxHandler == null) {
            return;
        }
        mTxHandler.obtainMessage(0, new EpgResponse(
                json_writer, request_id, items)).sendToTarget();
    } // sendEpg

    public synchronized void sendFavorites(
            final JsonWriter json_writer,
            final List<ServerListener.FavoriteItem> favorites,
            final int checksum) {
        if (mTxHandler == null) {
            return;
        }
        mTxHandler.obtainMessage(0, new FavoritesResponse(
                json_writer, favorites, checksum)).sendToTarget();
    } // sendFavorites

    public synchronized void sendPlaylist(
            final JsonWriter json_writer,
            final List<ServerListener.PlaylistItem> playlist,
            final int checksum) {
        if (mTxHandler == null) {
            return;
        }
        mTxHandler.obtainMessage(0, new PlaylistResponse(
                json_writer, playlist, checksum)).sendToTarget();
    } // sendPlaylist

    /**
     * Accept loop, run on one pool thread: each accepted socket gets keep-alive and a
     * ClientConnection that is tracked before it is submitted to the pool.
     */
    @Override
    public void run() {
        Log.d(logTag, "PPR server THREAD STARTED and is listening on port 18889");
        // The loop ends only through interruption or mStopped; stop() closes the socket to break
        // out of a blocking accept().
        while (!Thread.currentThread().isInterrupted() && !mStopped) {
            try {
                if (mServerSocket == null) {
                    mServerSocket = new ServerSocket(port);
                }
                Socket socket = mServerSocket.accept();
                socket.setKeepAlive(true);
                ClientConnection cl = new ClientConnection(socket);
                // Registration comes before execute(), so the active-count check in
                // addClientConnection counts only connections already running.
                addClientConnection(cl);
                mServerPool.execute(cl);
            } catch (IOException e) {
                // Closing and dropping the socket makes the next pass bind port 18889 again,
                // unless mStopped is set.
                if (mServerSocket != null) {
                    try {
                        mServerSocket.close();
                    } catch (IOException ignored) {}
                }
                mServerSocket = null;
                Log.d(logTag, e.toString() + "| mStopped = " + mStopped);
            }
        } // while the server is not stopped

        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException ignored) {}
        }
        Log.d(logTag, "PPR server THREAD STOPPED");
    } // run

    /**
     * Owns one client socket for its lifetime; stop() may come from the accept thread on eviction
     * or from PprServer.stop(), and both stop() and stream setup lock on this object.
     */
    private class ClientConnection implements Runnable {

        private Socket mSocket;
        /**
         * Separate from the server's flag; set only by this connection's stop().
         */
        private volatile boolean mStopped = false;

        public ClientConnection(Socket socket) {
            mSocket = socket;
        } // ClientConnection

        public synchronized void stop() {
            Log.d(logTag, "ClientConnection.stop()");
            mStopped = true;
            if (mSocket != null) {
                try { mSocket.close(); } catch (IOException ignored) {}
            }
        }

        @Override
        public void run() {
            Log.d(logTag, "PPR: New client THREAD STARTED");
            JsonReader  json_reader = null;
            JsonWriter  json_writer = null;
            try {
                // Locked against stop(): if stop() came first, the connection quits before
                // touching the socket, and a stop() during setup waits until the streams exist.
                synchronized (this) {
                    if (mStopped) {
                        throw new IOException(
                                "ClientConnected was interrupted");
                    }
                    // The same key string wraps both directions of the socket.
                    String aes_key = mDiscoveryServer.getUuid();
                    InputStream input_stream =
                            CipherStreams.decryptStream(mSocket.getInputStream(), aes_key);
                    json_reader = new JsonReader(
                            new InputStreamReader(input_stream, "UTF-8"));

                    OutputStream output_stream =
                            CipherStreams.encryptStream(mSocket.getOutputStream(), aes_key);
                    json_writer = new JsonWriter(
                            new OutputStreamWriter(output_stream, "UTF-8"));
                }

                // One outer response object is opened for the whole connection. Each response the
                // TX thread writes later adds a named member such as ppr_playlist_resp to it, and
                // the object is closed only when the loop ends normally.
                json_writer.beginObject();
                // Each pass reads one request object, and a member's name picks the handler:
                // {"ppr_epg_req":{"item_id":3,"depth":60}} calls handleEpg, while an unknown name
                // has its value skipped. Blocking in beginObject() is how the connection waits for
                // the next request.
                while (!Thread.currentThread().isInterrupted() && !mStopped) {
                    json_reader.beginObject();
                    while (json_reader.hasNext()) {
                        String request = json_reader.nextName();
                        Log.d(logTag, "PPR: request:" + request);
                        if (request.equals("ppr_playlist_req")) {
                            handlePlaylist(json_reader, json_writer);
                        } else if (request.equals("ppr_favorites_req")) {
                            handleFavorites(json_reader, json_writer);
                        } else if (request.equals("ppr_play_req")) {
                            handlePlay(json_reader, json_writer);
                        } else if (request.equals("ppr_btn_click_req")) {
                            handleBtnClick(json_reader, json_writer);
                        } else if (request.equals("ppr_epg_req")) {
                            handleEpg(json_reader, json_writer);
                        } else if (request.equals("ppr_icon_req")) {
                            handleIcon(json_reader, json_writer);
                        } else {
                            json_reader.skipValue();
                        }
                    } // while tags...
                    json_reader.endObject();
                } // while iteration...
                json_writer.endObject();

            } catch (IOException e) {
                // IOException covers a socket closed by stop() or by the peer, and the end of the
                // stream; IllegalStateException is what JsonReader throws for input of the wrong
                // shape, such as a top-level array.
                Log.d(logTag, e.toString());

            } catch (IllegalStateException e) {
                Log.d(logTag, e.toString());

            } finally {
                // Closes the socket and removes the connection from the server's list, whichever
                // way the loop ended.
                if (mSocket != null) {
                    try {
                        mSocket.close();
                        mSocket = null;
                    } catch (IOException ignored) {}
                }
                Log.d(logTag, "PPR: PprClient THREAD STOPPED");
                removeClientConnection(this);
            }
        } // run (ClientConnection)

        /**
         * Reads {"checksum":n}; a missing checksum is passed as 0, and the dispatcher compares it
         * with the current playlist checksum to decide whether to reply.
         */
        private void handlePlaylist(JsonReader json_reader,
                                    JsonWriter json_writer)
                                    throws IOException {
            Log.d(logTag, "PPR: process ppr_playlist_req");
            int checksum = 0;
            json_reader.beginObject();
            while (json_reader.hasNext()) {
                String tag = json_reader.nextName();
                if(tag.equals("checksum")) {
                    checksum = json_reader.nextInt();
                } else {
                    json_reader.skipValue();
                }
            } // while tags...
            json_reader.endObject();
            mRequestDispatcher.requestPlaylist(json_writer, checksum);
        }

        /**
         * Same request shape and checksum rule as handlePlaylist, applied to favorites.
         */
        private void handleFavorites(JsonReader json_reader,
                                     JsonWriter json_writer)
                                     throws IOException {
            Log.d(logTag, "PPR: process ppr_favorites_req");
            int checksum = 0;
            json_reader.beginObject();
            while (json_reader.hasNext()) {
                String tag = json_reader.nextName();
                if (tag.equals("checksum")) {
                    checksum = json_reader.nextInt();
                } else {
                    json_reader.skipValue();
                }
            } // while tags...
            json_reader.endObject();
            mRequestDispatcher.requestFavorites(json_writer, checksum);
        } // handleFavorites

        /**
         * Fields absent from the request keep -1 and are passed on as is; the checksum lets
         * PlayTask reply with the playlist instead of playing when the client's copy is stale.
         */
        private void handlePlay(JsonReader json_reader,
                                JsonWriter json_writer)
                                throws IOException {
            Log.d(logTag, "PPR: process ppr_play_req");
            long start = -1;
            long stop = -1;
            long play_pos = -1;
            int item_id = -1;
            int checksum = -1;
            json_reader.beginObject();
            while (json_reader.hasNext()) {
                switch (json_reader.nextName()) {
                    case "item_id":
                        item_id = json_reader.nextInt();
                        break;
                    case "start":
                        start = json_reader.nextLong();
                        break;
                    case "stop":
                        stop = json_reader.nextLong();
                        break;
                    case "play_pos":
                        play_pos = json_reader.nextLong();
                        break;
                    case "checksum":
                        checksum = json_reader.nextInt();
                        break;
                    default:
                        json_reader.skipValue();
                        break;
                }
            } // while tags...
            json_reader.endObject();
            mRequestDispatcher.requestPlay(
                    json_writer, item_id, start, stop, play_pos, checksum);
        } // handlePlay

        private void handleBtnClick(JsonReader json_reader,
                                    JsonWriter json_writer)
                                    throws IOException {
            Log.d(logTag, "PPR: process ppr_btn_click_req");
            String btn_code = null;
            json_reader.beginObject();
            while (json_reader.hasNext()) {
                String tag = json_reader.nextName();
                if(tag.equals("btn_code")) {
                    btn_code = json_reader.nextString();
                } else {
                    json_reader.skipValue();
                }
            } // while tags...
            json_reader.endObject();
            // Without btn_code nothing is dispatched and no response is produced.
            if (btn_code != null) {
                mRequestDispatcher.requestButtonClick(json_writer, btn_code);
            }
        } // handleBtnClick

        private void handleEpg(JsonReader json_reader,
                               JsonWriter json_writer)
                               throws IOException {
            Log.d(logTag, "PPR: process ppr_epg_req");
            int item_id = -1;
            // depth is passed on as the dispatcher's period_min.
            int depth = 0;
            long time_now = 0;
            json_reader.beginObject();
            while (json_reader.hasNext()) {
                String tag = json_reader.nextName();
                if (tag.equals("item_id")) {
                    item_id = json_reader.nextInt();
                } else if (tag.equals("depth")) {
                    depth = json_reader.nextInt();
                } else if (tag.equals("time_now")) {
                    time_now = json_reader.nextLong();
                } else {
                    json_reader.skipValue();
                }
            } // while tags...
            json_reader.endObject();
            // A request without a non-negative item_id is read and dropped with no reply.
            if (item_id >= 0) {
                mRequestDispatcher.requestEpg(
                        json_writer, item_id, depth, time_now);
            }
        } // handleEpg

        private void handleIcon(JsonReader json_reader,
                                JsonWriter json_writer)
                                throws IOException {
            Log.d(logTag, "PPR: process ppr_icon_req");
            int item_id = -1;
            String icon_id = null;
            json_reader.beginObject();
            while (json_reader.hasNext()) {
                String tag = json_reader.nextName();
                if (tag.equals("item_id")) {
                    item_id = json_reader.nextInt();
                } else if (tag.equals("icon_id")) {
                    icon_id = json_reader.nextString();
                } else {
                    json_reader.skipValue();
                }
            } // while tags...
            json_reader.endObject();
            // Both a non-negative item_id and an icon_id are needed; otherwise the request is
            // consumed without a reply.
            if (item_id >= 0 && icon_id != null) {
                mRequestDispatcher.requestIcon(json_writer, item_id, icon_id);
            }
        } // handleIcon

    } // ClientConnection (class)

    /**
     * Runs on the TX thread and reads the icon file at send time, not when the request arrives.
     */
    private class IconResponse extends ResponseTask {
        private int mItemId;
        private File mIconFile;
        IconResponse(JsonWriter json_writer, int item_id, File icon_file) {
            super(json_writer);
            mItemId    = item_id;
            mIconFile = icon_file;
        }

        @Override
        public void writeBody(JsonWriter writer) throws IOException {
            Log.d(logTag, "PPR: ppr_icon_resp");
            byte[] icon = null;
            // Any read failure, including a missing, empty or oversized file, is swallowed, so the
            // reply still goes out with item_id and no icon_data.
            try {
                if (mIconFile != null) {
                    RandomAccessFile file = new RandomAccessFile(mIconFile, "r");
                    try {
                        // The int cast detects files of 2 GiB or more: a length of 3,000,000,000
                        // casts to -1,294,967,296, which no longer equals file.length(), so the
                        // read is refused.
                        int image_size = (int) file.length();
                        if (image_size == file.length() && image_size > 0) {
                            icon = new byte[image_size];
                            file.readFully(icon);
                        } else {
                            throw new IOException("Icon file is too long or empty.");
                        }
                    } finally {
                        file.close();
                    }
                }
            } catch (IOException ignored) {}
            writer.name("ppr_icon_resp");
            writer.beginObject();
            writer.name("item_id").value(mItemId);
            if (icon != null && icon.length > 0) {
                String icon_base64 = Base64.encodeToString(
                        icon, Base64.DEFAULT);
                writer.name("icon_data").value(icon_base64);
            }
            writer.endObject();
            // Flushing hands the member to the underlying stream at once, since the outer object
            // stays open for the whole connection.
            writer.flush();
        } // writeBody (IconResponse)
    } // IconResponse (class)

    private class EpgResponse extends ResponseTask {
        private int mItemId;
        private List<ServerListener.EpgItem> mEpg;

        EpgResponse(JsonWriter json_writer,
                    int item_id,
                    List<ServerListener.EpgItem> epg) {
            super(json_writer);
            mItemId = item_id;
            mEpg = epg;
        }
        @Override
        public void writeBody(JsonWriter writer) throws IOException {
            Log.d(logTag, "PPR: ppr_epg_resp");
            writer.name("ppr_epg_resp");
            writer.beginObject();
            writer.name("item_id").value(mItemId);
            // The epg array is written only for a non-empty list, so EpgTask's empty list yields
            // just item_id; if every item is invalid, the array is written but empty.
            if (mEpg != null && mEpg.size() > 0) {
                writer.name("epg");
                writer.beginArray();
                for (final ServerListener.EpgItem item : mEpg) {
                    // isValid() also replaces a null category and description with empty strings,
                    // so it must run before those fields are written.
                    if (!item.isValid()) {
                        Log.d(logTag, "ppr_epg_resp: skip invalid item.");
                        continue;
                    }
                    writer.beginObject();
                    writer.name("title").value(item.title);
                    writer.name("category").value(item.category);
                    writer.name("descr").value(item.description);
                    writer.name("start").value(item.start);
                    writer.name("stop").value(item.stop);
                    writer.endObject();
                }
                writer.endArray();
            }
            writer.endObject();
            writer.flush();
        } // writeBody (EpgResponse)
    } // EpgResponse (class)

    private class FavoritesResponse extends ResponseTask {
        private List<ServerListener.FavoriteItem> mFavorites;
        private int mChecksum;

        FavoritesResponse(JsonWriter json_writer,
                          List<ServerListener.FavoriteItem> favorites,
                          int checksum) {
            super(json_writer);
            mFavorites = favorites;
            mChecksum = checksum;
        }

        @Override
        public void writeBody(JsonWriter writer) throws IOException {
            Log.d(logTag, "PPR: ppr_favorites_resp");
            writer.name("ppr_favorites_resp");
            writer.beginObject();
            // This is the listener's current checksum; a client can return it in its next
            // ppr_favorites_req so that an unchanged list isn't sent again.
            writer.name("checksum").value(mChecksum);
            // Same layout rules as EpgResponse: no favorites member for an empty list, and
            // isValid() fills a null playlistId before it is written.
            if (mFavorites != null && mFavorites.size() > 0) {
                writer.name("favorites");
                writer.beginArray();
                for (final ServerListener.FavoriteItem item : mFavorites) {
                    if (!item.isValid()) {
                        Log.d(logTag, "ppr_favorites_resp: skip invalid item.");
                        continue;
                    }
                    writer.beginObject();
                    writer.name("title").value(item.title);
                    writer.name("pl_id").value(item.playlistId);
                    writer.endObject();
                }
                writer.endArray();
            }
            writer.endObject();
            writer.flush();
        } // writeBody (FavoritesResponse)
    } // FavoritesResponse (class)

    private class PlaylistResponse extends ResponseTask {
        private List<ServerListener.PlaylistItem> mPlaylist;
        private int mChecksum;

        PlaylistResponse(JsonWriter json_writer,
                         List<ServerListener.PlaylistItem> playlist,
                         int checksum) {
            super(json_writer);
            mPlaylist = playlist;
            mChecksum = checksum;
        }

        @Override
        public void writeBody(JsonWriter writer) throws IOException {
            Log.d(logTag, "PPR: ppr_playlist_resp");
            writer.name("ppr_playlist_resp");
            writer.beginObject();
            writer.name("checksum").value(mChecksum);
            // The playlist member is left out for a null or empty list.
            if (mPlaylist != null && mPlaylist.size() > 0) {
                writer.name("playlist");
                writer.beginArray();
                for (final ServerListener.PlaylistItem t : mPlaylist) {
                    // isValid() turns null string fields into empty strings before they are
                    // written; items without a title are left out.
                    if (!t.isValid()) {
                        Log.d(logTag, "ppr_playlist_resp: skip invalid item.");
                        continue;
                    }
                    writer.beginObject();
                    writer.name("id").value(t.id);
                    writer.name("title").value(t.title);
                    writer.name("pl_id").value(t.playlistId);
                    writer.name("grp_name").value(t.groupName);
                    writer.name("url_hash").value(t.urlHash);
                    writer.name("played_num").value(t.playedNum);
                    writer.name("icon_id").value(t.iconId);
                    writer.endObject();
                }
                writer.endArray();
            }
            writer.endObject();
            writer.flush();
        } // writeBody (PlaylistResponse)
    } // PlaylistResponse (class)

} // PprServer (class)
