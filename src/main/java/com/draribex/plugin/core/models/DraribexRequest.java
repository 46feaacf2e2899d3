/*
 * Describes one media request and where it goes. Both constructors store the media type, index,
 * quality and response type, and set startDate to the moment of construction. Only one of url and
 * peerID is kept, chosen by serverType: "server" keeps the url, "peer" keeps the peer id, and any
 * other value keeps neither. The request id and server are set afterwards through setters. The
 * range comes from the second constructor or setRange. toString lists every field, isOver
 * included.
 */
package com.draribex.plugin.core.models;

import com.google.common.base.MoreObjects;
import com.draribex.plugin.p2pcom.models.Range;

import java.util.Date;

public class DraribexRequest {
    // type of media : video, audio or other
    public String mediaType;

    // index of the segment
    public double index;

    // server or peer
    public String serverType;

    // quality level
    public int quality;

    // the url request
    public String url;

    // server
    public String server;

    // expected response type
    public String responseType;

    // date when request start
    public Date startDate;

    // the id of request
    public int requestID;

    // the peer id
    public String peerID;

    // the range of the segment request
    public Range range;

    /**
     * Builds a request for a whole resource: range stays null, which the HTTP loader reads as
     * "fetch everything".
     */
    public DraribexRequest(String mediaType, String serverType, double index, int quality, String url, String peerID, String responseType) {
        this.mediaType = mediaType;
        this.serverType = serverType;
        this.index = index;
        this.quality = quality;

        // serverType must not be null, since equals is called on it. For a "peer" request the url
        // passed in is dropped, so getUrl returns null unless setUrl is called later.
        if(serverType.equals("server")) {
            this.url = url;
        } else if(serverType.equals("peer")) {
            this.peerID = peerID;
        }

        this.responseType = responseType;

        // startDate is the creation time, not the time loading begins; a loader keeps its own
        // start time.
        startDate = new Date();
    }

    /**
     * Same as the first constructor, plus a byte range. A range with a null end asks for
     * everything from its start onward.
     */
    public DraribexRequest(String mediaType, String serverType, double index, int quality, String url, String peerID, String responseType, Range range) {
        this.mediaType = mediaType;
        this.serverType = serverType;
        this.index = index;
        this.quality = quality;

        if(serverType.equals("server")) {
            this.url = url;
        } else if(serverType.equals("peer")) {
            this.peerID = peerID;
        }

        this.responseType = responseType;

        startDate = new Date();

        this.range = range;
    }

    public int getID() {
        return requestID;
    }

    public double getIndex() {
        return index;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getPeerID() {
        return peerID;
    }

    public int getQuality() {
        return quality;
    }

    public Range getRange() {
        return range;
    }

    public String getServer() {
        return server;
    }

    public String getServerType() {
        return serverType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getUrl() {
        return url;
    }

    public void setID(int id) {
        this.requestID = id;
    }

    /**
     * The index field is a double, but this setter takes an int, so a fractional index can only
     * come from a constructor.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setUrl(String url) {
        this.url= url;
    }

    @Override
    public String toString() {
        // Every field appears in the string, so a peer request shows url as null and a server
        // request shows peerID as null.
        return MoreObjects.toStringHelper(this)
                .add("mediaType", mediaType)
                .add("serverType", serverType)
                .add("index", index)
                .add("quality", quality)
                .add("url", url)
                .add("server", server)
                .add("responseType", responseType)
                .add("ID", requestID)
                .add("isOver", isOver)
                .add("peerID", peerID)
                .add("range", range)
                .add("startDate", startDate)
                .toString();
    }

    public boolean isOver;
}
