package com.fenrorix.serial;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.TimerTask;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Class for communicate with Coraid boxes<br><br>
 * This class communicates with Coraid box connected <i>via</i> a serial port.<br>
 * The communication takes place at regular intervals. The monitoring program is run by a {@link TimerTask}.<br>
 * In case of unexpected event, and if Nagios server is present (well configured) on the network, an alert is sent to him via NSCA
 * protocol.<br>
 * There are 4 nagios alerts type :
 * <ul>
 * <li>OK : monitoring was successfully completed without any error detected</li>
 * <li>WARNING : monitoring was not completed successfully because of a %serial error (busy port, <i>e.g.</i>) or Coraid box does not want to talk to you</li>
 * <li>CRITICAL : monitoring was not completed successfully because of a %serial error (can not read port) or
 * minor problem detected : more unexpected device on %serial port, disk broken in a Raid set.</li>
 * <li>UNKNOWN : hum ... this is a default status, usually never seen</li>
 * </ul>
 */
public class CoraidSerialPort extends TimerTask implements SerialPortEventListener, Runnable {

    /** Coraid configuration POJO object */
    private CoraidConf coraidConf;

    /** Shelf name of the Coraid if present on serial console */
    private String shelfName;
    /** Serial port identifier seen from {@link CommPortIdentifier} method */
    @SuppressWarnings("rawtypes")
    private CommPortIdentifier portIdentifier;
    /** {@link CommPort} object acquired from {@link CommPortIdentifier} object*/
    private CommPort commPort;
    /** {@link SerialPort} from {@link CommPort} object */
    private SerialPort serialPort;
    /** {@link InputStream} to read from serial port */
    private InputStream in;
    /** {@link OutputStream} to write in serial port */
    private OutputStream out;
    /** {@link PrintWriter} object to send data to {@link #out} */
    private PrintWriter pw;
    /**
     * Standard out buffer returned <i>via</i> serial port
     * @see #serialEvent(SerialPortEvent)
     */
    private volatile StringBuffer buffer = new StringBuffer();
    /** Logger handler for log4j */
    private Logger log = Logger.getLogger("CoraidSerialPort");

    /**
     * Constructor called by {@link Main} class to initialize Coraid object
     * @param coraidConf {@link CoraidConf} object which contains port configuration. Building from configuration file using regular expression pattern
     */
    public CoraidSerialPort(CoraidConf coraidConf){
        // The same CoraidConf is reused on every timer run of this task, so state left in it by
        // one run is still there at the next.
        this.coraidConf = coraidConf;
        log.debug(coraidConf);
    }

