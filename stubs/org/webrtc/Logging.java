// Stand-in for the WebRTC library (org.webrtc): the library's own log switch; at LS_INFO the stand-in prints its connection events.
package org.webrtc;

public class Logging {
    public enum Severity { LS_INFO, LS_NONE }

    private static volatile Severity severity = Severity.LS_NONE;
    private static volatile boolean threads;
    private static volatile boolean timeStamps;

    public static void enableLogToDebugOutput(Severity severity) {
        Logging.severity = severity;
    }

    public static void enableLogThreads() {
        threads = true;
    }

    public static void enableLogTimeStamps() {
        timeStamps = true;
    }

    static void log(String message) {
        if (severity == Severity.LS_NONE) return;
        System.out.println("webrtc " + (timeStamps ? System.currentTimeMillis() + " " : "")
                + (threads ? "[" + Thread.currentThread().getName() + "] " : "") + message);
    }
}
