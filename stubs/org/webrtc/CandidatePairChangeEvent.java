// Stand-in for the WebRTC library (org.webrtc): the selected ICE candidate pair event; the stand-in pairs without ICE and never makes one.
package org.webrtc;

public final class CandidatePairChangeEvent {
}