    /**
     * Initialize serial port connection
     * @return boolean {@code true} if ended well without any error
     */
    @SuppressWarnings("rawtypes")
    private boolean init(){
        boolean result = true; // Suppose all is normal
        commPort = null;

        try {
            portIdentifier = CommPortIdentifier.getPortIdentifier(coraidConf.getPortName());
            log.debug("Comm port owned : "+portIdentifier.isCurrentlyOwned());

            // The second argument is the open timeout in milliseconds. With 0 a busy port fails at
            // once with PortInUseException, which is reported below as a Nagios WARNING.
            commPort = portIdentifier.open(null, 0);

            // A port that is not a serial port fails this cast with ClassCastException. That is
            // caught by the generic handler at the end, so init returns false.
            serialPort = (SerialPort) commPort;
            // serialEvent is the only place that fills buffer, so both the listener and the
            // data-available notification must be set before any command is sent. A second
            // listener on the port raises TooManyListenersException.
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
            serialPort.setSerialPortParams(coraidConf.getBps(), coraidConf.getDataSize(), coraidConf.getStopBits(), coraidConf.getParity());
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
            serialPort.setInputBufferSize(2048);
            serialPort.setOutputBufferSize(1024);
            in = serialPort.getInputStream();
            out = serialPort.getOutputStream();
            pw = new PrintWriter(out);
        } catch (NoSuchPortException ex){
            // Only logged: no Nagios message is queued when the configured port name does not
            // exist.
            log.fatal("No such port : "+coraidConf.getPortName());
            result = false;
        } catch (PortInUseException ex){
            // Every error path clears earlier messages first, so the queued entry carries only
            // this error.
            coraidConf.setNagiosCode(CoraidConf.NagiosCodeEnum.WARNING);
            coraidConf.clearMessages();
            coraidConf.addNagiosMessage("Serial port "+coraidConf.getPortName()+" is already in use by another process");
            // The queue holds this same CoraidConf instance, not a copy of it.
            EventsFifo.getInstance().addMessage(coraidConf);
            log.fatal("Unable to access port "+coraidConf.getPortName()+", port is already in use by another process.");
            result = false;
        } catch (UnsupportedCommOperationException ex){
            coraidConf.setNagiosCode(CoraidConf.NagiosCodeEnum.WARNING);
            coraidConf.clearMessages();
            coraidConf.addNagiosMessage("Unable to configure port "+coraidConf.getPortName()+" with settings '"+serialPort.toString());
            EventsFifo.getInstance().addMessage(coraidConf);
            log.fatal("Unable to configure port "+coraidConf.getPortName()+" with settings '"+serialPort.toString());
            result = false;
        } catch (IOException ex){
            coraidConf.setNagiosCode(CoraidConf.NagiosCodeEnum.WARNING);
            coraidConf.clearMessages();
            coraidConf.addNagiosMessage("Unable to get I/O stream on port "+coraidConf.getPortName());
            EventsFifo.getInstance().addMessage(coraidConf);
            log.fatal("Unable to get I/O stream on port "+coraidConf.getPortName());
            result = false;
        } catch (TooManyListenersException e){
            // Like a missing port, this is only logged and nothing is sent to Nagios.
            log.fatal("Unable to listen port : "+coraidConf.getPortName()+". Too many listeners");
            result = false;
        } catch (Exception e){
            log.fatal("Error in init function : "+e.getMessage());
            result = false;
        }
        // A port opened before the failure is closed, so that the next run can open it again.
        if(!result && commPort != null) commPort.close();
        return result;
    }

    /**
     * Wait for data when available on serial port
     * @param evt {@link SerialPortEvent} type object. Data Available was found
     * @see CoraidSerialPort#waitData()
     */
    public void serialEvent(SerialPortEvent evt){
        // Runs on the serial library's event thread and appends to the same buffer that waitData
        // and checkPassword poll.
        switch (evt.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                byte[] readBuffer = new byte[512];
                int nByte = 0;
                try {
                    // Read data as long as there is
                    while (in.available() > 0) {
                        nByte = in.read(readBuffer);
                        // Only the nByte bytes just read are decoded, so bytes left over from an
                        // earlier, longer read are not repeated. The platform default charset is
                        // used.
                        String b = new String(readBuffer, 0, nByte);
                        buffer.append(b);
                    }
                } catch (IOException e) {
                    log.error("Can not read input stream from "+coraidConf.getPortName());
                }
        }
    }

    /**
     * Analyze output of Coraid's <code>when</code> command
     * @throws NoDataException Occurs when method {@link #waitData()} finished and no data was read from serial port
     */
    private void checkWhen() throws NoDataException{
        send("when\n");
        String r = waitData();
        // Every line is handed over, including the trailing prompt line, and each line keeps any
        // trailing carriage return.
        String[] lines = Pattern.compile("\n", Pattern.MULTILINE).split(r);
        for(int i=0;i<lines.length;i++){
            coraidConf.addWhenEntry(lines[i]);
        }
    }

