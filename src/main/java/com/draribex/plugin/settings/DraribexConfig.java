/*
 * Carries the plugin's startup configuration as plain fields read through getters. The instance
 * initializer fills every field with a default, then either a deprecated constructor overrides a
 * few of them or the private constructor copies values from Builder. Builder keeps its own
 * defaults and takes chained setters, most of which ignore a null string, and build() passes the
 * builder to that constructor. analyticsUrl, cmsdBitrate and withCredentials have no Builder
 * setter, so a built config keeps their initial values. Once built, only checkUrls,
 * ignoreTokenInUrls and lowLatency can be changed through setters.
 */
package com.draribex.plugin.settings;

import com.draribex.plugin.utils.MyLogger;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;

public class DraribexConfig {
    public String videoID;
    public String draribexKey;
    public boolean activated;
    public String  analyticsUrl;
    public String analyticsVideoID;
    public boolean p2pActivated;
    public boolean sendingActivated;
    /**
     * Only stored here; this class never passes the level on to MyLogger.
     */
    public int logLevel;
    /**
     * This class enforces no range on this value; the initializer and Builder both start it at
     * 0.5.
     */
    public double maxUploadPercent;
    /**
     * Filled from Builder.tracker; getController and getTracker both return this same field.
     */
    public String controller;
    public boolean checkUrls;
    /**
     * Never null when it is set through setIgnoreTokenInUrls or the Builder, because both map null
     * to an empty string.
     */
    public String ignoreTokenInUrls;
    public boolean externalLive;
    public boolean lowLatency;
    public String lowLatencyMode;
    /**
     * Set through the Builder but has no getter in this class, so readers use the public field
     * directly; the same holds for p2pOptimizedStart.
     */
    public double lowLatencyBufferLimit;
    public boolean p2pOptimizedStart;
    public boolean cellularActivated;
    /**
     * Kept as a raw string; this class never parses it.
     */
    public String p2pConfigurations;
    public boolean cmsdBitrate;
    public boolean noManifestMode;
    public int maxMemoryAllocation;
    public int numberOfSegmentsToKeep;
    /**
     * After a Builder build this is the builder's own list object, not a copy; see Builder.build.
     */
    public ArrayList<String> collections;
    public boolean validateData;
    /**
     * Not assigned in the initializer, so it is false unless a deprecated constructor that takes
     * withCredentials sets it; Builder has no setter for it.
     */
    public boolean withCredentials;


    //Defaults
    {
        // The initializer runs before every constructor body, so each constructor only overrides
        // the fields it assigns. collections starts as an empty list, which the Builder path
        // replaces with the builder's list.
        videoID = "";
        draribexKey = "";
        analyticsUrl = "";
        analyticsVideoID = "";
        activated = true;
        externalLive = false;
        p2pActivated = true;
        maxUploadPercent = 0.5;
        controller = "";
        checkUrls = false;
        ignoreTokenInUrls = "";
        sendingActivated = true;
        cellularActivated = true;
        logLevel = MyLogger.LOG_LEVEL_INFOS;
        lowLatency = false;
        lowLatencyMode = "default";
        lowLatencyBufferLimit = 200;
        p2pOptimizedStart = false;
        p2pConfigurations = "";
        cmsdBitrate = false;
        noManifestMode = false;
        maxMemoryAllocation = 64;
        numberOfSegmentsToKeep = 20;
        validateData = false;
        collections = new ArrayList<>();
    }
    /**
     * Every field other than videoID and draribexKey keeps its initializer default, for example
     * activated true and maxUploadPercent 0.5.
     */
    @Deprecated
    public DraribexConfig(String videoID, String draribexKey) {
        this.videoID = videoID;
        this.draribexKey = draribexKey;
    }
    /**
     * Sets the listed switches and identifiers; controller stays empty and lowLatency false, as
     * set by the initializer.
     */
    @Deprecated
    public DraribexConfig(String videoID, String draribexKey, String analyticsVideoID, boolean activated, boolean withCredentials, boolean externalLive, boolean p2pActivated, double maxUploadPercent) {
        this.videoID = videoID;
        this.draribexKey = draribexKey;
        this.activated = activated;
        this.withCredentials = withCredentials;
        this.externalLive = externalLive;
        this.p2pActivated = p2pActivated;
        this.maxUploadPercent = maxUploadPercent;
        this.analyticsVideoID = analyticsVideoID;
    }
    /**
     * Same as the previous constructor, plus the controller endpoint.
     */
    @Deprecated
    public DraribexConfig(String videoID, String draribexKey, String analyticsVideoID, boolean activated, boolean withCredentials, boolean externalLive, boolean p2pActivated, double maxUploadPercent, String controller) {
        this.videoID = videoID;
        this.draribexKey = draribexKey;
        this.activated = activated;
        this.withCredentials = withCredentials;
        this.externalLive = externalLive;
        this.p2pActivated = p2pActivated;
        this.maxUploadPercent = maxUploadPercent;
        this.controller = controller;
        this.analyticsVideoID = analyticsVideoID;
    }
    /**
     * Adds lowLatency on top of the previous constructor; lowLatencyMode still stays "default"
     * because no argument sets it.
     */
    @Deprecated
    public DraribexConfig(String videoID, String draribexKey, String analyticsVideoID, boolean activated, boolean withCredentials, boolean externalLive, boolean p2pActivated, double maxUploadPercent, String controller, boolean lowLatency) {
        this.videoID = videoID;
        this.draribexKey = draribexKey;
        this.activated = activated;
        this.withCredentials = withCredentials;
        this.externalLive = externalLive;
        this.p2pActivated = p2pActivated;
        this.maxUploadPercent = maxUploadPercent;
        this.controller = controller;
        this.lowLatency = lowLatency;
        this.analyticsVideoID = analyticsVideoID;
    }

