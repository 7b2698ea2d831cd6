package com.fenrorix.serial;

import com.fenrorix.util.Configuration;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Fifo stack implementation for messages to send to Nagios monitoring server<br><br>
 * This class maintain a message stack. Then a signal to the thread is send to notice the thread that something
 * is waiting.<br>
 * When waken up, the thread empty the stack and send NSCA messages to Nagios monitoring server.
 * @see CoraidSerialPort#run()
 */
public class EventsFifo extends Thread {

    /** Stack of {@link CoraidConf} messages to send */
    private List<CoraidConf> list = null;
    /** log4j logger handler */
    private Logger logger = Logger.getLogger("EventsFifo");
    /** Nsca binary path and arguments */
    private String[] nsca = new String[7];
    /** Class instance needs to be static to be in memory only one time. And this class impletements Singleton Pattern */
    private static EventsFifo instance = new EventsFifo();

    /**
     * Get unique instance of this class {@link EventsFifo}
     * @return the shared instance
     */
    public static EventsFifo getInstance(){
        // The instance is built when the class loads, so the configuration must be readable the
        // first time EventsFifo is used.
        return instance;
    }

    /**
     * Constructor. Get NSCA binary path, Nagios hostname/IP, port and NSCA configuration file
     * from configuration file.
     */
    public EventsFifo(){
        // Properties are read once, at construction. nsca.port defaults to 5667, and the other
        // values may be null.
        this.nsca[0] = Configuration.getInstance().getConfigurationFile().getProperty("nsca.bin");
        this.nsca[1] = "-H";
        this.nsca[2] = Configuration.getInstance().getConfigurationFile().getProperty("nsca.nagiosServerIP");
        this.nsca[3] = "-p";
        this.nsca[4] = Configuration.getInstance().getConfigurationFile().getProperty("nsca.port", "5667");
        this.nsca[5] = "-c";
        this.nsca[6] = Configuration.getInstance().getConfigurationFile().getProperty("nsca.conf");
        list = Collections.synchronizedList(new LinkedList<CoraidConf>());
        // This is a daemon thread, so it does not keep the JVM alive. The non-daemon Timer in Main
        // does.
        setDaemon(true);
    }

    /**
     * Add a message to stack and wake up thread with notify()<br><br>
     * This method is synchronized avoiding concurrent usage of the stack {@link #list}.
     * @param coraidConf a {@link CoraidConf} message to add to {@link #list} stack
     */
    public synchronized void addMessage(CoraidConf coraidConf){
        // The call to notify() needs instance's monitor. It is held here because callers use
        // getInstance(), which makes this the same object as instance.
        list.add(coraidConf);
        // Awake thread
        instance.notify();
    }

    /**
     * To call after message is send. This will remove the message from the stack.
     * @param number number of the element to remove
     */
    public synchronized void removeMessage(int number){
        list.remove(number);
    }

    /**
     * This is the Main method of EventsFifo thread. We wait for notify() and process
     * message stack {@link #list}<br><br>
     * When no message in stack, thread is in wait() state.
     * @see Thread
     */
    @Override public void run(){
        boolean confOk = true;
        while(true){
            // Wait, then process message to nagios server
            try {
                // The thread waits only while nothing can be sent; addMessage holds the same monitor,
                // so an entry queued while sending or before the first wait is not missed.
                synchronized (instance) {if(getInstance().list.isEmpty() || !confOk) instance.wait();}
            } catch (InterruptedException ex) { logger.fatal("Can not wait for message queue"); }

            // Check configuration parameters like Nagios server IP address/hostname
            if(nsca[2] == null || nsca[2].matches("^$")) {
                confOk = false;
                logger.fatal("Nagios IP/hostname is empty");
            }
            // Executes process to send nsca messages
            if(!getInstance().list.isEmpty() && confOk) {
                while(!getInstance().list.isEmpty()){
                    logger.debug(getInstance().list.size()+" message to send");
                    // The oldest entry is sent first.
                    CoraidConf coraidConf = getInstance().list.get(0);

                    try {
                        // One nsca process is started per message. The argument array is passed
                        // without a shell.
                        Process child = Runtime.getRuntime().exec(getInstance().nsca);
                        Writer writer = new OutputStreamWriter(child.getOutputStream());
                        // The message is sent as one tab-separated line: host, service, code,
                        // message.
                        String mesg = coraidConf.getNagiosHostname()+"\t"+coraidConf.getNagiosServiceDesc()+"\t"+
                            coraidConf.getNagiosCode()+"\t"+coraidConf.getNagiosMessage()+"\n";
                        writer.write(mesg);
                        // Closing the writer ends the process's standard input. The process exit
                        // is not waited for.
                        writer.close();
                    } catch (IOException ex){
                        logger.fatal("Can not execute nsca binary ("+ex.getMessage()+")");
                    }
                    logger.debug("******************** Sending message '"+coraidConf.getNagiosMessage()+"' to nagios server ("+nsca[2]+":"+nsca[4]+")");

                    // The entry is removed even when exec failed, so a failed message is dropped,
                    // not retried.
                    getInstance().removeMessage(0);
                }
            }
        }
    }

}
