/*
 * Callback interface receiving a connection's locally created offer and answer descriptions and
 * its ICE candidates.
 */
package com.draribex.plugin.p2pcom.connection;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface DraribexConnectionListener {
    void onLocalOffer(SessionDescription description);
    void onLocalAnswer(SessionDescription description);
    void onIceCandidateReceived(IceCandidate candidate);
}
