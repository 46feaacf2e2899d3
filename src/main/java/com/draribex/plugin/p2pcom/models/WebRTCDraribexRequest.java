/*
 * Tracks one incoming segment request from a peer and the chunks its data arrives in. The
 * constructor reads videoID, segmentNumber, quality and mediaType from the message, seeds the
 * chunk list with a single waiting chunk 0, and takes storageUrl when present. Callers then fetch
 * the chunk to fill through getWaitingChunk, mark chunks as received, test completion with
 * isAllChunkRecieved, and finally join the pieces in byte order with getCompleteData.
 */
package com.draribex.plugin.p2pcom.models;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRTCDraribexRequest {
    public String peerID;
    public String meshID;
    public String requestID;
    public String videoID;
    public double segmentNumber;
    public int quality;
    public String mediaType;
    public String status;
    public long bytesReceived;
    public long bytesSent;
    public long expectedSize;
    public long segmentSize;
    /**
     * Typed as Object, so any value can be stored; it starts null.
     */
    public Object range;
    public long byteStart;
    public long nextChunk;
    public Date startDate;
    public Date endDate;
    public String reason;
    /**
     * The list reference is final but its contents are not: chunks can be added, and
     * getCompleteData reorders them in place.
     */
    public final ArrayList<WebRTCDraribexChunk> chunks;
    public final String storageUrl;
    public boolean dataReady;
    /**
     * Set only through setNumberOfChunk; nothing here ties it to the size of the chunk list.
     */
    public int numberOfChunk;
    public int depth;
    public boolean justBefore;
    public boolean sending;

    /**
     * getString, getDouble and getInt throw JSONException when a key is missing or cannot be
     * converted, so those four fields are required. status, reason and meshID stay null, and
     * bytesSent, byteStart, numberOfChunk and depth stay 0 until set.
     */
    public WebRTCDraribexRequest(String requestID, String peerID, JSONObject message) throws JSONException {
        this.peerID = peerID;
        this.requestID = requestID;
        this.videoID = message.getString("videoID");
        this.segmentNumber = message.getDouble("segmentNumber");
        this.quality = message.getInt("quality");
        this.mediaType = message.getString("mediaType");
        this.bytesReceived = 0;
        this.expectedSize = 0;
        this.segmentSize = 0;
        this.range = null;
        this.nextChunk = 0;
        this.startDate = new Date();
        this.endDate = null;

        this.chunks = new ArrayList<WebRTCDraribexChunk>();
        this.chunks.add(new WebRTCDraribexChunk(0));

        // storageUrl is final, so it is fixed here; an absent key gives the empty string.
        if(message.has("storageUrl")) {
            this.storageUrl = message.getString("storageUrl");
        } else {
            this.storageUrl = "";
        }

        this.dataReady = false;
        this.sending = false;
    }

    public long getByteStart() {
        return byteStart;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public ArrayList<WebRTCDraribexChunk> getChunks() {
        return chunks;
    }

    /**
     * Concatenates every chunk's data in ascending byteStart order. Example: chunks at byteStart
     * 1000 and 0 holding 1000 and 500 bytes give 1500 bytes, with the 500-byte piece first. Every
     * chunk must already hold data, because writing a null array throws NullPointerException.
     */
    public byte[] getCompleteData() throws IOException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // This is the same list, not a copy, so the sort below changes the order seen through
        // getChunks.
        List<WebRTCDraribexChunk> sortedChunks = this.chunks;

        Collections.sort(sortedChunks, (chunk1, chunk2) -> (int) (chunk1.getByteStart() - chunk2.getByteStart()));

        // Write data from each chunk to the output stream
        for (WebRTCDraribexChunk chunk : sortedChunks) {
            outputStream.write(chunk.getData());
        }

        // Convert the output stream to a byte array
        return outputStream.toByteArray();
    }

    public int getDepth() {
        return depth;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getExpectedSize() {
        return expectedSize;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMeshID() {
        return meshID;
    }

    public long getNextChunk() {
        return nextChunk;
    }

    public int getNumberOfChunk() {
        return numberOfChunk;
    }

    public String getPeerID() {
        return peerID;
    }

    public int getQuality() {
        return quality;
    }

    public Object getRange() {
        return range;
    }

    public String getReason() {
        return reason;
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

    public Date getStartDate() {
        return startDate;
    }

    public String getStatus() {
        return status;
    }

    public String getStorageUrl() {
        return storageUrl;
    }

    public String getVideoID() {
        return videoID;
    }

    /**
     * The loop does not stop at the first match, so when several chunks are waiting, the one
     * nearest the end of the list is returned. With none waiting it throws a plain Exception
     * rather than returning null.
     */
    public WebRTCDraribexChunk getWaitingChunk() throws Exception {
        WebRTCDraribexChunk waitingChunk = null;

        for(int i=0; i<this.chunks.size(); i++) {
            if (this.chunks.get(i).getStatus().equals("waiting")) {
                waitingChunk = this.chunks.get(i);
            }
        }

        if(waitingChunk == null) {
            throw new Exception("Error no chunk in waiting state");
        } else {
            return waitingChunk;
        }
    }

    /**
     * Status strings are compared exactly, so only received counts. An empty list yields true; the
     * constructor's initial chunk 0, which starts as waiting, keeps a new request from reporting
     * complete.
     */
    public boolean isAllChunkRecieved() {
        for(int i=0; i<this.chunks.size(); i++) {
            if (!this.chunks.get(i).getStatus().equals("received")) {
                return false;
            }
        }

        return true;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public boolean isJustBefore() {
        return justBefore;
    }

    public boolean isSending() {
        return sending;
    }

    public void setByteStart(long byteStart) {
        this.byteStart = byteStart;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setExpectedSize(long expectedSize) {
        this.expectedSize = expectedSize;
    }

    public void setJustBefore(boolean justBefore) {
        this.justBefore = justBefore;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setMeshID(String meshID) {
        this.meshID = meshID;
    }

    public void setNextChunk(long nextChunk) {
        this.nextChunk = nextChunk;
    }

    public void setNumberOfChunk(int numberOfChunk) {
        this.numberOfChunk = numberOfChunk;
    }

    public void setPeerID(String peerID) {
        this.peerID = peerID;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setRange(Object range) {
        this.range = range;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public void setSegmentNumber(double segmentNumber) {
        this.segmentNumber = segmentNumber;
    }

    public void setSegmentSize(long segmentSize) {
        this.segmentSize = segmentSize;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }

}
