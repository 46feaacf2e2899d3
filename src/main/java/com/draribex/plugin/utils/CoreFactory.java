/*
 * Gathers one reference to each core service, the two settings objects, the Android Context and
 * the DraribexP2P object, so that components can reach one another through a single shared holder.
 * Every field starts null and changes only through its setter. Each getter returns whatever was
 * last stored, or null if its setter has not run yet. Callers must therefore call the setters
 * before any code asks for a dependency, though nothing enforces an order among the setters
 * themselves.
 */
package com.draribex.plugin.utils;

import android.content.Context;

import com.draribex.plugin.adapters.base.DefaultBufferService;
import com.draribex.plugin.core.Download.DownloadController;
import com.draribex.plugin.core.decision.DecisionManager;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.core.services.UtilsService;
import com.draribex.plugin.core.services.VerifyDataService;
import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.manifest.ManifestService;
import com.draribex.plugin.manifest.DraribexManifestParser;
import com.draribex.plugin.p2pcom.DraribexP2P;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.VariableSettings;

public class CoreFactory {
    /**
     * These are plain fields with no synchronization, so a value set on one thread is not
     * guaranteed to be visible on another thread unless the caller synchronizes.
     */
    private AnalyticsService analyticsService;
    private DefaultBufferService bufferService;
    private Context context;
    private StorageCustomDecision customDecision;
    private DecisionManager decisionManager;
    private DownloadController downloadController;
    private GeneralSettings generalSettings;
    private ManifestService manifestService;
    private MyLogger myLogger;
    private DraribexManifestParser draribexManifestParser;
    private UtilsService utilsService;
    private VariableSettings variableSettings;
    private VerifyDataService verifyDataService;
    private DraribexP2P p2p;

    public AnalyticsService getAnalyticsService() {
        return analyticsService;
    }

    public DefaultBufferService getBufferService() {
        return bufferService;
    }

    public Context getContext() {
        return context;
    }

    public StorageCustomDecision getCustomDecision() {
        return customDecision;
    }

    public DecisionManager getDecisionManager() {
        return decisionManager;
    }

    public DownloadController getDownloadController() {
        return downloadController;
    }

    public GeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    public ManifestService getManifestService() {
        return manifestService;
    }

    public MyLogger getMyLogger() {
        return myLogger;
    }

    public DraribexP2P getP2P() {
        return p2p;
    }

    public DraribexManifestParser getDraribexManifestParser() {
        return draribexManifestParser;
    }

    public UtilsService getUtilsService() {
        return utilsService;
    }

    /**
     * VariableSettings takes this factory in its constructor and keeps it in its public
     * coreFactory field. The usual wiring is to build the settings with this factory and then pass
     * them to setVariableSettings, which gives a link in both directions.
     */
    public VariableSettings getVariableSettings() { return variableSettings; }

    public VerifyDataService getVerifyDataService() {
        return verifyDataService;
    }

    public void reset() {
    }

    /*** Setter ***/

    public void setAnalyticsService(AnalyticsService analyticsService) {
        this.analyticsService = analyticsService;
    }

    public void setBufferService(DefaultBufferService bufferService) {
        this.bufferService = bufferService;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCustomDecision(StorageCustomDecision customDecision) {
        this.customDecision = customDecision;
    }

    public void setDecisionManager(DecisionManager decisionManager) {
        this.decisionManager = decisionManager;
    }

    public void setDownloadController(DownloadController downloadController) {
        this.downloadController = downloadController;
    }

    public void setGeneralSettings(GeneralSettings generalSettings) {
        this.generalSettings = generalSettings;
    }

    public void setManifestService(ManifestService manifestService) {
        this.manifestService = manifestService;
    }

    public void setMyLogger(MyLogger myLogger) {
        this.myLogger = myLogger;
    }

    /**
     * Holds the DraribexP2P object; its accessor pair is named getP2P/setP2P rather than after the
     * field type.
     */
    public void setP2P(DraribexP2P p2p) {
        this.p2p = p2p;
    }

    public void setDraribexManifestParser(DraribexManifestParser draribexManifestParser) {
        this.draribexManifestParser = draribexManifestParser;
    }

    public void setUtilsService(UtilsService utilsService) {
        this.utilsService = utilsService;
    }

    /**
     * Stores the reference only and leaves the settings object's own coreFactory field untouched,
     * so settings built with another factory keep pointing at that one.
     */
    public void setVariableSettings(VariableSettings variableSettings) { this.variableSettings = variableSettings; }

    public void setVerifyDataService(VerifyDataService verifyDataService) {
        this.verifyDataService = verifyDataService;
    }
}
