// Stand-in for the WebRTC library (org.webrtc): a media stream; the data-channel-only stand-in never makes one.
package org.webrtc;

public class MediaStream {
}
