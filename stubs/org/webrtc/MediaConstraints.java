// Stand-in for the WebRTC library (org.webrtc): optional key/value constraints given to createOffer/createAnswer.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    /** A constraint; the stand-in's offers and answers heed none. */
    public static class KeyValuePair {
        public KeyValuePair(String key, String value) {
        }
    }

    public final List<KeyValuePair> optional = new ArrayList<>();
}
