package com.draribex.plugin.settings;

import com.draribex.plugin.utils.CoreFactory;

import java.util.Date;

/**
 * Every tuning value is a public mutable field read and written directly, with no synchronization,
 * so values written on one thread have no guaranteed visibility on another.
 */
public class VariableSettings {
    /**
     * Set once at construction; getFromGreenScore measures its delay from this moment, so
     * replacing it restarts that delay.
     */
    public Date startDate = new Date();
    public int fuzzPercent = 0;
    public int fuzzErrorPercent = 0;

    public boolean serverSupportRangeRequests = true;
    public boolean rangeSupported = true;
    public boolean selectAbonnementFromBroadcast = true;
    public boolean rFromGreenScore = false;
    public boolean useAbonnement = true;                //True if we use the abonnement feature or not
    public double factorP2P = 1.0;
    public double factorHighSeeder = 2.1;
    public double factorLowSeeder = 1.6;
    public boolean isSeeder = false;
    /**
     * Seconds, multiplied by 1000 in getFromGreenScore; the default 30 means 30000 ms.
     */
    public float rFromGSTime = 30; //Seconds after startDate before the green score is used


    //Advanced Settings
    public boolean useS2N = true;
    public double factorP2PMin = 1.0;
    public double factorP2PMax = 2.0;
    public boolean useDirect = false;
    public double guardFactor = 0.8;
    public double guardDLFactor = 1.0;
    public double longDLFactor = 1.0;
    public double longFactor = 1.0;
    public double longDLFactorLast = 1.2;
    public double longFactorLast = 1.3;
    public double longForcedFactor = 3.0;

    public boolean lowLatency = false;  //Do we use Low Latency or not
    public double longFactorLL = 1.1;
    public boolean useIndexModification = true; //If we use changing index in Segments or not

    /*       Ad detection parameters               */

    public boolean idInUrlMatchedOnce = false;
    /**
     * Group 1 is the digit run just before the extension: "index_a_3_42.ts" yields "42" and "ts".
     */
    public String adRegex1 = "index_.*_\\d+_(\\d+)\\.(aac|ts|m4s|m4a|mp3|mp4)$";
    public String adRegex2 = "index_.*_(\\d+)\\.(aac|ts|m4s|m4a|mp3|mp4)$";
    public String adExtension1 = "";    //regex part used for extension
    public String adExtension2 = "";
    public int adNumber = 1;
    public CoreFactory coreFactory;


    public VariableSettings(CoreFactory coreFactory) {
        this.coreFactory = coreFactory;
    }

    public void changeFactorP2P() {
        this.factorP2P = 1;
    }

    /**
     * True only when rFromGreenScore is set and at least rFromGSTime seconds of wall-clock time
     * have passed; a startDate in the future gives false.
     */
    public boolean getFromGreenScore() {
        return rFromGreenScore && (new Date().getTime() - startDate.getTime() >= 1000*rFromGSTime);
    }
}
