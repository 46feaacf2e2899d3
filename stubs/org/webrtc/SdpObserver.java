// Stand-in for the WebRTC library (org.webrtc): the callback of createOffer/createAnswer and of setting a description.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
