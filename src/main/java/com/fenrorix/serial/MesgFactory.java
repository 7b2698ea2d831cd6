package com.fenrorix.serial;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Do implement element from string message using Factory pattern<br><br>
 * This is an implementation of Simple Factory pattern<br>
 * Thanks to regular expression usage, it is easy to analyze weather raid status message is about Lblade, Lblade part or RAID component information.
 * There also is way to wrongly detect an extension shelf hard disk as a component of a Lblade part RAID :
 * <pre>
 * <code>
 * LbladePart [11]  sdb     raid5      69.1 GB      offline      
 *    0 sda               failed     60.1 GB      failed assignment
 * </code>
 * </pre>
 * We see both messages ("LbladePart..." and "0 sda...") can match first regexp pattern. They normally belong to a same Lblade part and as
 * parser works linearly, 'big' matches are less worth than short ones.
 */
public class MesgFactory {

    /** log4j logger handler */
    private static Logger log = Logger.getLogger("MesgFactory");

    /**
     * Build one of CoraidElement subclass objects.<br><br>
     * The line is successively tested against the Lblade, Lblade part and disk element patterns.<br>
     * <br>
     * Coraid's shell first sequence of command (launched by {@link CoraidSerialPort#run()} is <code>list -l</code>. One of the first lines is :
     * <code>LbladePart [10]  sda     raid5      60.1 GB      online       </code><br>
     * There might have several Lbladepart and we need to parse them all.
     * @param conf Coraid's line message to parse
     * @return CoraidElement subclass {@link LbladeElement}, {@link LbladePart} or {@link DiskElement}<br>null if no pattern matched.
     */
    public static CoraidElementIntf getCoraidImpl(String conf) {
        // Remove return carriage
        conf = conf.substring(0,conf.length()-1);
        // Suppose the best one
        Pattern p = Pattern.compile("^\\s*(\\d)\\s+(.*)\\s+(.*)$");
        // The line has already lost its last character, which is assumed to be a carriage return.
        // An empty line throws StringIndexOutOfBoundsException before this point.
        Matcher m = p.matcher(conf);
        if(m.matches()){
            // A single-digit index must be followed by whitespace, so a "0.1" line cannot match
            // here. Only the text after the last whitespace character is kept, as the status.
            return new LbladeElement(m.group(1),m.group(3));
        } else {
            p = Pattern.compile("^\\s*(\\d\\.\\d)\\s+(.+?)\\s+(.+?)\\s(.*?)\\s*$");
            m = p.matcher(conf);
            if(m.matches()){
                // The field right after the index is skipped. The second field is the raid type,
                // and the rest is the status.
                return new LbladePart(m.group(1),m.group(3),m.group(4));
            } else {
                p = Pattern.compile("^\\s*(\\d\\.\\d\\.\\d)\\s+(.*?)\\s+(.+)\\s(.+)$");
                m = p.matcher(conf);
                if(m.matches()){
                    // Argument order is the index, then the first field as status, then the last
                    // field as disk number.
                    return new DiskElement(m.group(1),m.group(2),m.group(4));
                }
            }
        }
        // Header lines, prompts and multi-digit indexes fall through to here, so callers must
        // handle null.
        return null;
    }
}
