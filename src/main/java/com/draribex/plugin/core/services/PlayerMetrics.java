package com.draribex.plugin.core.services;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Metrics for one player session. The constructor runs reset(), so every map holds its expected
 * keys before the first add.
 */
public class PlayerMetrics {
    public String __VERSION__="1.7.3_Android";
    public int MB_server;
    public int MB_peer;
    public int MB_peer_ip;
    public int MB_peer_country;
    public int MB_peer_region;
    public int MB_peer_city;

    public int sec_peer;//video time from peers
    public int sec_server;//video time from server

    public long ttfb_server;
    public long ttfb_peer;
    public long ttfb_peer_ip;
    public long ttfb_peer_country;
    public long ttfb_peer_region;
    public long ttfb_peer_city;

    public int represented_client;
    public HashMap <String,Long> buf = new HashMap<>();
    public double current_buffer = 0;
    public long sec_rebuf_p2p;
    public long sec_rebuf_http;
    public long sessionDuration;
    public double latency = 0.0;
    public String seg_ext = "";
    public long seg_nbr = 0;
    public long seg_dur = 0;
    public long q_nbr = 0;
    public String protocol = "dash";
    public String stream_type = "live";
    public String video_id;
    public String nav = "";
    public String ua;
    public String v = __VERSION__;
    public String peer_id;
    public String client_uuid;
    public String device;
    public HashMap <String,Long> cellular = new HashMap<>();
    public HashMap <String,Long> wifi = new HashMap<>();
    public HashMap <String,Long> phone = new HashMap<>();
    public HashMap <String,Long> tablet = new HashMap<>();
    public HashMap<String, Long> desktop = new HashMap<>();
    public int bufferFactor;
    public int nbrStalls;
    public int nbrStallsP2P;
    public int nbrStallsHTTP;
    public String network;
    public int nbrQualityChange;
    public int isStalled;
    public int bestQuality;
    public int otherQualities;
    public int timeLQ;
    public int timeHQ;
    public int sec_rebuf;
    public String[] valuesAll = {"MB_peer", "MB_server", "sec_peer", "sec_server", "isStalled", "nbrStalls", "nbrQualityChange","bufferFactor"};
    public String[] bufValue = {"sec_rebuf_p2p", "sec_rebuf_http", "nbrStalls", "nbrStallsP2P","nbrStallsHTTP", "nReq", "nReq_p2p","nReq_server"};
    public int q;
    public String lastP;//last quality

    public double s;//speed
    public int speedType;//0 :stable, 1:SlowDown, 2: SpeedUp
    public int p2pReady; //1 is ready to use p2p, 2: p2p is used once, 3 :not possible to use p2p, 4: manifest update
    public String p2pConf = "";
    public int ciu; //last resource at time utc if p2p is true 1, else 0
    public HashMap<String,Integer> qualities;
    /**
     * Reset together with this object, but its maps keep keys outside its own valuesAll.
     */
    public BaseMetrics connectedRaw = new BaseMetrics();
    public HashMap <String,Object> connected = new HashMap<>();

    public int category;
    public ArrayList<String> collection;//Set what the client collects
    public long timestamp;
    public int live;

    public double cop = 0.0;
    public HashMap<String, Integer> P2P_abort_reason;
    public int P2P_requests_abort = 0;
    public int nReq;
    public int nReq_server;
    public int nReq_p2p;
    public int co_no = 0;   //total number of CO
    public int co_sum = 0;  //total content offload
    public int co = 0;   //instant content offload
    public int co_many = 0; //number of time co changed along one session
    public int co_once = 0; //true if co has been activated at least once
    public int co_max = 0; //maximum value of co
    public double gTime = 0.0;
    public double age = 0.0;
    public int B_manifest;
    public long dr = 0; // didReports
    public long ds = 0; // didShares
    public HashMap<String, Integer> help;

    /**
     * Uses get without a default, so key must be one of valuesAll (seeded by reset). Any
     * other key returns null and unboxing throws NullPointerException. Unknown types are ignored,
     * and a null type throws.
     */
    public void addToDevice(String type,String key,Long amount) {
        switch (type) {
            case "phone":
                phone.put(key, phone.get(key) + amount);
                break;
            case "tablet":
                tablet.put(key, tablet.get(key) + amount);
                break;
            case "desktop":
                desktop.put(key, desktop.get(key) + amount);
                break;

        }
    }
    /**
     * Same key rule as addToDevice: key must come from valuesAll. Only "wifi" and
     * "cellular" are counted.
     */
    public void addToNetwork(String type,String key,Long amount) {
        if (type.equals("wifi")) {
            wifi.put(key, wifi.get(key) + amount);
        }
        else if(type.equals("cellular")){
            cellular.put(key, cellular.get(key) + amount);
        }
    }
    /**
     * valueName must be one of bufValue, or the null from get makes the addition throw.
     */
    public void addValueToBufMap(String valueName, long amount) {
        buf.put(valueName, buf.get(valueName) + amount);
    }


    /**
     * reset() must run here, because the add methods rely on the maps already holding their keys.
     */
    public PlayerMetrics(){

        reset();

    }

    /**
     * help, qualities and P2P_abort_reason are replaced with new maps. Code holding the old
     * references keeps seeing the old contents.
     */
    public void reset(){
        v = __VERSION__;
        B_manifest = 0;
        MB_server = 0;
        MB_peer = 0;
        MB_peer_ip = 0;
        MB_peer_country = 0;
        MB_peer_region = 0;
        MB_peer_city = 0;
        sec_peer = 0;
        sec_server = 0;
        s = 0;
        q = 0;
        lastP = "";
        nbrQualityChange = 0;
        help = new HashMap<>();
        help.put("http",0);
        qualities = new HashMap<>();
        qualities.put("SD", 0);
        qualities.put("HD", 0);
        qualities.put("FullHD", 0);
        qualities.put("2K", 0);
        qualities.put("4K", 0);
        qualities.put("8K", 0);
        qualities.put("audio", 0);
        timestamp = 0;
        video_id = "";
        sec_rebuf = 0;
        sec_rebuf_p2p = 0;
        sec_rebuf_http = 0;
        // Cleared now and reseeded with zeros from bufValue at the end. Keys added under other
        // names are dropped.
        buf.clear();
        isStalled = 0;
        bestQuality = 0;
        otherQualities = 0;
        timeLQ = 0;
        timeHQ = 0;
        p2pReady = 0;
        ciu = 0;
        nav = "";
        ua = "DraribexAndroid";
        v = __VERSION__;
        bufferFactor=0;
        P2P_requests_abort = 0;
        P2P_abort_reason = new HashMap<>();
        co_no = 0;
        co_sum = 0;
        co = 0;
        gTime = 0;
        age = 0;
        dr = 0; // didReports
        ds = 0; // didShares
        phone.clear();
        tablet.clear();
        desktop.clear();
        cellular.clear();
        wifi.clear();
        connected.clear();
        // Only zeroes connectedRaw's known keys; its maps are not cleared.
        connectedRaw.reset();
        nbrStalls = 0;
        nbrStallsP2P = 0;
        nbrStallsHTTP = 0;
        nReq = 0;
        nReq_server = 0;
        nReq_p2p = 0;
        // Must follow the clear() calls above. If done before them, the zeros would be wiped and
        // later adds would throw.
        for (String value : valuesAll) {
            phone.put(value, 0L);
            tablet.put(value, 0L);
            desktop.put(value, 0L);
            cellular.put(value, 0L);
            wifi.put(value, 0L);
        }
        for (String value : bufValue) {
            buf.put(value, 0L);
        }
    }

}
