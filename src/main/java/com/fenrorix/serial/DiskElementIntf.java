package com.fenrorix.serial;

/**
 * Interface which describe which methods to implement
 * in {@link DiskElement} class
 */
public interface DiskElementIntf {

    /**
     * Get Coraid's component index of the Lblade part. For example "0.1" of Lblade "0" (first found in Coraid's
     * shell). The Lblade part is the second connected
     * @return the Lblade part index
     */
    public String getLbladePartIndex();

    /**
     * Get Coraid's component index of the Lblade. For example "0" of DiskElement #1
     * @return the Lblade index
     */
    public String getLbladeIndex();
}
