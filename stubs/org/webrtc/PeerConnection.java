// Stand-in for the WebRTC library (org.webrtc): a peer connection that pairs with another in this JVM through the
// token its SDP carries (no ICE), runs its operations and observer callbacks in order on its own thread, and joins
// the offerer's data channels to new ends on the answerer's side when the answer is applied.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
    public enum IceConnectionState { CONNECTED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    /** A STUN or TURN server; the stand-in pairs without ICE, so it keeps none of its details. */
    public static class IceServer {
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    /** The SDP attribute that names the connection to pair with. */
    private static final String TOKEN_ATTRIBUTE = "a=x-standin-peer:";
    /** Live connections by the token their SDP carries. */
    private static final Map<String, PeerConnection> REGISTRY = new ConcurrentHashMap<>();

    private final Observer observer;
    private final String token = UUID.randomUUID().toString();
    private final ExecutorService signalling;
    // The fields below are guarded by this.
    private final List<DataChannel> channels = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    /** Token of the offer applied by setRemoteDescription, on the answering side. */
    private String remoteOfferToken;
    private PeerConnection remote;
    private boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        this.signalling = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "webrtc-signalling-" + token.substring(0, 8));
            t.setDaemon(true);
            return t;
        });
        REGISTRY.put(token, this);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        // The init is ignored, so messages always arrive in order, unlike WebRTC, which honours
        // ordered = false.
        DataChannel channel = new DataChannel(label);
        synchronized (this) {
            channels.add(channel);
        }
        post(observer::onRenegotiationNeeded);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass"))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            boolean offered;
            synchronized (this) {
                offered = signalingState == SignalingState.HAVE_REMOTE_OFFER;
            }
            if (offered) sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
            else sdpObserver.onCreateFailure("createAnswer called without a remote offer");
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            SignalingState next;
            synchronized (this) {
                boolean offer = sdp.type == SessionDescription.Type.OFFER;
                if (offer ? signalingState != SignalingState.STABLE : signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    next = null;
                } else {
                    localDescription = sdp;
                    signalingState = next = offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
                }
            }
            if (next == null) {
                sdpObserver.onSetFailure("local " + sdp.type + " not allowed in this signaling state");
                return;
            }
            observer.onSignalingChange(next);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // Gives one fixed loopback candidate whatever the network, while WebRTC gathers real
            // ones and may trickle several.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String remoteToken = tokenOf(sdp.description);
            boolean answer = sdp.type == SessionDescription.Type.ANSWER;
            String error = null;
            synchronized (this) {
                if (remoteToken == null) error = "no peer token in the remote SDP";
                else if (answer ? signalingState != SignalingState.HAVE_LOCAL_OFFER : signalingState != SignalingState.STABLE) {
                    error = "remote " + sdp.type + " not allowed in state " + signalingState;
                } else if (!answer) {
                    remoteOfferToken = remoteToken;
                    signalingState = SignalingState.HAVE_REMOTE_OFFER;
                }
            }
            PeerConnection answerer = error == null && answer ? REGISTRY.get(remoteToken) : null;
            if (answer && error == null && (answerer == null || !answerer.acceptAnswerer(this))) {
                error = "no peer took this offer with that answer";
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (!answer) {
                observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
                sdpObserver.onSetSuccess();
                return;
            }
            List<DataChannel> local;
            synchronized (this) {
                remote = answerer;
                signalingState = SignalingState.STABLE;
                local = new ArrayList<>(channels);
            }
            observer.onSignalingChange(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            Logging.log("peer connection " + token + " paired with " + remoteToken);
            // Only the offerer's channels that exist at this point get a far end, so a channel
            // made later, or on the answering side, stays CONNECTING, whereas WebRTC opens such
            // channels in-band over the same association.
            for (DataChannel channel : local) {
                DataChannel far = new DataChannel(channel.label);
                if (!answerer.addRemoteChannel(far)) {
                    channel.close();
                    continue;
                }
                DataChannel.link(channel, far);
                answerer.post(() -> answerer.observer.onDataChannel(far));
            }
            connected();
            answerer.post(answerer::connected);
        });
    }

    /** On the answering side: takes the offerer that applied this side's answer, if it answered that offer. */
    private synchronized boolean acceptAnswerer(PeerConnection offerer) {
        // The answerer must already have applied its answer locally, while WebRTC's offerer takes
        // a valid answer whatever the far side has done.
        if (disposed || localDescription == null || !offerer.token.equals(remoteOfferToken)) return false;
        remote = offerer;
        return true;
    }

    private synchronized boolean addRemoteChannel(DataChannel channel) {
        if (disposed) return false;
        channels.add(channel);
        return true;
    }

    private void connected() {
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // Accepts any candidate until disposed, even before a remote description, whereas WebRTC
        // reports false for a bad candidate or one added without a remote description.
        return !disposed;
    }

    /** Closes this connection's channels (both ends), tells its observer CLOSED and the paired one DISCONNECTED. */
    public void dispose() {
        List<DataChannel> open;
        PeerConnection other;
        synchronized (this) {
            if (disposed) return;
            disposed = true;
            signalingState = SignalingState.CLOSED;
            open = new ArrayList<>(channels);
            other = remote;
        }
        REGISTRY.remove(token);
        for (DataChannel channel : open) channel.close();
        post(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CLOSED);
        });
        signalling.shutdown();
        // The paired connection hears DISCONNECTED at once, while over real ICE it only notices
        // when its connectivity checks go unanswered.
        if (other != null) other.post(() -> {
            other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            other.observer.onStandardizedIceConnectionChange(IceConnectionState.DISCONNECTED);
        });
    }

    private String sdp(String setup) {
        return "v=0\r\n"
                + "o=- " + Math.abs(token.hashCode()) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:0\r\n"
                + "a=setup:" + setup + "\r\n"
                + "a=sctp-port:5000\r\n"
                + TOKEN_ATTRIBUTE + token + "\r\n";
    }

    private static String tokenOf(String sdp) {
        if (sdp == null) return null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(TOKEN_ATTRIBUTE)) return line.substring(TOKEN_ATTRIBUTE.length()).trim();
        }
        return null;
    }

    private void post(Runnable task) {
        try {
            signalling.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        } catch (RejectedExecutionException e) {
            // disposed: nothing more reaches the observer
        }
    }
}