    /**
     * Runs after the initializer and copies builder values field by field, so any field not copied
     * here keeps its initializer value. collections is assigned by reference, which means this
     * config and the builder hold the same list.
     */
    private DraribexConfig(Builder builder){
        this.draribexKey = builder.draribexKey;
        this.videoID = builder.videoID;
        this.analyticsVideoID = builder.analyticsVideoID;
        this.activated = builder.activated;
        this.externalLive = builder.externalLive;
        this.p2pActivated = builder.p2pActivated;
        this.maxUploadPercent = builder.maxUploadPercent;
        // The builder keeps the endpoint under the name tracker; setTracker and setController both
        // write to it.
        this.controller = builder.tracker;
        this.checkUrls = builder.checkUrls;
        this.ignoreTokenInUrls = builder.ignoreTokenInUrls;
        this.sendingActivated = builder.sendingActivated;
        this.cellularActivated = builder.cellularActivated;
        this.p2pConfigurations = builder.p2pConfigurations;
        this.collections = builder.collections;
        this.logLevel = builder.logLevel;
        this.lowLatency = builder.lowLatency;
        this.lowLatencyMode = builder.lowLatencyMode;
        this.lowLatencyBufferLimit = builder.lowLatencyBufferLimit;
        this.p2pOptimizedStart = builder.p2pOptimizedStart;
        this.noManifestMode = builder.noManifestMode;
        this.validateData = builder.validateData;
        this.maxMemoryAllocation = builder.maxMemoryAllocation;
        this.numberOfSegmentsToKeep = builder.numberOfSegmentsToKeep;
    }

    public int getMaxMemoryAllocation() {
        return maxMemoryAllocation;
    }

    public int getNumberOfSegmentsToKeep() {
        return numberOfSegmentsToKeep;
    }


    public boolean isExternalLive() {
        return externalLive;
    }

    public String getAnalyticsVideoID() {
        return analyticsVideoID;
    }

    public int getLogLevel() {
        return this.logLevel;
    }

    public String getVideoID() {
        return videoID;
    }

