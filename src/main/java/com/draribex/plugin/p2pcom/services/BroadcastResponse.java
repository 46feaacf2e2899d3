/*
 * Pairs a success flag with a WebRTC send result in one package-private value object.
 */
package com.draribex.plugin.p2pcom.services;

import com.draribex.plugin.p2pcom.models.WebRTCSendReturnValue;

class BroadcastResponse {
  public boolean success;
  public WebRTCSendReturnValue sendResult;

  public BroadcastResponse(boolean success, WebRTCSendReturnValue sendResult) {
    this.success = success;
    this.sendResult = sendResult;
  }
}
