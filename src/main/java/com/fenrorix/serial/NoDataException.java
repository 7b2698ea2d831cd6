package com.fenrorix.serial;

/**
 * Exception class to be thrown when nothing was read on serial port
 * For further information, see CoraidSerialPort class.
 * @see CoraidSerialPort
 */
public class NoDataException extends Exception {

    /**
     * Constructor with arguments with is passed
     * to Exception superclass.
     * @param message String message
     */
    public NoDataException(String message){
        // Only the message is kept; no cause is chained.
        super(message);
    }

}
