/*
 * Starts the monitoring program: it logs the serial ports found on the host, starts the shared
 * Nagios message thread, then schedules one CoraidSerialPort task per well-formed entry of the
 * serial configuration. All tasks share one Timer thread, so their runs happen one after another.
 */
package com.fenrorix.serial;

import com.fenrorix.util.Configuration;
import com.fenrorix.util.Log;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Main {

    private static final String version = "1.0.2";

    /**
     * Main method
     * @param args command line arguments
     * @throws Exception from port listing or configuration loading
     */
    @SuppressWarnings("rawtypes")
	public static void main(String[] args) throws Exception {
        Logger logger = Log.getConfiguredLogger("Main");
        logger.info("*************************");
        logger.info("Starting Coraid NDM "+version);
        logger.info("*************************");
        ArrayList portList = Host.getPortsList();
        Iterator i = portList.iterator();
        while(i.hasNext()){
            CommPortIdentifier port = (CommPortIdentifier) i.next();
            logger.info("Comm port found : "+port.getName());
        }
        logger.debug("Starting fifo thread");
        // The message thread is started before any task is scheduled, because each task queues its
        // results through EventsFifo.addMessage.
        EventsFifo.getInstance().start();

        // Get properties object from configuration file
        Properties prop = Configuration.getInstance().getConfigurationFile();

        Properties serial = Configuration.getInstance().getSerialFile();
        // An empty serial configuration is only logged; the loop below then schedules nothing.
        if(!serial.elements().hasMoreElements()){
            logger.error("No serial port configured. Nothing to scan");
        }
        // Process serial port configuration and start monitoring threads
        Enumeration<?> e = serial.keys();
        String commPort;
        String commConf;

        // The period is in minutes; 5 is kept when the value is missing or not a number, and 0 is
        // also turned into 5.
        long repeat = 5;
        try {
            repeat = Long.parseLong(prop.getProperty("repeat"));
        } catch(NumberFormatException ex) {
            logger.warn("Unable to parse 'repeat' option in configuration file. Check syntax (eg x minutes). 5 minutes repeat time will be used");
        }
        if(repeat == 0) repeat = 5;

        // A non-daemon Timer keeps the JVM running after main returns.
        Timer timer = new Timer(false);
        CoraidSerialPort c = null;
        while(e.hasMoreElements()){
            commPort = (String) e.nextElement();
            commConf = serial.getProperty(commPort);
            // Only the fifth comma-separated field is masked, e.g. "9600,8,N,1,abc,x" is logged as
            // "9600,8,N,1,********,x".
            logger.debug(commPort+" = "+commConf.replaceFirst("^((?:[^,]*,){4})[^,]*", "$1********"));
            if(Pattern.matches("^(\\d+),(\\d),(\\w),(\\d),(.+?),(.*?),(.+?),(.*)$", commConf)){
                CoraidConf coraidConf = new CoraidConf(commPort, commConf);
                logger.debug("Launch thread on port "+coraidConf);
                c = new CoraidSerialPort(coraidConf);
                // The first run starts at once; repeat 5 gives a period of 5*1000*60 = 300000 ms.
                timer.scheduleAtFixedRate(c, new Date(), repeat*1000*60);
            } else {
                logger.error("Unable to load configuration of port : "+commPort+". Check syntax please (eg 9600,8,N,1)");
            }
        }
    }
}
