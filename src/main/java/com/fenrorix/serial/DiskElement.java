package com.fenrorix.serial;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class which persists broken raid disk element from Coraid's shell<br><br>
 * This class is built by {@link MesgFactory#getCoraidImpl(String)}.<br>
 * Not only types of these above POJO objects help us to determine the state of the raid but moreover Nagios
 * message.
 * @see LbladeElement
 * @see LbladePart
 */
public class DiskElement extends CoraidElement implements CoraidElementIntf, DiskElementIntf {

    /** Disk element number */
    private String diskNumber;
    /** From component index find the Coraid's Lblade index number, store it here */
    private String lbladeIndex = null;
    /** From component index find the Coraid's Lblade part index number, store it here */
    private String lbladePartIndex = null;

    /**
     * Constructor. status is passed to super constructor, diskNumber is set here.<br>
     * If regexp matched get lbladeIndex and lbladePartIndex, else they stay {@code null}.
     * @param componentIndex Coraid's component index
     * @param status Coraid's element status
     * @param diskNumber Coraid's disk number
     * @see Pattern
     */
    public DiskElement(String componentIndex, String status, String diskNumber){
        super(componentIndex, status);
        // In MesgFactory the disk number is the last field of the line, and the status is the
        // first field after the index.
        this.diskNumber = diskNumber;
        // Only single-digit indexes "a.b.c" match. For example "1.2.3" gives part "1.2" and Lblade
        // "1". A value such as "10.2.3" leaves both indexes null.
        Pattern p = Pattern.compile("^((\\d)\\.\\d)\\.\\d$");
        Matcher m = p.matcher(componentIndex);
        if(m.matches()){
            lbladePartIndex = m.group(1);
            lbladeIndex = m.group(2);
        }
    }

    /**
     * Method to get a representation of an object of type {@link DiskElement}
     * @return a description of the disk and its status
     */
    @Override
    public String toString(){
        return "Disk N°"+diskNumber+", Raid component index N°"+componentIndex+" has status "+status;
    }

    /**
     * Get Coraid's Lblade index number
     * @return lbladeIndex
     */
    public String getLbladeIndex() {
        return lbladeIndex;
    }

    /**
     * Get Coraid's disk number
     * @return diskNumber
     */
    public String getDiskNumber() {
        return diskNumber;
    }

    /**
     * Get Lblade part index number.
     * @return lbladePartIndex
     */
    public String getLbladePartIndex() {
        return lbladePartIndex;
    }

}
