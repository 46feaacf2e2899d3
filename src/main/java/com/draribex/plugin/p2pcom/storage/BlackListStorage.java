/*
 * Keeps a set of keys, each stamped with the time it was added, that lapse after expirySeconds.
 * putBlackList stamps a key with the current time. getBlackList and hasInBlacklist call eraseOld
 * first, so expired keys are purged lazily on each read rather than by a timer.
 */
package com.draribex.plugin.p2pcom.storage;

import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class BlackListStorage {

    public P2PFactory factory;
    public MyLogger logger;

    public ConcurrentHashMap<String, Date> blackListEntries;
    public int expirySeconds = 10 * 60; // 10 minutes
    public BlackListStorage(P2PFactory factory) {
        this.factory = factory;
        this.logger = factory.myLogger();
        blackListEntries = new ConcurrentHashMap<String, Date>();
    }

    public void deleteBlackList(String key) {
        try {
            blackListEntries.remove(key);
        }catch (Exception e) {}
    }

    public void eraseOld() {
        ArrayList<String> toErase = new ArrayList<String>();
        Date now = new Date();
        for (Map.Entry<String, Date> item : blackListEntries.entrySet()) {
            Date timeBlacklisted = item.getValue();
            // Multiplying by 1000L keeps the product in long arithmetic. With the default 600
            // seconds, a key stamped 600000 ms ago or earlier is dropped.
            if ((now.getTime() - timeBlacklisted.getTime()) >= (expirySeconds * 1000L)) {
                toErase.add(item.getKey());
            }
        }
        for (String key : toErase) {
            blackListEntries.remove(key);
        }
    }

    public String[] getBlackList() {
        eraseOld();
        Set<String> keys = blackListEntries.keySet();
        return keys.toArray(new String[0]);
    }

    public boolean hasInBlacklist(String key) {
        eraseOld();
        return (blackListEntries.containsKey(key));
    }

    public void putBlackList(String key) {
        Date now = new Date();
        // Putting an existing key again overwrites its stamp, which restarts its expiry.
        blackListEntries.put(key, now);
    }

    public void reset() {
        blackListEntries.clear();
    }
}
