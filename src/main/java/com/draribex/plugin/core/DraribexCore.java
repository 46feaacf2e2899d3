/*
 * Holds the plugin's core state and services. The constructor builds a CoreFactory of shared
 * services, copies a DraribexConfig into its GeneralSettings and sets up P2P, moving the state
 * from ACTIVATING to ACTIVATE. Callers then download through the load overloads, which delegate to
 * the factory's DownloadController while the state is not RELEASE. The two activation methods flip
 * settings flags and either tear down or reconnect the tracker and peer connections. The
 * statistics getters read from the AnalyticsService held in the same factory.
 */
package com.draribex.plugin.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.draribex.plugin.core.Download.DownloadController;
import com.draribex.plugin.core.Listeners.AnalyticsListener;
import com.draribex.plugin.core.decision.DecisionManager;
import com.draribex.plugin.core.models.RequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.core.services.UtilsService;
import com.draribex.plugin.core.services.VerifyDataService;
import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.manifest.ManifestService;
import com.draribex.plugin.manifest.DraribexManifestParser;
import com.draribex.plugin.p2pcom.DraribexP2P;
import com.draribex.plugin.p2pcom.connection.PeersConnectionManager;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.p2pcom.tracker.Tracker;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.DraribexConfig;
import com.draribex.plugin.settings.VariableSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.io.OutputStream;

/**
 * Entry point for Draribex Plugin.
 */
public abstract class DraribexCore {
    /**
     * Class representing available states for DRARIBEX
     */
    public enum DRARIBEX_STATE {
        /**
         * ACTIVATING covers construction, ACTIVATE is set when the constructor finishes, and
         * RELEASE is set by release(), after which all three load overloads return null.
         */
        ACTIVATING, ACTIVATE, RELEASE
    }

    public DRARIBEX_STATE state;
    public Context context;
    /**
     * Registry shared by every service; several services are given this same instance so they
     * reach one another and one GeneralSettings through it.
     */
    protected CoreFactory factory;
    /**
     * Set from DraribexP2P.isSupported in initP2P and checked by both activation methods before
     * P2P is turned on.
     */
    public boolean p2pSupported = false;

    /**
     * Extra attempts allowed after a first null result in the retrying load overloads, so up to
     * six calls in total.
     */
    public final int maxRetries = 5;

    /**
     * Order matters: loadConfig writes into the factory's GeneralSettings, so initFactory must run
     * first, and initP2P runs after loadConfig so that its setP2pActivated(false) on unsupported
     * devices overrides the configured value.
     */
    public DraribexCore(Context context, DraribexConfig config) {
        MyLogger.infos(C.CORE, "Creating DRARIBEX Core");
        this.state = DRARIBEX_STATE.ACTIVATING;
        this.context = context;
        initFactory();
        this.loadConfig(config);

        this.initP2P();

        MyLogger.infos(C.CORE, "DRARIBEX Core Created");
        this.state = DRARIBEX_STATE.ACTIVATE;
    }

    /**
     * Builds a new CoreFactory and registers one instance of each service in it; calling this
     * again replaces this.factory and every service with fresh instances.
     */
    public final void initFactory(){
        this.factory = new CoreFactory();
        this.factory.setContext(this.context);
        this.factory.setGeneralSettings(new GeneralSettings());
        this.factory.setDownloadController(new DownloadController(this.factory));
        this.factory.setCustomDecision(new StorageCustomDecision());
        this.factory.setDecisionManager(new DecisionManager(factory));
        this.factory.setManifestService(new ManifestService());
        this.factory.setAnalyticsService(new AnalyticsService(factory));
        this.factory.setDraribexManifestParser(new DraribexManifestParser());
        this.factory.setVariableSettings(new VariableSettings(factory));
        this.factory.setVerifyDataService(new VerifyDataService());
        this.factory.setUtilsService(new UtilsService(factory));

        MyLogger.debug(C.CORE, "DRARIBEX Core initialized");
    }