    public String getDraribexKey() {
        return draribexKey;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isWithCredentials() {
        return withCredentials;
    }

    public boolean isP2pActivated() {
        return p2pActivated;
    }

    public boolean isSendingActivated() {
        return sendingActivated;
    }

    /**
     * Returns the same value as isLowLatency; both forms read the same field.
     */
    public boolean getLowLatency() {
        return lowLatency;
    }

    public boolean isLowLatency() {
        return lowLatency;
    }

    public String getLowLatencyMode() {
        return lowLatencyMode;
    }

    public boolean isCellularActivated() {
        return cellularActivated;
    }

    public double getMaxUploadPercent() {
        return maxUploadPercent;
    }

    public String getAnalyticsURL() {
        return analyticsUrl;
    }

    public String getController() {
        return controller;
    }

    /**
     * Alias of getController; both return the controller field.
     */
    public String getTracker() {
        return controller;
    }

    public boolean getCheckUrls() {
        return checkUrls;
    }

    public String getIgnoreTokenInUrls() {
        return ignoreTokenInUrls;
    }

    /**
     * Same value as getCheckUrls.
     */
    public boolean isCheckUrls() {
        return checkUrls;
    }

    public void setCheckUrls(boolean checkUrls) {
        this.checkUrls = checkUrls;
    }

    public void setIgnoreTokenInUrls(String ignoreTokenInUrls) {
        // Null is stored as an empty string, matching the Builder setter of the same name.
        this.ignoreTokenInUrls = ignoreTokenInUrls == null ? "" : ignoreTokenInUrls;
    }

    public void setLowLatency(boolean lowLatency) {
        this.lowLatency = lowLatency;
    }

    public boolean isCmsdBitrate() {
        return cmsdBitrate;
    }

    public String getP2PConfigurations() {
        return p2pConfigurations;
    }

    public boolean isNoManifestMode() {
        return noManifestMode;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this config.
     */
    public ArrayList<String> getCollections() {
        return collections;
    }

    public boolean isValidateData() {
        return validateData;
    }

    /**
     * Renders a subset of the fields through Guava's MoreObjects helper. draribexKey appears in
     * the output as is, while p2pOptimizedStart, lowLatencyBufferLimit, p2pConfigurations,
     * collections, noManifestMode and validateData are not listed.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("videoID", videoID)
                .add("draribexKey", draribexKey)
                .add("analyticsURL", analyticsUrl)
                .add("analyticsVideoID", analyticsVideoID)
                .add("activated", activated)
                .add("withCredentials", withCredentials)
                .add("externalLive", externalLive)
                .add("p2pActivated", p2pActivated)
                .add("maxUploadPercent", maxUploadPercent)
                .add("controller", controller)
                .add("checkUrls", checkUrls)
                .add("ignoreTokenInUrls", ignoreTokenInUrls)
                .add("sendingActivated", sendingActivated)
                .add("cellularActivated", cellularActivated)
                .add("logLevel", logLevel)
                .add("lowLatency", lowLatency)
                .add("lowLatencyMode", lowLatencyMode)
                .add("cmsdBitrate", cmsdBitrate)
                .add("maxMemoryAllocation", maxMemoryAllocation)
                .add("numberOfSegmentsToKeep", numberOfSegmentsToKeep)
                .toString();
    }

    /**
     * Builder defaults repeat the outer initializer. String setters ignore null and keep the
     * current value, except setIgnoreTokenInUrls, which stores "".
     */
    public static class Builder {
        String videoID;
        String draribexKey;
        String analyticsVideoID;
        boolean activated;
        boolean externalLive;
        boolean p2pActivated;
        double maxUploadPercent;
        /**
         * Copied into the config's controller field by build.
         */
        String tracker;
        boolean checkUrls;
        String ignoreTokenInUrls;
        boolean sendingActivated;
        boolean cellularActivated;
        int logLevel;
        boolean lowLatency;
        String lowLatencyMode;
        double lowLatencyBufferLimit;
        boolean p2pOptimizedStart;
        int maxMemoryAllocation;
        int numberOfSegmentsToKeep;
        String p2pConfigurations;
        /**
         * Each builder starts with its own empty list; setCollections replaces it and
         * addCollection adds to it.
         */
        ArrayList<String> collections;
        boolean noManifestMode;
        boolean validateData;

        //Defaults
        {
            videoID = "";
            draribexKey = "";
            analyticsVideoID = "";
            activated = true;
            externalLive = false;
            p2pActivated = true;
            maxUploadPercent = 0.5;
            tracker = "";
            checkUrls = false;
            ignoreTokenInUrls = "";
            sendingActivated = true;
            cellularActivated = true;
            logLevel = MyLogger.LOG_LEVEL_INFOS;
            lowLatency = false;
            lowLatencyMode = "default";
            lowLatencyBufferLimit = 200;
            p2pOptimizedStart = false;
            maxMemoryAllocation = 64;
            numberOfSegmentsToKeep = 20;
            p2pConfigurations = "";
            collections = new ArrayList<>();
            noManifestMode = false;
            validateData = false;
        }


        /**
         * draribexKey is stored as given, even if null, because no other setter here writes it and
         * so no null fallback applies.
         */
        public Builder(String draribexKey) {
            this.draribexKey = draribexKey;
        }

        public Builder setVideoID(String videoID){
            // A null argument keeps the current value, which starts as an empty string.
            this.videoID = videoID == null ? this.videoID : videoID;
            return this;
        }

        public Builder setActivated(boolean activated){
            this.activated = activated;
            return this;
        }
        public Builder setLowLatency(boolean lowLatency){
            this.lowLatency = lowLatency;
            return this;
        }

        public Builder setTracker(String tracker){
            // setTracker and setController write the same field, so whichever is called last wins.
            this.tracker = tracker == null ? this.tracker : tracker;
            return this;
        }

        public Builder setController(String controller){
            this.tracker = controller == null ? this.tracker : controller;
            return this;
        }

        public Builder setExternalLive(boolean externalLive){
            this.externalLive = externalLive;
            return this;
        }

        public Builder setP2pActivated(boolean p2pActivated){
            this.p2pActivated = p2pActivated;
            return this;
        }

        public Builder setSendingActivated(boolean sendingActivated){
            this.sendingActivated = sendingActivated;
            return this;
        }

        public Builder setCellularActivated(boolean cellularActivated){
            this.cellularActivated = cellularActivated;
            return this;
        }

        public Builder setMaxUploadPercent(double maxUploadPercent){
            this.maxUploadPercent = maxUploadPercent;
            return this;
        }

        public Builder setAnalyticsVideoID(String analyticsVideoID){
            this.analyticsVideoID = analyticsVideoID == null ? this.analyticsVideoID : analyticsVideoID;
            return this;
        }

        public Builder setCheckUrls(boolean checkUrls) {
            this.checkUrls = checkUrls;
            return this;
        }

        public Builder setIgnoreTokenInUrls(String ignoreTokenInUrls) {
            this.ignoreTokenInUrls = ignoreTokenInUrls == null ? "" : ignoreTokenInUrls;
            return this;
        }

        public Builder setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setLowLatencyMode(String lowLatencyMode) {
            // Both null and empty keep the current mode, so the mode can never be cleared; for
            // example, setLowLatencyMode("") leaves "default" in place.
            this.lowLatencyMode = lowLatencyMode == null || lowLatencyMode.isEmpty() ? this.lowLatencyMode : lowLatencyMode;
            return this;
        }

        public Builder setLowLatencyBufferLimit(double lowLatencyBufferLimit) {
            this.lowLatencyBufferLimit = lowLatencyBufferLimit;
            return this;
        }

        public Builder setP2POptimizedStart(boolean p2pOptimizedStart) {
            this.p2pOptimizedStart = p2pOptimizedStart;
            return this;
        }

        public Builder setNoManifestMode(Boolean noManifestMode) {
            // Takes a boxed Boolean so that null can mean "keep the current value"; a non-null
            // value is unboxed and stored.
            this.noManifestMode = noManifestMode == null ? this.noManifestMode : noManifestMode;
            return this;
        }

        public Builder setMaxMemoryAllocation(int maxMemoryAllocation) {
            this.maxMemoryAllocation = maxMemoryAllocation;
            return this;
        }

        public Builder setNumberOfSegmentsToKeep(int numberOfSegmentsToKeep) {
            this.numberOfSegmentsToKeep = numberOfSegmentsToKeep;
            return this;
        }

        public Builder setP2PConfiguration(String p2pConfigurations) {
            this.p2pConfigurations = p2pConfigurations == null ? this.p2pConfigurations : p2pConfigurations;
            return this;
        }

        public Builder setCollections(ArrayList<String> collections) {
            // Stores the caller's list itself, so a later addCollection also changes that list.
            this.collections = collections == null ? this.collections : collections;
            return this;
        }

        public Builder addCollection(String collection) {
            // Skips null, empty and already present names, which keeps entries unique; adding "a"
            // twice leaves one "a". The duplicate check is a linear contains scan.
            if (collection != null && !collection.isEmpty() && !collections.contains(collection)) {
                collections.add(collection);
            }
            return this;
        }

        public Builder setValidateData(boolean validateData) {
            this.validateData = validateData;
            return this;
        }

        /**
         * Each call creates a new config but hands over the same collections list. Configs built
         * from one builder therefore share that list, and addCollection calls made after build
         * reach all of them.
         */
        public DraribexConfig build(){
            return new DraribexConfig(this);
        }
    }
}