    /**
     * Analyze output of Coraid's <code>list -l</code> command
     * @throws NoDataException From method {@link #checkWhen()} and/or {@link #waitData()}
     */
    private void checkDisk() throws NoDataException{
        send("list -l\n");
        String r = waitData();
        String[] lines = Pattern.compile("\n", Pattern.MULTILINE).split(r);
        // Clears messages from the previous run before the new lines are parsed.
        coraidConf.clearMessages();
        for(int i=0;i<lines.length;i++){
            coraidConf.addCoraidConf(lines[i]);
        }
        // send() resets buffer, so the "when" output is read separately from the "list -l" output.
        // analyseConf needs both of them stored first.
        checkWhen(); // Need to call "when" to have more information
        // Analyse output of both 'list -l' and 'when'
        coraidConf.analyseConf();
        coraidConf.printConf();
        // The result is queued on every complete pass, not only when a problem was found.
        EventsFifo.getInstance().addMessage(coraidConf);
    }

    /**
     * Wait for data to be available on serial port
     * @return the answer read from serial port, ended by the shell prompt
     * @throws NoDataException the shell prompt was not received
     */
    private String waitData() throws NoDataException {
        // MULTILINE lets the prompt, with its trailing space, match at the end of any line in the
        // buffer, e.g. "SR shelf 3> ".
        Pattern p = Pattern.compile("^SR shelf (\\d+)> $", Pattern.MULTILINE);

        log.debug("Waiting for answer from "+coraidConf.getPortName());
        boolean found = false;
        // There are up to three checks. After each miss the loop sleeps tryMatch seconds (1, 2,
        // then 3), so a silent box costs about 6 s here on top of the 1 s in send().
        for(int tryMatch=1;tryMatch<4;tryMatch++){
            // Match the shell prompt
            Matcher m = p.matcher(buffer.toString());
            if(m.find()){
                found = true;
                break;
            } else {
                try {
                    log.debug("Did not match regexp ! waiting for "+tryMatch+"s");
                    Thread.currentThread().sleep((tryMatch)*1000);
                } catch(InterruptedException e) { e.printStackTrace(); }
            }
        }
        log.debug("Answer from "+coraidConf.getPortName()+" : ("+buffer.toString()+")");
        // The returned text is everything received since the last send(), prompt included.
        if(found) return buffer.toString();
        else {
            // A missing prompt here is CRITICAL, while the same failure in checkPassword is only a
            // WARNING. run() catches the exception and still closes the port.
            coraidConf.setNagiosCode(CoraidConf.NagiosCodeEnum.CRITICAL);
            coraidConf.clearMessages();
            coraidConf.addNagiosMessage("No data received from serial port");
            log.fatal("No data received from serial port");
            EventsFifo.getInstance().addMessage(coraidConf);
            throw new NoDataException("No data received from serial port");
        }
    }

    /**
     * Parse shelf name of Coraid box. Sent command is <code>shelf</code>
     * @throws NoDataException From method {@link #waitData()}
     */
    private void checkShelfName() throws NoDataException{
        send("shelf\n");
        String r = waitData();
        // Takes the first line made only of digits, where trailing whitespace absorbs a carriage
        // return. For example, the line "7\r" gives shelf name "7".
        Pattern p = Pattern.compile("^(\\d+)\\s*$", Pattern.MULTILINE);
        Matcher m = p.matcher(r);
        if(m.find()){

            shelfName = m.group(1);
            log.debug("Detecting shelf name : "+shelfName);

            coraidConf.setShelfName(shelfName);
        } else {
            // If nothing matches, shelfName and the configuration keep the value from an earlier
            // run, if there was one.
            log.error("Unable to detect Shelf name");
        }
    }

