package com.fenrorix.serial;

/**
 * Coraid component holding an index and a status; an empty status means "normal".
 */

public class CoraidElement {

	protected String componentIndex;
	protected String status;
	
	/**
	 * A null status throws NullPointerException; an empty one is stored as "normal".
	 */
	public CoraidElement(String componentIndex, String status){
		this.componentIndex=componentIndex;
		if (status.equals(""))
			this.status="normal";
		else
			this.status=status;
	}
	

	public String getComponentIndex() {
		return componentIndex;
	}

	public String getStatus() {
		return status;
	}
	

}
