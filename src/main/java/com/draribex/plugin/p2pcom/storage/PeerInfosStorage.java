/*
 * Holds the local peer's state: its uuid, its segment and transfer counters, a list of recent
 * uploads, and its group and P2P flags. The reset methods nest. reset clears the uuid and calls
 * resetData, which zeroes the counters and group fields and then calls resetP2P, which also
 * replaces lastUploads and clears p2pActive. disconnect clears only the uuid and group fields,
 * keeping the counters, lastUploads, p2pActive and groupChangePending. bitrate and
 * lastGroupRequest are changed only by their setters.
 */
package com.draribex.plugin.p2pcom.storage;

import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Date;

public class PeerInfosStorage {
    public P2PFactory factory;
    public MyLogger logger;

    public String uuid;

    public double segmentNumber;
    public double audioSegmentNumber;
    public double download;
    public double upload;
    public double bitrate;
    public double sendableSegments;
    public int videoDurationDownloaded;
    public int sentSegmentCount;
    /**
     * Grows through addLastUpload; nothing in this class removes entries, and only resetP2P swaps
     * in a new empty list.
     */
    public ArrayList<DraribexUpload> lastUploads;


    // P2P ACTIVATION
    public boolean p2pActive;
    public boolean mustReaffectGroup;
    public int initialQuality;
    public Date lastGroupRequest;
    public Date joinedDate;

    // GROUP
    public boolean groupChangePending;
    public boolean hasBeenInGroup;
    /**
     * Every reset path and disconnect put this back to the empty string, not null.
     */
    public String group = "";
    /**
     * -1 after every reset path and after disconnect.
     */
    public int groupTargetQuality;


    public PeerInfosStorage(P2PFactory factory) {
        this.factory = factory;
        // The logger is taken before reset runs, and reset creates lastUploads, so addLastUpload
        // can be used right after construction.
        logger = factory.myLogger();
        reset();
    }

    public void addLastUpload(String segName, long size, Date startDate, Date endDate) {
        lastUploads.add(new DraribexUpload(segName, size, startDate, endDate));
    }

    public void disconnect() {
        // P2P
        uuid = "";
        group = "";
        joinedDate = null;
        groupTargetQuality = -1;
        mustReaffectGroup = false;
        hasBeenInGroup = false;
    }

    public double getAudioSegmentNumber() {
        return audioSegmentNumber;
    }

    public double getBitrate() {
        return bitrate;
    }

    public double getDownload() {
        return download;
    }

    public String getGroup() {
        return group;
    }

    public int getGroupTargetQuality() {
        return groupTargetQuality;
    }

    public Date getJoinedDate() {
        return this.joinedDate;
    }

    public Date getLastGroupRequest() {
        return lastGroupRequest;
    }

    public double getSegmentNumber() {
        return segmentNumber;
    }

    public double getSendableSegments() {
        return sendableSegments;
    }

    /**
     * Returns whole seconds since joinedDate. For example, a join 2,500 ms ago gives 2500 / 1000 =
     * 2.5, which rounds to 3; with no join date the result is 0.
     */
    public double getTimeInGroup() {
        if (joinedDate != null) {
            try {
                Date currentDate = new Date();

                int seconds = Math.round(((float) (currentDate.getTime() - joinedDate.getTime())) / 1000);
                // A join date later than the current clock would give a negative count, so it is
                // clamped to 0.
                if (seconds < 0) seconds = 0;
                return seconds;
            } catch (Throwable e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public double getUpload() {
        return upload;
    }

    public String getUuid() {
        return uuid;
    }

    public int getVideoDurationDownloaded() {
        return videoDurationDownloaded;
    }

    public boolean isHasBeenInGroup() {
        return hasBeenInGroup;
    }

    public boolean isMustReaffectGroup() {
        return mustReaffectGroup;
    }

    public void reset() {
        uuid = "";
        resetData();
    }

    public void resetData() {
        group = "";
        segmentNumber = 0f;
        audioSegmentNumber = 0;
        joinedDate = null;
        upload = 0f;
        download = 0f;
        videoDurationDownloaded = 0;
        sendableSegments = 0;
        groupTargetQuality = -1;
        groupChangePending = false;
        sentSegmentCount = 0;
        // resetData restores this to 4; resetP2P and disconnect leave it untouched.
        initialQuality = 4;
        mustReaffectGroup = false;
        hasBeenInGroup = false;

        // resetP2P repeats several of the assignments above and also replaces lastUploads and
        // clears p2pActive.
        resetP2P();
    }

    public void resetP2P() {
        group = "";
        joinedDate = null;
        // The field gets a new list, so any caller still holding the old list keeps its old
        // entries.
        lastUploads = new ArrayList<>();
        groupTargetQuality = -1;
        groupChangePending = false;
        p2pActive = false;
        mustReaffectGroup = false;
        hasBeenInGroup = false;
    }

    public void setAudioSegmentNumber(double audioSegmentNumber) {
        this.audioSegmentNumber = audioSegmentNumber;
    }

    public void setBitrate(double bitrate) {
        this.bitrate = bitrate;
    }

    public void setDownload(double download) {
        this.download = download;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setGroupTargetQuality(int targetQuality) {
        this.groupTargetQuality = targetQuality;
    }

    public void setHasBeenInGroup(boolean hasBeenInGroup) {
        this.hasBeenInGroup = hasBeenInGroup;
    }

    public void setJoinedDate(Date date) {
        this.joinedDate = date;
    }

    public void setLastGroupRequest(Date date) {
        lastGroupRequest = date;
    }

    public void setMustReaffectGroup(boolean mustReaffectGroup) {
        this.mustReaffectGroup = mustReaffectGroup;
    }

    public void setSegmentNumber(double segmentNumber) {
        this.segmentNumber = segmentNumber;
    }

    public void setSendableSegments(double sendableSegments) {
        this.sendableSegments = sendableSegments;
    }

    public void setUpload(double upload) {
        this.upload = upload;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVideoDurationDownloaded(int videoDurationDownloaded) {
        this.videoDurationDownloaded = videoDurationDownloaded;
    }
}
