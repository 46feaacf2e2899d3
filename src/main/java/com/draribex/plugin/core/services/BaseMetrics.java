package com.draribex.plugin.core.services;

import java.util.HashMap;

/**
 * Base Metrics is to collect metrics per device type and network type.
 */

class BaseMetrics{

    public int MB_server;
    public int MB_peer;
    public int MB_peer_ip;
    public int MB_peer_country;
    public int MB_peer_region;
    public int MB_peer_city;

    public int sec_peer;//video time from peers
    public int sec_server;//video time from server

    public int represented_client;

    public HashMap <String,Long> cellular = new HashMap<>();
    public HashMap <String,Long> wifi = new HashMap<>();
    public HashMap <String,Long> phone = new HashMap<>();
    public HashMap <String,Long> tablet = new HashMap<>();
    public HashMap<String, Long> desktop = new HashMap<>();
    public int bufferFactor;
    public int nbrStalls;
    public int nbrQualityChange;

    public double current_buffer;
    public String[] valuesAll = {"MB_peer", "MB_server", "sec_peer", "sec_server", "isStalled", "nbrStalls", "nbrQualityChange","bufferFactor"};

    public int timeHQ;
    public int timeLQ;

    public BaseMetrics() {}

    /**
     * Adds amount to the running total for key in the map for this device type. A key
     * not yet present starts from 0. Types other than "phone", "tablet" and "desktop" are ignored,
     * and a null type throws.
     */
    public void addToDevice(String type,String key,Long amount) {
        if (type.equals("phone")) {
            phone.put(key, phone.getOrDefault(key, 0L) + amount);
        }
        else if(type.equals("tablet")){
            tablet.put(key, tablet.getOrDefault(key, 0L) + amount);
        }
        else if(type.equals("desktop")) {
            desktop.put(key, desktop.getOrDefault(key, 0L) + amount);
        }
    }

    /**
     * Same accumulation as addToDevice, but only for "wifi" and "cellular". Any other type is
     * ignored.
     */
    public void addToNetwork(String type,String key,Long amount) {
        if (type.equals("wifi")) {
            wifi.put(key, wifi.getOrDefault(key, 0L) + amount);
        }
        else if(type.equals("cellular")){
            cellular.put(key, cellular.getOrDefault(key, 0L) + amount);
        }
    }


    /**
     * The maps are not cleared here, only given 0 for every name in valuesAll. Any other keys keep
     * their old totals across a reset.
     */
    public void reset(){
        MB_server = 0;
        MB_peer = 0;
        MB_peer_ip = 0;
        MB_peer_country = 0;
        MB_peer_region = 0;
        MB_peer_city = 0;
        sec_peer = 0;
        sec_server = 0;
        timeHQ = 0;
        timeLQ = 0;
        represented_client = 0;
        bufferFactor = 0;
        nbrStalls = 0;
        nbrQualityChange = 0;
        for (String value : valuesAll) {
            phone.put(value, 0L);
            tablet.put(value, 0L);
            desktop.put(value, 0L);
            cellular.put(value, 0L);
            wifi.put(value, 0L);
        }
    }


}
