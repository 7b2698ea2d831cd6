/*
 * Runs the whole monitor against three shelf scripts, each serving a console at its own path under
 * target. gnu.io is told to list those paths as serial ports, and Main.main then runs once before
 * any test. Tests read the lines handed to send_nsca from target/nsca-received.txt and the log
 * target/test-monitor.log. The last two tests drive CoraidSerialPort directly on the third
 * console.
 */
package com.fenrorix.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the monitor against stand-ins for the shelf's serial console (stubs/coraid_shelf.py),
 * with the settings of src/test/resources.
 */
public class MonitorTest {

    private static final String STATE = "src/test/resources/degraded-state.txt";
    private static final String DEGRADED = "<span style='background-color:#feffc1'>Lblade degraded :</span> <b>0.0 (timeleft: 01:23)</b>";
    /**
     * Kept so stopShelves can end every script that was started.
     */
    private static final List<Process> shelves = new ArrayList<Process>();

    private static void startShelf(String link) throws Exception {
        // The script gets its path, password "secret", shelf name "7" and the state file that
        // yields the degraded result.
        shelves.add(new ProcessBuilder("python3", "stubs/coraid_shelf.py", link, "secret", "7", STATE).inheritIO().start());
        // Polls up to 50 times at 100 ms, about 5 s, for the path to appear, then carries on even
        // if it hasn't.
        for (int i = 0; i < 50 && !new File(link).exists(); i++) Thread.sleep(100);
    }

    /** Waits for the line that the monitor hands to send_nsca for this Nagios host. */
    private static String resultFor(String host) throws Exception {
        // Re-reads the whole file up to 60 times, one second apart, before failing.
        for (int i = 0; i < 60; i++) {
            File received = new File("target/nsca-received.txt");
            if (received.exists())
                for (String line : Files.readAllLines(received.toPath(), StandardCharsets.UTF_8))
                    if (line.contains("|" + host + "\t")) return line;
            Thread.sleep(1000);
        }
        throw new AssertionError("no result for " + host);
    }

    @BeforeClass
    public static void startMonitor() throws Exception {
        // Old files are deleted so that lines from a previous run can't satisfy the checks.
        new File("target/nsca-received.txt").delete();
        new File("target/test-monitor.log").delete();
        startShelf("target/shelf-main");
        startShelf("target/shelf-wrongpw");
        startShelf("target/shelf-check");
        // Colon-separated paths that gnu.io will list as serial ports. The property is set before
        // Main.main looks for ports.
        System.setProperty("gnu.io.rxtx.SerialPorts", "target/shelf-main:target/shelf-wrongpw:target/shelf-check");
        Main.main(new String[0]);
    }

    @AfterClass
    public static void stopShelves() {
        for (Process shelf : shelves) shelf.destroy();
    }

    @Test
    public void mainSendsTheShelfStateToNsca() throws Exception {
        // Line format: the send_nsca options, "|", then host, service, code and message separated
        // by tabs.
        assertEquals("-H 127.0.0.1 -p 5667 -c /etc/send_nsca.cfg|shelfhost\tCoraid shelf\t1\t" + DEGRADED,
                resultFor("shelfhost"));
    }

    @Test
    public void wrongPasswordIsReportedAsNoData() throws Exception {
        assertTrue(resultFor("wrongpwhost").endsWith("|wrongpwhost\tCoraid shelf\t2\tNo data received from serial port"));
    }

    @Test
    public void malformedPortLineIsLoggedAndNotScheduled() throws Exception {
        String log = new String(Files.readAllBytes(Paths.get("target/test-monitor.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains("Unable to load configuration of port : target/shelf-malformed"));
        assertFalse(log.contains("Launch thread on port CoraidConf of target/shelf-malformed"));
    }

    @Test
    public void debugLogDoesNotHoldThePassword() throws Exception {
        resultFor("shelfhost");
        String log = new String(Files.readAllBytes(Paths.get("target/test-monitor.log")), StandardCharsets.UTF_8);
        // The password is logged as eight asterisks, and "secret" appears nowhere in the log.
        assertTrue(log.contains("sending \"********\\n\" to target/shelf-main"));
        assertFalse(log.contains("secret"));
    }

    @Test
    public void portRefusingItsSettingsIsFreedForTheNextRun() {
        // Baud 12345 is refused. The second run on the same path succeeds only if the first one
        // released the port.
        CoraidConf refused = new CoraidConf("target/shelf-check", "12345,8,N,1,secret,,checkhost,Coraid shelf");
        new CoraidSerialPort(refused).run();
        assertEquals("Unable to configure port target/shelf-check with settings 'target/shelf-check", refused.getNagiosMessage());
        CoraidConf conf = new CoraidConf("target/shelf-check", "9600,8,N,1,secret,,checkhost,Coraid shelf");
        new CoraidSerialPort(conf).run();
        assertEquals(DEGRADED, conf.getNagiosMessage());
    }

    @Test
    public void serialCheckKeepsTheShelfNameReadFromTheConsole() {
        CoraidConf conf = new CoraidConf("target/shelf-check", "9600,8,N,1,secret,,checkhost,Coraid shelf");
        new CoraidSerialPort(conf).run();
        // "7" is the shelf name given to the script and shown in its prompt, not a value from the
        // settings string.
        assertEquals("7", conf.getShelfName());
        assertEquals("1", conf.getNagiosCode());
        assertEquals(DEGRADED, conf.getNagiosMessage());
    }
}
