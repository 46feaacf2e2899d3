/*
 * Single-method interface for handing a JSON object back with its requestID and udpID.
 */
package com.draribex.plugin.p2pcom.message;

import org.json.JSONObject;

public interface Callback {
    public void callback(String requestID, String udpID, JSONObject appCallback);
}
