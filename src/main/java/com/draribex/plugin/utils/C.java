/*
 * Holds named String constants, each set to the text of its own name. MODELS and ANALYTICS are
 * final, so they are inlined into the code that reads them at compile time. The other fields are
 * plain static variables read at run time, so assigning one changes the value that every later
 * reader sees.
 */
package com.draribex.plugin.utils;

public class C {
    public static String MESSAGES_P2P = "MESSAGES_P2P";
    public static String SUBSCRIPTION = "SUBSCRIPTION";
    public static String TRACKER = "TRACKER";
    public static String DATA_CHANNEL = "DATA_CHANNEL";
    public static String PEER_SELECTION = "PEER_SELECTION";
    public static String CORE = "CORE";
    public static final String MODELS = "MODELS";
    public static String DOWNLOADER = "DOWNLOADER";
    public static String DECISION = "DECISION";
    public static String STORAGE = "STORAGE";
    public static String CHUNK = "CHUNK";
    public static String SENDING_DATA = "SENDING_DATA";
    public static String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    public static String EVENTS_P2P = "EVENTS_P2P";
    public static String WEBRTC = "WEBRTC";
    public static String PEER_LIST = "PEER_LIST";
    public static String MESSAGE_QUEUE = "MESSAGE_QUEUE";
    public static final String ANALYTICS = "ANALYTICS";

}
