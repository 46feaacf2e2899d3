/*
 * Holds the mutable runtime settings of the plugin, together with the per-request checks that read
 * them. Fields start from their initializers and the constructor and are then changed through
 * setters; setLogLevel also updates MyLogger's shared level. setPrevents parses JSON rules into
 * Prevent objects, and validatePrevents tests a segment, timestamp or URL object against them,
 * rejecting on the first blocking rule. shouldSend combines the sending switches with the current
 * network type, which checkCellular reads from the system and caches in cellular. transformUrl
 * strips the ignoreTokenInUrls pattern from URLs, and getGeneralSettingsString renders a text
 * dump.
 */
package com.draribex.plugin.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draribex.plugin.core.models.Prevent;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live plugin settings. Some defaults differ from DraribexConfig: maxUploadPercent is 1 here and
 * 0.5 there, and cmsdBitrate is true here and false there.
 */
public class GeneralSettings {
    public String videoID = "";
    public String draribexKey = "";
    public boolean activated;
    public String analyticsVideoID = "";
    public String analyticsUrl = "";
    /**
     * Default endpoint, used until setTracker replaces it.
     */
    public String tracker = "wss://controller-ws.playnode.example/";
    public boolean p2pActivated;
    public boolean p2pOptimizedStart = false;
    public boolean sendingActivated;
    public boolean cellularActivated;
    public int logLevel = MyLogger.LOG_LEVEL_INFOS;
    /**
     * Values keyed by media type, 1.0 for video, audio, text and other by default; setIndexDiff
     * replaces the whole map.
     */
    private HashMap<String, Double> indexDiff = defaultIndexDiff();
    /**
     * Only zero is treated specially in this class: shouldSend returns false for it.
     */
    public double maxUploadPercent = 1;
    /**
     * Filled only by setPrevents and read by validatePrevents.
     */
    public ArrayList<Prevent> prevents = new ArrayList<>();
    /**
     * Last network type seen by checkCellular: true on mobile and false on Wi-Fi. It keeps its old
     * value when the type cannot be read.
     */
    public boolean cellular = false;
    public boolean lowLatency = false;
    public String lowLatencyMode = "default";
    public boolean cmsdBitrate = true;
    public boolean noManifestMode = false;
    public int maxMemoryAllocation = 64;
    public int numberOfSegmentsToKeep = 20;
    public double lowLatencyBufferLimit = 200;
    public String p2pConfigurations = "";
    public ArrayList<String> collections = new ArrayList<>();
    public boolean validateData = false;
    /**
     * checkUrls and withCredentials are boxed, so their setters accept null and their getters can
     * return it.
     */
    public Boolean checkUrls = false;
    public String ignoreTokenInUrls = "";
    public Boolean withCredentials = false;
    public boolean retryOnHttpErrors = true;
    public boolean forceP2P = false;

    /**
     * Sets the four switches to true; every other field comes from its initializer.
     */
    public GeneralSettings() {
        activated = true;
        p2pActivated = true;
        sendingActivated = true;
        cellularActivated = true;
    }

    /**
     * Because the method is final, the call from the indexDiff field initializer during
     * construction always runs this body. Each call returns a new map, so changing the result does
     * not affect later calls.
     */
    public final HashMap<String, Double> defaultIndexDiff() {
        HashMap<String, Double> resp = new HashMap<>();
        resp.put("video", 1.0);
        resp.put("audio", 1.0);
        resp.put("text", 1.0);
        resp.put("other", 1.0);
        return resp;
    }

