// Stand-in for the P2P tracker server: a WebSocket server on loopback that gives each client its uuid, takes init,
// puts a groupRequest's sender in its stream's group and lists the members to it, relays transfer messages to the
// named peer, and tells a group's members when one of them leaves or its socket goes.
package standin.tracker;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code TrackerServer tracker = TrackerServer.start();} then give {@link #url()} to
 * {@code DraribexConfig.Builder.setTracker}; {@link #close()} stops it and drops every client.
 */
public final class TrackerServer implements AutoCloseable {
    private final MockWebServer server = new MockWebServer();
    /** Connected clients by uuid, guarded by this. */
    private final Map<String, Client> clients = new LinkedHashMap<>();

    private final class Client extends WebSocketListener {
        final String uuid = UUID.randomUUID().toString();
        /** The IP address the client connected from. */
        final String address;
        WebSocket socket;
        String videoID = "";
        String group;
        long joinDate;

        Client(String address) {
            this.address = address;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (TrackerServer.this) {
                socket = webSocket;
                clients.put(uuid, this);
            }
            send(this, new JSONObject(Map.of("type", "uuid", "uuid", uuid)));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                switch (message.optString("type")) {
                    case "init":
                        synchronized (TrackerServer.this) {
                            videoID = message.optString("videoID");
                        }
                        break;
                    case "groupRequest":
                        joinGroup(this, message.getJSONObject("groupRequest").optJSONArray("blacklist"));
                        break;
                    case "transfer":
                        Client target;
                        synchronized (TrackerServer.this) {
                            target = clients.get(message.optString("remotePeerID"));
                        }
                        if (target != null) send(target, message.put("askingPeerID", uuid));
                        break;
                    case "leaveGroup":
                        leave(this, false);
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
            leave(this, true);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            leave(this, true);
        }
    }

    private TrackerServer() {
    }

    /** Starts a tracker on 127.0.0.1 at a free port. */
    public static TrackerServer start() throws IOException {
        TrackerServer tracker = new TrackerServer();
        tracker.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // MockWebServer serves a connection on a thread named after the client's socket address, "/127.0.0.1:40000".
                String address = Thread.currentThread().getName().replaceAll(".*/(.*):\\d+$", "$1");
                return new MockResponse().withWebSocketUpgrade(tracker.new Client(address));
            }
        });
        tracker.server.start(InetAddress.getByName("127.0.0.1"), 0);
        return tracker;
    }

    /** The ws:// URL the plug-in's tracker setting takes. */
    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/";
    }

    /**
     * Puts the client in its stream's group (the first not blacklisted) and lists the other members to it alone. A
     * member from the same IP address is in the same place; of others the tracker knows no location.
     */
    private void joinGroup(Client client, JSONArray blacklist) {
        JSONArray list = new JSONArray();
        String group;
        long joinDate;
        synchronized (this) {
            List<String> refused = new ArrayList<>();
            for (int i = 0; blacklist != null && i < blacklist.length(); i++) refused.add(blacklist.optString(i));
            int n = 1;
            while (refused.contains(client.videoID + "#" + n)) n++;
            group = client.videoID + "#" + n;
            if (!group.equals(client.group)) {
                client.group = group;
                client.joinDate = System.currentTimeMillis();
            }
            joinDate = client.joinDate;
            for (Client member : clients.values()) {
                if (member == client || !group.equals(member.group)) continue;
                boolean same = member.address.equals(client.address);
                list.put(new JSONObject(Map.of("uuid", member.uuid, "modification", "add", "joinDate", member.joinDate,
                        "sameIP", same, "sameCountry", same, "sameRegion", same, "sameCity", same)));
            }
        }
        send(client, new JSONObject(Map.of("type", "groupResponse", "group", group, "joinDate", joinDate, "list", list)));
    }

    /** Takes the client out of its group (and off the tracker when its socket went) and tells the other members. */
    private void leave(Client client, boolean gone) {
        List<Client> others = new ArrayList<>();
        synchronized (this) {
            if (gone && clients.remove(client.uuid) == null) return;
            if (client.group != null) {
                for (Client member : clients.values()) {
                    if (member != client && client.group.equals(member.group)) others.add(member);
                }
            }
            client.group = null;
        }
        for (Client member : others) send(member, new JSONObject(Map.of("type", "peerDisconnected", "uuid", client.uuid)));
    }

    private static void send(Client client, JSONObject message) {
        client.socket.send(message.toString());
    }

    /** Closes every client's socket and stops the server. */
    @Override
    public void close() throws IOException {
        List<Client> all;
        synchronized (this) {
            all = new ArrayList<>(clients.values());
        }
        for (Client client : all) client.socket.close(1001, "tracker stopped");
        server.shutdown();
    }
}