    /**
     * Stores DraribexP2P in the factory before asking whether it is supported, then forces P2P off
     * in settings when it is not, whatever the config asked for.
     */
    public final void initP2P() {
        MyLogger.debug(C.CORE, "Initializing P2P");
        GeneralSettings settings = this.factory.getGeneralSettings();

        MyLogger.debug(C.CORE, "Initializing P2P Settings");

        DraribexP2P draribexP2P = new DraribexP2P(this.factory);
        MyLogger.debug(C.CORE, "Initializing P2P New DraribexP2P");
        this.factory.setP2P(draribexP2P);
        MyLogger.debug(C.CORE, "Initializing P2P Set P2P in Factory");

        this.p2pSupported = draribexP2P.isSupported();
        MyLogger.debug(C.CORE, "Initializing P2P isSupported");

        if (!this.p2pSupported) {
            settings.setP2pActivated(false);
            MyLogger.debug(C.CORE, "P2P not initialized : WEBRTC not supported on this device");
        } else {
            MyLogger.debug(C.CORE, "P2P initialized");
        }
    }

    /**
     * Acts only while DRARIBEX itself is activated, and turns P2P on only where WebRTC is
     * supported. Otherwise no setting or connection changes, and only the current flags are logged.
     */
    public void activateP2P(boolean yes) {
        GeneralSettings settings = this.factory.getGeneralSettings();

        // When DRARIBEX itself is off, neither branch runs.
        if (settings.isActivated()) {
            if (!yes) {
                settings.setActivated(true);
                settings.setP2pActivated(false);

                DraribexP2P p2p  = this.factory.getP2P();
                PeerInfosStorage peerInfos = p2p.factory.peerInfosStorage();
                Tracker tracker = p2p.factory.tracker();
                PeersConnectionManager connection = p2p.factory.getPeersConnectionManager();
                PeerListStorage peerList = p2p.factory.getPeerListStorage();

                // Clears the peer group, then leaves and closes the tracker before dropping peers,
                // so no new peers arrive through it during the loop.
                peerInfos.setGroup("");
                tracker.leaveGroup();
                tracker.close();

                // Each disconnect has its own catch, so a failure on one peer is printed and the
                // remaining peers are still disconnected.
                for (String peerId: peerList.getListKeys()) {
                    try {
                        connection.disconnect(peerId);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (this.p2pSupported) {
                settings.setActivated(true);
                settings.setP2pActivated(true);
                // Connects only when the tracker is closed, for example after an earlier
                // activateP2P(false), so an open tracker is left as it is.
                if (this.factory.getP2P().factory.tracker().isClosed()) {
                    this.factory.getP2P().factory.tracker().connect();
                }
            }
        }

        MyLogger.debug(C.CORE, "Draribex activated : " + settings.isActivated());
        MyLogger.debug(C.CORE, "P2P activated : " + settings.isP2pActivated());

    }

    /**
     * Turning DRARIBEX off also turns P2P off and tears down the tracker and peers the same way as
     * activateP2P(false). Turning it on turns P2P on only where WebRTC is supported.
     */
    public void activateDraribex(boolean yes) {
        GeneralSettings settings = this.factory.getGeneralSettings();

        // Same teardown as activateP2P(false), but DRARIBEX is also marked off, and it runs
        // whatever the current activation state is.
        if (!yes) {
            settings.setActivated(false);
            settings.setP2pActivated(false);

            DraribexP2P p2p  = this.factory.getP2P();
            PeerInfosStorage peerInfos = p2p.factory.peerInfosStorage();
            Tracker tracker = p2p.factory.tracker();
            PeersConnectionManager connection = p2p.factory.getPeersConnectionManager();
            PeerListStorage peerList = p2p.factory.getPeerListStorage();

            peerInfos.setGroup("");
            tracker.leaveGroup();
            tracker.close();

            for (String peerId: peerList.getListKeys()) {
                try {
                    connection.disconnect(peerId);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            settings.setActivated(true);
            // P2P follows device support here, so with p2pSupported false DRARIBEX turns on while
            // P2P stays off.
            settings.setP2pActivated(this.p2pSupported);
            if (this.p2pSupported && this.factory.getP2P().factory.tracker().isClosed()) {
                this.factory.getP2P().factory.tracker().connect();
            }
        }

        MyLogger.debug(C.CORE, "Draribex activated : " + settings.isActivated());
        MyLogger.debug(C.CORE, "P2P activated : " + settings.isP2pActivated());
    }

    /**
     * This is called to request resource for download
     * @param url - url to resource to download
     * @return RequestResult object with details about download
     */
    public RequestResult load(Uri url) throws InvalidHTTPResponseException {
        // Once released, returns null without touching the download controller.
        if (this.state == DraribexCore.DRARIBEX_STATE.RELEASE) {
            MyLogger.error("C.CORE", "DRARIBEX has been released but Exoplayer sent request to download. " +
                    "Does Exoplayer instance has been released BEFORE DRARIBEX plugin ? ");
            return null;
        }
        // Passes a null receiver and -1 for both range values, where the ranged overload passes
        // the caller's rangeStart and rangeLength.
        RequestResult result = factory.getDownloadController().load(url, null, -1, -1);

        int nbTry = 1;
        // nbTry starts at 1 and the loop retries while it is 1 to 5, so a URL that keeps yielding
        // null is tried six times back to back, with no delay between attempts.
        while (result == null && nbTry <= maxRetries) {
            MyLogger.warning(C.CORE, "NULL result after load uri, retrying to load");
            nbTry++;
            result = factory.getDownloadController().load(url, null, -1, -1);
        }

        // After every attempt has failed, the null is logged and returned to the caller.
        if (result == null) {
            MyLogger.error(C.CORE, "Download result always null after multiple try, is the URL correct ?");
        }

        // An aborted result is only logged; it is still returned like any other result.
        if (result != null && "aborted".equals(result.getServerType())) {
            MyLogger.infos(C.CORE, "Request has been aborted");
        }
        return result;
    }

    /**
     * This is called to request resource for download
     * @param url - url to resource to download
     * @param receiver - when data will be download, it will be write in receiver object
     * @return RequestResult object with details about download
     */
    public RequestResult load(Uri url, OutputStream receiver) throws InvalidHTTPResponseException {
        // Unlike the other two overloads this one does not retry, so a null from the controller
        // goes straight back to the caller.
        if (this.state == DraribexCore.DRARIBEX_STATE.RELEASE) {
            MyLogger.error("C.CORE", "DRARIBEX has been released but Exoplayer sent request to download. " +
                    " Does Exoplayer instance has been released BEFORE DRARIBEX plugin ?");
            return null;
        }
        return factory.getDownloadController().load(url, receiver, -1, -1);
    }

    /**
     * Same six-attempt retry as load(Uri), but it forwards the caller's byte range and does not
     * log aborted results.
     */
    public RequestResult load(Uri url, long rangeStart, long rangeLength) throws InvalidHTTPResponseException {
        if (this.state == DraribexCore.DRARIBEX_STATE.RELEASE) {
            MyLogger.error("C.CORE", "DRARIBEX has been released but Exoplayer sent request to download. " +
                    "Does Exoplayer instance has been released BEFORE DRARIBEX plugin ? ");
            return null;
        }
        RequestResult result = factory.getDownloadController().load(url, null, rangeStart, rangeLength);

        int nbTry = 1;
        while (result == null && nbTry <= maxRetries) {
            MyLogger.warning(C.CORE, "NULL result after load uri, retrying to load");
            nbTry++;
            result = factory.getDownloadController().load(url, null, rangeStart, rangeLength);
        }

        if (result == null) {
            MyLogger.error(C.CORE, "Download result always null after multiple try, is the URL correct ?");
        }
        return result;
    }

    /**
     * 0 to 1 percent use of uplink
     * @param percent - Use of Uplink by the system
     */
    public void setMaxUploadPercent(double percent) {
        // Values outside 0 to 1, and NaN, fail this check and return with nothing changed.
        if (!(percent >= 0 && percent <= 1)) return;

        GeneralSettings settings = factory.getGeneralSettings();
        settings.setMaxUploadPercent(percent);
        PeerInfosStorage peerInfos = factory.getP2P().factory.peerInfosStorage();

        try {
            // When a download rate is known, the upload becomes 80% of it scaled by the percent: a
            // download of 10 with percent 0.5 gives 10 × 0.8 × 0.5 = 4. A download of 0 or less
            // leaves the upload as it was.
            double cdn = peerInfos.getDownload();
            if (cdn > 0) {
                peerInfos.setUpload((cdn * 0.8) * settings.getMaxUploadPercent());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // At exactly 0 the sendable segment count is zeroed too; each storage call has its own
        // catch, so a failure in one does not skip the other.
        if (percent == 0) {
            try {
                peerInfos.setSendableSegments(0);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        MyLogger.trace(C.CORE, "New max upload percent value : " + settings.getMaxUploadPercent());

    }

    /**
     * This is called to stop activity of DRARIBEX
     */
    public void release() {
        // The state is set first, so load calls made during or after teardown return null. The
        // three releases share one try, so an exception in one skips the ones after it.
        try {
            state = DRARIBEX_STATE.RELEASE;
            factory.getDownloadController().release();
            factory.getAnalyticsService().release();
            factory.getP2P().release();
        } catch (Exception e){
            MyLogger.error(C.CORE, "Error releasing DRARIBEX Core resources: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * @return The percent of data download through P2P
     */
    public float getP2PPercent() {
        Double p2pPercent = 0.0;
        // Guards the division when nothing has been received yet, returning 0; for example 30 from
        // peers and 70 from the CDN gives 30 / 100 × 100 = 30.
        if ( factory.getAnalyticsService().getDataVizuPeer() + factory.getAnalyticsService().getDataVizuCDN()  != 0 ) {
            p2pPercent = getDataPeer() / (1.0 * ( getDataPeer() + getDataCDN())) * 100;
        }
        return p2pPercent.floatValue();
    }

    /**
     * @return The amount of data peers received from P2P
     */
    public double getDataPeer() {
        return factory.getAnalyticsService().getDataVizuPeer();
    }

    /**
     * @return The amount of data peers received from CDN
     */
    public double getDataCDN() {
        return factory.getAnalyticsService().getDataVizuCDN();
    }

    /**
     * @return The amount of data sent from peer to other peers
     */
    public double getDataSent() {
        return factory.getAnalyticsService().getDataVizuSent();
    }

    /**
     * @return The energy saved by P2P
     */
    public double getEnergySavedInWh() {
        return this.factory.getAnalyticsService().energySavedWh();
    }

    /**
     * @return The energy saved sent by P2P
     */
    public double getEnergySavedSentInWh() {
        return this.factory.getAnalyticsService().energySavedSentWh();
    }

    /**
     * @return The energy saved received by P2P
     */
    public double getEnergySavedReceivedInWh() {
        return this.factory.getAnalyticsService().energySavedReceivedWh();
    }

    /**
     * @return The energy saved in water cL by P2P
     */
    public double getEnergySavedInWatercL() {
        return this.factory.getAnalyticsService().energyInWatercL();
    }

    /**
     * @return The energy saved in light by P2P
     */
    public double getEnergySavedInLight() {
        return this.factory.getAnalyticsService().energyInLight();
    }

    /**
     * @return The energy saved in CO2 g by P2P
     */
    public double getEnergySavedInCO2g() {
        return this.factory.getAnalyticsService().energyInCO2g();
    }


    /**
     * @return The number of peers in the peer list
     */
    public int getPeerConnected() {
        // Counts the entries held in the peer list storage.
        return factory.getP2P().factory.getPeerListStorage().getListPeerInfos().size();
    }


    /**
     * @return The green score
     */
    public double getGreenScore() {
        return this.factory.getAnalyticsService().greenScore();
    }


    /**
     * Allow you to register new analytics listener.
     * @param analyticsListener - listener to add
     */
    public void registerAnalyticsListener(AnalyticsListener analyticsListener) {
        factory.getAnalyticsService().addAnalyticsListener(analyticsListener);
    }

    /**
     * Use this function to update config
     * @param draribexConfig DraribexConfig to use for updating config
     */
    public final void loadConfig(DraribexConfig draribexConfig){
        // Writes into the existing GeneralSettings in place, so a later call changes the live
        // settings; it does not re-run initP2P or touch the tracker.
        GeneralSettings settings = factory.getGeneralSettings();
        settings.setDraribexKey(draribexConfig.getDraribexKey());

        // A null or empty video ID is stored as the empty string.
        if (draribexConfig.getVideoID() != null && !draribexConfig.getVideoID().equals("")) {
            settings.setVideoID(draribexConfig.getVideoID());
        } else {
            settings.setVideoID("");
        }

        // Empty collections or P2P configurations leave whatever was stored before.
        if (!draribexConfig.getCollections().isEmpty()) {
            settings.setCollections(draribexConfig.getCollections());
        }

        if (!draribexConfig.getP2PConfigurations().isEmpty()) {
            settings.setP2PConfigurations(draribexConfig.getP2PConfigurations());
        }

        // With no analytics video ID, it falls back to the config's raw video ID, which may be
        // null, unlike the value stored above.
        if (draribexConfig.getAnalyticsVideoID() != null && !draribexConfig.getAnalyticsVideoID().equals("")) {
            settings.setAnalyticsVideoID(draribexConfig.getAnalyticsVideoID());
        } else {
            settings.setAnalyticsVideoID(draribexConfig.getVideoID());
        }

        settings.setWithCredentials(draribexConfig.isWithCredentials());
        settings.setMaxUploadPercent(draribexConfig.getMaxUploadPercent());
        settings.setActivated(draribexConfig.isActivated());
        settings.setP2pActivated(draribexConfig.isP2pActivated());
        settings.setCheckUrls(draribexConfig.getCheckUrls());
        settings.setIgnoreTokenInUrls(draribexConfig.getIgnoreTokenInUrls());

        // The analytics URL is only overwritten by a non-empty value, so an existing setting
        // survives an empty config field.
        if (!TextUtils.isEmpty(draribexConfig.getAnalyticsURL())) {
            settings.setAnalyticsUrl(draribexConfig.getAnalyticsURL());
        }

        if (!TextUtils.isEmpty(draribexConfig.getAnalyticsVideoID())) {
            settings.setAnalyticsVideoID(draribexConfig.getAnalyticsVideoID());
        }

        // The tracker is only replaced when the value is non-blank after trimming; spaces alone
        // keep the current tracker.
        if (draribexConfig.getTracker() != null && !draribexConfig.getTracker().trim().equals("")) {
            settings.setTracker(draribexConfig.getTracker());
        }

        // The remaining fields are copied as given, with no range checks here; the max upload
        // percent above, for example, bypasses the 0 to 1 check in setMaxUploadPercent.
        settings.setLogLevel(draribexConfig.getLogLevel());
        settings.setCellularActivated(draribexConfig.isCellularActivated());
        settings.setSendingActivated(draribexConfig.isSendingActivated());
        settings.setLowLatency(draribexConfig.isLowLatency());
        settings.setLowLatencyMode(draribexConfig.getLowLatencyMode());
        settings.setCmsdBitrate(draribexConfig.isCmsdBitrate());
        settings.setMaxMemoryAllocation(draribexConfig.getMaxMemoryAllocation());
        settings.setNumberOfSegmentsToKeep(draribexConfig.getNumberOfSegmentsToKeep());
        settings.setValidateData(draribexConfig.isValidateData());
        settings.setNoManifestMode(draribexConfig.isNoManifestMode());
        settings.setP2pOptimizedStart(draribexConfig.p2pOptimizedStart);
        // This limit is the threshold that DefaultBufferService.getBufferState compares the scaled
        // buffer against.
        settings.setLowLatencyBufferLimit(draribexConfig.lowLatencyBufferLimit);
        
        MyLogger.debug(C.CORE, "DRARIBEX Configuration Loaded");
        MyLogger.trace(C.CORE, settings.getGeneralSettingsString());
    }

    /**
     * Returns the live factory, so callers work with the same service instances the core uses.
     */
    public CoreFactory getFactory() {
        return this.factory;
    }
}
