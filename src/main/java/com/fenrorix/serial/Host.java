package com.fenrorix.serial;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * The machine the monitor runs on, as seen by gnu.io
 */
public class Host {

    /**
     * List the serial ports of this machine
     * @return the {@link CommPortIdentifier} of each serial port found by gnu.io
     */
    @SuppressWarnings("rawtypes")
    public static ArrayList<CommPortIdentifier> getPortsList(){
        ArrayList<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
        Enumeration e = CommPortIdentifier.getPortIdentifiers();
        while(e.hasMoreElements()){
            CommPortIdentifier port = (CommPortIdentifier) e.nextElement();
            if(port.getPortType() == CommPortIdentifier.PORT_SERIAL) ports.add(port);
        }
        return ports;
    }
}
