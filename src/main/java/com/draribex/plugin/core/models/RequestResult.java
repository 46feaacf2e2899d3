/*
 * Holds the bytes of a finished request and the serverType that supplied them. url is set through
 * setURL; error is only reachable as a public field.
 */
package com.draribex.plugin.core.models;

public class RequestResult {
    public byte[] data;

    public String serverType;

    public String url;

    public Exception error;


    public RequestResult(byte[] data, String serverType) {
        this.data = data;
        this.serverType = serverType;
    }

    public byte[] getData() {
        return data;
    }

    public String getServerType() {
        return serverType;
    }

    public String getURL() {
        return url;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setURL(String url) {
        this.url = url;
    }
}