    public boolean checkCellular(CoreFactory factory) {
        ConnectivityManager connMgr =
                (ConnectivityManager) factory.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service or an active network, the previous cellular value is
        // returned unchanged.
        if (connMgr == null) return cellular;
        @SuppressLint("MissingPermission") NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) return cellular;
        // Network types other than Wi-Fi and mobile, such as Ethernet, leave cellular as it was.
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            cellular = false;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            cellular = true;
        }
        return cellular;
    }

    public boolean isCellularActivated() {
        return cellularActivated;
    }

    public void setCellularActivated(boolean cellularActivated) {
        this.cellularActivated = cellularActivated;
    }

    /**
     * Returns the stored map itself, so edits made by the caller change these settings.
     */
    public HashMap<String, Double> getIndexDiff() {
        return indexDiff;
    }

    public void setIndexDiff(HashMap<String, Double> indexDiff) {
        this.indexDiff = indexDiff;
    }

    public String getVideoID() {
        return videoID;
    }

    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }

    public String getDraribexKey() {
        return draribexKey;
    }

    public void setDraribexKey(String draribexKey) {
        this.draribexKey = draribexKey;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isP2pActivated() {
        return p2pActivated;
    }

    public void setP2pActivated(boolean p2pActivated) {
        this.p2pActivated = p2pActivated;
    }

    public boolean isSendingActivated() {
        return sendingActivated;
    }

    public void setSendingActivated(boolean sendingActivated) {
        this.sendingActivated = sendingActivated;
    }

    public String getAnalyticsVideoID() {
        return analyticsVideoID;
    }

    public void setAnalyticsVideoID(String analyticsVideoID) {
        this.analyticsVideoID = analyticsVideoID;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        // Also writes the static MyLogger.logLevel, so the new level applies to all logging and
        // not just to this object.
        MyLogger.logLevel = logLevel;
    }

    public void setMaxUploadPercent(double maxUploadPercent) {
        this.maxUploadPercent = maxUploadPercent;
    }

    public double getMaxUploadPercent() {
        return maxUploadPercent;
    }

    public String getTracker() {
        return tracker;
    }

    public void setTracker(String tracker) {
        this.tracker = tracker;
    }

    public String getAnalyticsUrl() {
        return analyticsUrl;
    }

    public void setAnalyticsUrl(String analyticsUrl) {
        this.analyticsUrl = analyticsUrl;
    }

    public void setPrevents(JSONArray rules) {
        // Clears first, so each call replaces the whole rule set. A rule missing any of the five
        // keys is skipped without notice, and a rule that fails Prevent.isValid is dropped.
        prevents.clear();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule.has("start") && rule.has("end") && rule.has("type") && rule.has("urlTemplate") && rule.has("isExclude")) {
                // Because the key's presence was checked above, isExclude falls back to true only
                // when its value cannot be read as a boolean.
                Prevent prevent = new Prevent(rule.optString("start"), rule.optString("end"), rule.optString("type"), rule.optBoolean("isExclude", true), rule.optString("urlTemplate"));
                if (prevent.isValid()) {
                    prevents.add(prevent);
                }
            }
        }
    }

    // Returns false when the object falls under one of the configured prevent rules.
    public boolean validatePrevents(JSONObject obj) {
        // Any Error thrown while checking, not only a ParseException, ends the loop and makes the
        // method return true, so later rules are not checked.
        try {
            // Rules are checked in list order, and the first rule that blocks returns false; an
            // object that no rule blocks returns true.
            for (int i = 0; i < prevents.size(); i++) {
                Prevent p = prevents.get(i);
                if (p.getType().equals("segment") && obj.has("segment")) {
                    // Inclusive range: with start 10 and end 20, segments 10 through 20 are
                    // blocked and segment 21 passes.
                    if (p.getStartL() <= obj.optLong("segment") && obj.optLong("segment") <= p.getEndL()) {
                        return false;
                    }
                } else if (p.getType().equals("timestamp") && obj.has("timestamp")) {
                    if (p.getStartL() <= obj.optLong("timestamp") && obj.optLong("timestamp") <= p.getEndL()) {
                        return false;
                    }
                } else if (p.getType().equals("urlTemplate")) {
                    if (obj.has("url")) {
                        String urlPattern = "^"
                                + p.getUrlTemplate().replaceAll("[-/\\^$+?.()|\\[\\]{}\\\\]", "\\\\$0").
                                replaceAll("\\*", ".*")
                                + "$";
                        // With isExclude true, a matching URL is blocked; with false, the template
                        // acts as an allow pattern and any URL that does not match is blocked.
                        // Objects without a url key pass this rule.
                        if (((obj.optString("url").matches(urlPattern)) && p.isExclude())
                                || ((!obj.optString("url").matches(urlPattern)) && !p.isExclude())) {
                            return false;
                        }
                    }
                } else if (p.getType().equals("time")) {
                    try {
                        Date now = new Date();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // A start of the form HH:mm:ss makes a daily window. The current UTC time
                        // of day and both bounds are placed on 1970-01-01 and compared with
                        // exclusive bounds, so 08:00:00 to 09:00:00 blocks at 08:30:00 but not at
                        // exactly 08:00:00.
                        if (p.getStart().matches("^(\\d{2}:\\d{2}:\\d{2})$")) {
                            String time = simpleDateFormat.format(now);
                            Date dateStart = utcFormat.parse("1970-01-01" + "T" + p.getStart() + "Z");
                            Date dateEnd = utcFormat.parse("1970-01-01" + "T" + p.getEnd() + "Z");
                            Date dateNow = utcFormat.parse("1970-01-01" + "T" + time + "Z");
                            if (dateStart.compareTo(dateNow) < 0 && dateEnd.compareTo(dateNow) > 0)
                                return false;
                        } else {
                            // Otherwise start and end must be full yyyy-MM-dd'T'HH:mm:ss'Z' UTC
                            // timestamps, compared against now with exclusive bounds. A parse
                            // failure skips only this rule.
                            Date dateStart = utcFormat.parse(p.getStart());
                            Date dateEnd = utcFormat.parse(p.getEnd());
                            if (dateStart.compareTo(now) < 0 && dateEnd.compareTo(now) > 0)
                                return false;
                        }
                    } catch (ParseException ignored) {
                    }
                }
            }
        } catch (Error ignored) {
        }
        return true;
    }

    public boolean shouldSend(CoreFactory factory) {
        // Refreshes cellular before deciding. For example, with sending on, maxUploadPercent 0.5
        // and a mobile network with cellularActivated false, the result is false; the same
        // settings on Wi-Fi give true.
        checkCellular(factory);
        if (!sendingActivated) return false;
        // Exact comparison with zero, so any other value, negative ones included, passes this
        // check.
        if (maxUploadPercent == 0) return false;
        return !cellular || cellularActivated;
    }

    public boolean isLowLatency() {
        return lowLatency;
    }

    public void setLowLatency(boolean lowLatency) {
        this.lowLatency = lowLatency;
    }

    /**
     * Returns the cached value without querying the system; call checkCellular or shouldSend first
     * to get a fresh one.
     */
    public boolean isCellular() {
        return cellular;
    }

    public double getLowLatencyBufferLimit() {
        return lowLatencyBufferLimit;
    }

    public void setLowLatencyBufferLimit(double lowLatencyBufferLimit) {
        this.lowLatencyBufferLimit = lowLatencyBufferLimit;
    }

    public String getLowLatencyMode() {
        return lowLatencyMode;
    }

    public void setLowLatencyMode(String lowLatencyMode) {
        this.lowLatencyMode = lowLatencyMode;
    }

    public boolean isP2pOptimizedStart() {
        return p2pOptimizedStart;
    }

    public void setP2pOptimizedStart(boolean p2pOptimizedStart) {
        this.p2pOptimizedStart = p2pOptimizedStart;
    }

    public boolean isCmsdBitrate() {
        return cmsdBitrate;
    }

    public void setCmsdBitrate(boolean cmsdBitrate) {
        this.cmsdBitrate = cmsdBitrate;
    }

    public String getP2PConfigurations() {
        return p2pConfigurations;
    }

    public void setP2PConfigurations(String p2pConfigurations) {
        this.p2pConfigurations = p2pConfigurations;
    }

    public boolean isNoManifestMode() {
        return noManifestMode;
    }

    public void setNoManifestMode(boolean noManifestMode) {
        this.noManifestMode = noManifestMode;
    }

    public int getMaxMemoryAllocation() {
        return maxMemoryAllocation;
    }

    public void setMaxMemoryAllocation(int maxMemoryAllocation) {
        this.maxMemoryAllocation = maxMemoryAllocation;
    }

    public int getNumberOfSegmentsToKeep() {
        return numberOfSegmentsToKeep;
    }

    public void setNumberOfSegmentsToKeep(int numberOfSegmentsToKeep) {
        this.numberOfSegmentsToKeep = numberOfSegmentsToKeep;
    }

    public ArrayList<String> getCollections() {
        return collections;
    }

    public void setCollections(ArrayList<String> collections) {
        // Stores the given list itself, and null is accepted.
        this.collections = collections;
    }

    public boolean isValidateData() {
        return validateData;
    }

    public void setValidateData(boolean validateData) {
        this.validateData = validateData;
    }

    public void setCheckUrls(Boolean checkUrls){
        this.checkUrls = checkUrls;
    }
    public Boolean getCheckUrls() {
        return checkUrls;
    }

    /**
     * Accepts null, unlike DraribexConfig's setter; transformUrl then fails inside its catch and
     * returns the url unchanged.
     */
    public void setIgnoreTokenInUrls(String ignoreTokenInUrls){
        this.ignoreTokenInUrls = ignoreTokenInUrls;
    }

    public String getIgnoreTokenInUrls(){
        return this.ignoreTokenInUrls;
    }

    public void setWithCredentials(Boolean withCredentials){
        this.withCredentials = withCredentials;
    }
    public Boolean getWithCredentials(){
        return this.withCredentials;
    }
    public boolean isRetryOnHTTPErrors(){
        return this.retryOnHttpErrors;
    }
    public void setRetryOnHTTPErrors(boolean retryOnHttpErrors){
        this.retryOnHttpErrors = retryOnHttpErrors;
    }

    /**
     * ignoreTokenInUrls is treated as a regular expression, and every match is removed; the
     * pattern token=[^&]* turns a.m3u8?token=xyz into a.m3u8?. A malformed pattern or a null
     * argument is caught and logged, and the url is returned as passed in.
     */
    public String transformUrl(String url) {
        try {
            url = url.replaceAll(this.ignoreTokenInUrls, "");
        }
        catch (Exception e) {
            MyLogger.error("TransformUrl", e.getMessage());
        }

        return url;
    }

    /**
     * The dump includes draribexKey as is.
     */
    public String getGeneralSettingsString() {
		// Built by string concatenation, one line per field. prevents, indexDiff, collections and
		// several other fields are not included.
		String resp = "-------------------------------\n--------PLAYNODE CONFIG--------\n-------------------------------\n";
		
		resp += "Activated : " + activated + "\n";
		resp += "Analytics URL : " + analyticsUrl + "\n";
		resp += "Analytics Video ID : " + analyticsVideoID + "\n";
		resp += "Cellular activated : " + cellularActivated + "\n";
		resp += "Check Urls : " + checkUrls + "\n";
		resp += "CMSD Bitrate : " + cmsdBitrate + "\n";
		resp += "Ignore Token in URLs : " + ignoreTokenInUrls + "\n";
		resp += "Log Level : " + logLevel + "\n";
        resp += "Low Latency: " + lowLatency + "\n";
        resp += "Low Latency Mode : " + lowLatencyMode + "\n";
		resp += "Max Upload Percent : " + maxUploadPercent + "\n";
		resp += "P2P activated : " + p2pActivated + "\n";
		resp += "Sending activated : " + sendingActivated + "\n";
        resp += "Playnode Activated : " + activated + "\n";
        resp += "PLAYNODE Key: " + draribexKey + "\n";
        resp += "Tracker: " + tracker + "\n";
        resp += "Video ID: " + videoID + "\n";
        resp += "With Credentials: " + withCredentials + "\n";
		resp += "maxMemoryAllocation" + maxMemoryAllocation + "\n";
        resp += "numberOfSegmentsToKeep" + numberOfSegmentsToKeep + "\n";

		return resp;
	}
}
