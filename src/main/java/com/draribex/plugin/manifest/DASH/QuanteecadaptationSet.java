/*
 * An adaptation set in the DASH model, holding its id and its representations in creation order.
 * createDraribexRepresentation builds each one, appends it and returns it so the caller can
 * register segments on it.
 */
package com.draribex.plugin.manifest.DASH;

import java.util.ArrayList;

public class QuanteecadaptationSet {
    public ArrayList<DraribexRepresentation> representation;
    public int adaptationSetId;
    public QuanteecadaptationSet(int adaptationSetId) {
        this.representation = new ArrayList();
        this.adaptationSetId = adaptationSetId;

    }

    public DraribexRepresentation createDraribexRepresentation(int quality,String baseUrl, String id, int bitrate, int width, int height) {
        DraribexRepresentation representation = new DraribexRepresentation(quality,baseUrl,id,bitrate,width,height);
        this.representation.add(representation);
        return representation;
    }
}