    /**
     * Check if need to send password to serial port. Send a "\n" as data and analyze level of answer.<br>
     * If the shell needs the password, it will output "password:", the method {@link #checkPassword()} detect that information
     * and the configured password is sent to shell.<br>
     * If the shell does not need the password, it will output the shell prompt which must match :
     * <code>SR shelf ([0-9]+)></code><br>
     * If neither the password request nor the shell prompt is received, a {@link NoDataException} is thrown.
     * @throws NoDataException no expected answer was received from Coraid's serial shell.
     */
    private void checkPassword() throws NoDataException{
        send("\n");
        boolean found = false;
        log.debug("Waiting for answer from "+coraidConf.getPortName());
        // matches() tests the whole buffer. It must end with "password:" or a shell prompt
        // followed by exactly one whitespace character.
        Pattern p = Pattern.compile(".*(password:|SR shelf (\\d+)>)\\s$", Pattern.DOTALL);
        // Try 3 time in case server does not have time to answer
        for(int tryMatch=1;tryMatch<4;tryMatch++){
            Matcher seq = p.matcher(buffer.toString());
            if(seq.matches()) {
                found = true;
                break;
            }
            else {
                try {
                    Thread.currentThread().sleep((tryMatch)*1000);
                } catch(InterruptedException e) { e.printStackTrace(); }
            }
        }
        log.debug("Answer from "+coraidConf.getPortName()+" : ("+buffer.toString()+")");
        if(found){
            // Any occurrence of "password" counts as a login request. Otherwise a prompt was
            // already shown and no password is sent. The next command's waitData is what confirms
            // the login.
            if(buffer.toString().contains("password")){
                log.debug("Log on coraid box, sending password...");
                send(coraidConf.getCoraidPwd()+"\n");
            } else {
                log.warn("Someone has already logged on coraid box ...");
            }
            return;
        } else {
            // The box answered with neither a password request nor a prompt.
            coraidConf.setNagiosCode(CoraidConf.NagiosCodeEnum.WARNING);
            coraidConf.clearMessages();
            log.warn("Unable to get data from serial port");
            coraidConf.addNagiosMessage("No data received from serial port");
            EventsFifo.getInstance().addMessage(coraidConf);
            throw new NoDataException("No data received from serial port");
        }
    }

    /**
     * Send command to Coraid's shell
     * @param msg a {@link String} message to send to serial console
     * @see PrintWriter#print(String)
     */
    public void send(String msg){
        log.debug("sending \""+(msg.equals(coraidConf.getCoraidPwd()+"\n") ? "********\n" : msg).replaceAll("\n", "\\\\n")+"\" to "+coraidConf.getPortName());
        // The buffer is replaced before the command is written, so later matching only sees the
        // reply to this command.
        buffer = new StringBuffer();
        pw.print(msg);
        pw.flush();
        // Let time to Coraid box to answer to sent command via serial port
        try {
            // This fixed 1 s pause is paid by every command, including the final "exit".
            Thread.currentThread().sleep(1000);
        } catch(InterruptedException e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
    }

    /**
     * Close properly all serial I/O streams
     * @throws IOException From {@link InputStream} or {@link OutputStream}
     */
    public void closeAll() throws IOException{
        // "exit" is written while the streams are still open, and it also waits the 1 s in send().
        send("exit\n");
        pw.close(); in.close(); out.close();
        serialPort.removeEventListener();
        serialPort.close();
        commPort.close();
    }

    /**
     * Run method handler of {@link TimerTask} superclass. Run at intervals by {@link java.util.Timer} object.<br>
     * A port is acquired in init() method, closed in finally instruction.<br>
     * All methods exception handler are handled by this method run().
     * @see TimerTask#run()
     */
    @Override public void run(){
        log.info("Start checking thread ...");
        // The port is held only for the length of one run: it is opened here and always closed in
        // the finally block. If init fails, nothing is sent and init closes what it opened.
        boolean result = init();
        if(result) {
            try {
                // The order matters: login first, then shelf name, then disks. A NoDataException
                // skips the remaining steps.
                checkPassword();
                checkShelfName();
                checkDisk();
            } catch (NoDataException ex){
                log.error(ex.getMessage());
            } finally {
                try {
                    closeAll();
                } catch (IOException ex){
                    log.error("Can not close all serial streams : "+ex.getMessage());
                }
            }
        }
        log.debug("ending monitoring thread");
    }
}
