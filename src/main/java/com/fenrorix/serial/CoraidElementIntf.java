package com.fenrorix.serial;

/**
 * Interface for CoraidElement like Disk, Shelf, LBlade.
 */

public interface CoraidElementIntf {
	
	/**
	 * @return
	 * Get component index xx.x, xx, x.x.x for Disk, Shelf, LBlade.
	 */
	public String getComponentIndex();

}
