/*
 * Holds the single current manifest and the haveMaster flag. saveManifest replaces any earlier
 * manifest, and getManifest returns null until one is saved.
 */
package com.draribex.plugin.manifest;

public class ManifestService {
    public DraribexManifest manifest;
    public boolean haveMaster = false;

    public DraribexManifest getManifest(){
        return this.manifest;
    }

    public boolean isHaveMaster(){return this.haveMaster;}

    public void saveManifest(DraribexManifest manifest) {
        this.manifest = manifest;
    }

    public void setHaveMaster(boolean haveMaster) {this.haveMaster = haveMaster;}
}
