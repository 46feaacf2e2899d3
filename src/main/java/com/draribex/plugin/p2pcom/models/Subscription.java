/*
 * Holds the state of one peer's request for a segment: identifiers, media type, optional byte
 * range and storage URL, plus fields a sender can track, such as the ranges already sent, an
 * offset and a segment size. Everything starts unsent: init is false, dataSent is empty, offset
 * and segmentSize are 0, and there is a dedicated single-thread executor with an isRunning flag
 * set to false. getAsJson turns the request fields into a JSON object, and the accessors read and
 * write the public fields directly.
 */
package com.draribex.plugin.p2pcom.models;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription{

    public String requestID;
    public String peerID;
    public String type;
    public String videoID;
    public double segmentNumber;
    public int quality;
    public boolean init;
    public String storageUrl;
    public Range range;
    public ArrayList<Range> dataSent;
    /**
     * Each subscription owns its own single-thread executor, created in the constructor, so tasks
     * submitted for one subscription run one after another.
     */
    public ExecutorService executor;
    /**
     * Starts false; because it is atomic, it can be read and flipped from several threads without
     * holding a lock.
     */
    public AtomicBoolean isRunning;
    public long segmentSize;
    public long offset = 0;
    public boolean shouldSendSegmentSize = false;

    public Subscription(String peerID, String requestID, String type, String videoID, double segmentNumber, int quality, Range range, String storageUrl) {
        this.peerID = peerID;
        this.requestID = requestID;
        this.type = type;
        this.videoID = videoID;
        this.segmentNumber = segmentNumber;
        this.quality = quality;
        this.range = range;

        this.init = false;

        this.dataSent = new ArrayList<>();

        this.storageUrl = storageUrl;

        this.executor = Executors.newSingleThreadExecutor();
        this.isRunning = new AtomicBoolean(false);
        this.offset = 0;
        this.shouldSendSegmentSize = false;

        this.segmentSize = 0;
        if (range != null && range.getStart() != null) {
            range.getStart().longValue();
        }
    }

    /**
     * Builds the request description. range is added only when present and storageUrl only when it
     * is not empty. storageUrl must be non-null, because a NullPointerException from equals is not
     * caught here. A JSONException, which org.json raises for example for a NaN or infinite
     * segmentNumber, is printed and null is returned, so callers must handle null.
     */
    public JSONObject getAsJson() {
        JSONObject sub = new JSONObject();
        try {
            sub.put("peerID", this.peerID);
            sub.put("requestID", this.requestID);
            sub.put("mediaType", this.type);
            sub.put("videoID", this.videoID);
            sub.put("segmentNumber", this.segmentNumber);
            sub.put("quality", this.quality);

            JSONObject rangeJson = new JSONObject();

            if(this.range != null) {
                rangeJson.put("start", this.range.getStart());
                rangeJson.put("end", this.range.getEnd());
                sub.put("range", rangeJson);
            }

            if(!this.storageUrl.equals("")){
                sub.put("storageUrl", this.storageUrl);
            }

            return sub;
        } catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<Range> getDataSent() {
        return dataSent;
    }

    public long getOffset() {
        return offset;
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

    public String getRequestID() {
        return requestID;
    }

    public double getSegmentNumber() {
        return segmentNumber;
    }

    public long getSegmentSize() {
        return segmentSize;
    }

    public String getStorageUrl() {
        return storageUrl;
    }

    public String getType() {
        return type;
    }

    public String getVideoID() {
        return videoID;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isShouldSendSegmentSize() {
        return shouldSendSegmentSize;
    }

    public void setDataSent(ArrayList<Range> dataSent) {
        this.dataSent = dataSent;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setPeerID(String peerID) {
        this.peerID = peerID;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    /**
     * The long argument is widened into the double field, so segment 7 is stored as 7.0.
     */
    public void setSegmentNumber(long segmentNumber) {
        this.segmentNumber = segmentNumber;
    }

    public void setSegmentSize(long segmentSize) {
        this.segmentSize = segmentSize;
    }

    public void setShouldSendSegmentSize(boolean shouldSendSegmentSize) {
        this.shouldSendSegmentSize = shouldSendSegmentSize;
    }

    public void setStorageUrl(String storageUrl) {
        this.storageUrl = storageUrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }
}
