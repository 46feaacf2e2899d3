// Stand-in for the WebRTC library (org.webrtc): optional key/value constraints given to createOffer/createAnswer.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> optional = new ArrayList<>();
}
