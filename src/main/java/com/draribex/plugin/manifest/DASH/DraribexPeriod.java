/*
 * One period of the DASH model: a start time that the manifest's period lookups match exactly, and
 * its adaptation sets, inserted at a list position the caller chooses.
 */
package com.draribex.plugin.manifest.DASH;

import java.util.ArrayList;

public class DraribexPeriod {
    public ArrayList<QuanteecadaptationSet> adaptationSets;
    public long startMs;

    public DraribexPeriod(long startMs) {
        this.adaptationSets = new ArrayList();
        this.startMs = startMs;
    }

    public QuanteecadaptationSet createAdaptationSet(int index, int adaptationSetId) {
        QuanteecadaptationSet adaptationSet = new QuanteecadaptationSet(adaptationSetId);
        this.adaptationSets.add(index,adaptationSet);
        return adaptationSet;
    }
}
