package com.draribex.plugin.core.net;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This extends Throwable, not Exception, so catch (Exception) blocks do not catch it. The fields
 * are final, but the map and the body array are kept as passed in.
 */
public final class InvalidHTTPResponseException extends Throwable {
  /** The HTTP status code. */
  public final int responseCode;

  /** The HTTP status message. */
  public final String responseMessage;

  /** The HTTP headers. */
  public final Map<String, List<String>> headerFields;

  /** The HTTP response body. */
  public final byte[] responseBody;

  /**
   * Creates an instance with a {@link #responseCode}, {@link #responseMessage},
   * {@link #headerFields} and {@link #responseBody}
   *
   * @param responseCode The HTTP status code.
   * @param responseMessage The HTTP status message.
   * @param headerFields The HTTP header fields.
   * @param responseBody The HTTP response body.
   */
  public InvalidHTTPResponseException(
          int responseCode,
          String responseMessage,
          Map<String, List<String>> headerFields,
          byte[] responseBody) {
    this.responseCode = responseCode;
    this.responseMessage = responseMessage;
    this.headerFields = headerFields;
    this.responseBody = responseBody;
  }

  @Override
  public String toString() {
    // The body is printed as a list of numbers, one per byte, so a large error body makes a very
    // long string.
    return "InvalidHTTPResponseException{" +
            "responseCode=" + responseCode +
            ", responseMessage='" + responseMessage + '\'' +
            ", headerFields=" + headerFields  +
            ", responseBody="+ Arrays.toString(responseBody) +
            '}';
  }
}
