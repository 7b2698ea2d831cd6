package com.fenrorix.serial;

/**
 * Class which carries information of a Lblade part.<br><br>
 * This class is built by {@link MesgFactory#getCoraidImpl(String)}.
 * @see LbladeElement
 * @see DiskElement
 */
public class LbladePart extends CoraidElement implements CoraidElementIntf {

    /** Coraid's RAID type, RAID 5 for example */
    private String raidType;

    /**
     * Constructor used by class {@link MesgFactory} by using Factory pattern
     * @param componentIndex Coraid's component index
     * @param raidType Coraid's RAID type, RAID 5 for example
     * @param status Coraid's element status
     */
    public LbladePart(String componentIndex, String raidType, String status){
        super(componentIndex, status);
        // In MesgFactory the raid type is the second field after the "d.d" index, and the status
        // is whatever follows it.
        this.raidType = raidType;
    }

    /**
     * Method to get a representation of an object of type {@link LbladePart}
     * @return a description of the Lblade part and its status
     */
    @Override
    public String toString(){
        return "Lblade part N°"+componentIndex+" of type "+raidType+" has status "+status;
    }
}
