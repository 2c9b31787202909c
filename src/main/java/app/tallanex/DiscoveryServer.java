/*
 * Answers UDP discovery broadcasts with this device's model name and a persistent identifier,
 * running as one background loop. start creates the single shared instance and hands it to the
 * executor. stop sets the flag and clears the reference, and the loop sees the flag within about
 * the one-second receive timeout. The identifier is read from shared preferences and is generated
 * and stored only when absent, so it stays the same across restarts.
 */
package app.tallanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Listens and responds to server discovery messages from clients.
 */
class DiscoveryServer implements Runnable {
    private static final String TAG = DiscoveryServer.class.getSimpleName();

    private static DiscoveryServer instance = null;

    private DatagramSocket socket = null;
    private String uuid;
    private volatile boolean stopRequested = false;

    private DiscoveryServer(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(
                "com.valsano.ppremote.server_data", Context.MODE_PRIVATE);

        this.uuid = sp.getString("UUID", null);
        if (this.uuid == null)
        {
            this.uuid = UUID.randomUUID().toString();
            sp.edit().putString("UUID", this.uuid).apply();
        }
    }

    public static DiscoveryServer start(Context context, Executor executor) {
        if (instance == null) {
            instance = new DiscoveryServer(context);
            executor.execute(instance);
        }

        return instance;
    }

    public static void stop() {
        if (instance != null) {
            instance.stopRequested = true;
            instance = null;
        }
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void run() {
        byte[] bufRecv = new byte[128];
        String btName = Build.MODEL;
        // The model is cut to 64 characters, and '=' and '"' are replaced, so the name cannot
        // break the NAME="..."; field framing of the reply.
        btName = ((btName.length() > 64) ? btName.substring(0, 64) : btName).
                         replaceAll("=", "-").replaceAll("\"", "'");

        Log.d(TAG, "PPR: DiscoveryServer THREAD STARTED.");

        while (!Thread.currentThread().isInterrupted() && !stopRequested) {
            try {
                // The socket is opened inside the loop, so a failed bind, or a socket dropped
                // after an IOException, is retried on the next pass.
                if (socket == null) {
                    socket = new DatagramSocket(PprServer.discoveryPort, InetAddress.getByName("0.0.0.0"));
                    socket.setBroadcast(true);
                    // With the one-second timeout, receive returns regularly through
                    // InterruptedIOException, which lets the loop re-check stopRequested and the
                    // interrupt flag.
                    socket.setSoTimeout(1000);
                }

                DatagramPacket packet = new DatagramPacket(bufRecv, bufRecv.length);
                socket.receive(packet);

                Log.d(TAG, "PPR: Discovery request received from: " + packet.getAddress().getHostAddress());

                // Datagrams longer than the 128-byte buffer are cut off. Trimming lets the request
                // match even when whitespace or a newline surrounds it.
                String request = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();

                if (request.equals("DISCOVER_PPSERVER_REQUEST")) {
                    StringBuilder discoveryResBuilder = new StringBuilder(128);

                    // For model X and identifier U this builds
                    // DISCOVER_PPSERVER_RESPONSE:NAME="X";UUID="U";VER="4"; and sends it back to
                    // the sender's address and port.
                    final String discoveryResponse = discoveryResBuilder.append("DISCOVER_PPSERVER_RESPONSE")
                            .append(":NAME=\"").append(btName).append("\";")
                            .append("UUID=\"").append(uuid).append("\";")
                            .append("VER=\"").append(4).append("\";").toString();

                    byte[] bufSend = discoveryResponse.getBytes("UTF-8");
                    DatagramPacket response = new DatagramPacket(bufSend, bufSend.length,
                                                                 packet.getAddress(), packet.getPort());

                    socket.send(response);
                    Log.d(TAG, "PPR: Discovery reply sent to: " + response.getAddress().getHostAddress());
                }
            } catch (SocketException e) {
                try {
                    // Waits two seconds before retrying, so a socket setup that keeps failing does
                    // not spin the loop.
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    // Keep the interrupt so the loop ends
                    Thread.currentThread().interrupt();
                }

                Log.d(TAG, e.toString());
            } catch (InterruptedIOException ignored) {
            } catch (IOException e) {
                // Dropping the socket makes the next iteration create a fresh one.
                if (socket != null)
                    socket.close();
                socket = null;

                Log.d(TAG, e.toString());
            }
        }

        if (socket != null) {
            socket.close();
            socket = null;
        }

        Log.d(TAG, "PPR: DiscoveryServer THREAD STOPPED.");
    }
}
