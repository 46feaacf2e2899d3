/*
 * Holds one segment's quality levels, keyed by integer, together with its creation time, and adds
 * up their byte counts.
 */
package com.draribex.plugin.p2pcom.models.storage;

import java.util.Objects;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SegmentData {

    public HashMap<Integer, QualityData> qualitiesData = new HashMap<>();
    public Date createdAt;

    public SegmentData() {
        createdAt = new Date();
    }

    /**
     * For each quality, empties the sub-range list, zeroes subDataSize and drops the stream,
     * leaving registered whole data untouched. A null quality value stops the loop through the
     * caught exception, and the method always returns 0.
     */
    public long clearSubData() {
        try {
            for (Map.Entry<Integer, QualityData> item : this.qualitiesData.entrySet()) {
                Objects.requireNonNull(qualitiesData.get(item.getKey())).getSubData().clear();
                Objects.requireNonNull(qualitiesData.get(item.getKey())).setSubDataSize(0);
                Objects.requireNonNull(qualitiesData.get(item.getKey())).clearDataOutputStream();
            }
        } catch (NullPointerException ex) {

        }

        return 0;
    }

    /**
     * Adds size and subDataSize for each quality. For example, a quality holding 1000 whole bytes
     * and 200 sub-range bytes contributes 1200.
     */
    public long getMemoryUsage() {
        // Calcul de la mémoire utilisée par les data des segment et les sous data
        long result = 0;
        for (Map.Entry<Integer, QualityData> item : this.qualitiesData.entrySet()) {
            result += qualitiesData.get(item.getKey()).getSize();
            result += qualitiesData.get(item.getKey()).getSubDataSize();
        }
        return result;
    }

    public long getSubDataUsage() {
        // Calcul de la mémoire utilisée par les sous data
        long result = 0;
        for (Map.Entry<Integer, QualityData> item : this.qualitiesData.entrySet()) {
            result += qualitiesData.get(item.getKey()).getSubDataSize();
        }
        return result;
    }

}
