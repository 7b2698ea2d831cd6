package com.fenrorix.serial;

/**
 * POJO representation class for broken Lblade unit detected in Coraid's shell<br><br>
 * Broken Lblade means FAIL state.
 * This information is read from the serial port output :
 * <pre>
 * <code>
 * LbladePart [10]  sda     raid5      60.1 GB      online       
 *       ...
 *       /dev/etherd/e9.0   0        55827463      online       
 *    12 sdb               disabled   69.1 GB      expelled     
 *       ...
 * </code>
 * </pre>
 * @see LbladePart
 * @see DiskElement
 * @see CoraidSerialPort#serialEvent(gnu.io.SerialPortEvent)
 */
public class LbladeElement extends CoraidElement implements CoraidElementIntf {

    /**
     * Constructor used by class {@link MesgFactory} by using Factory pattern
     * @param componentIndex Coraid's Lblade component index
     * @param status Coraid's Lblade status, normally FAIL.
     */
    public LbladeElement(String componentIndex, String status){
        // MesgFactory builds this only from lines whose index is a single digit. The status is the
        // text after the line's last whitespace character.
        super(componentIndex, status);
    }

    /**
     * Method to get a representation of an object of type {@link LbladeElement}
     * @return a description of the Lblade and its status
     */
    @Override
    public String toString(){
        return "Lblade N°"+componentIndex+" has status "+status;
    }

}
