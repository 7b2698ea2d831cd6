/*
 * Checks how CoraidConf turns a shelf console's answers into a status code and an HTML message.
 * analyse builds each transcript, feeds it in and runs the analysis. Each test then compares code
 * and message for one shelf state: "0" with "OK", "1" for warnings, "2" for a failed disk.
 */
package com.fenrorix.serial;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoraidConfTest {

    private static final String DISKS = "  0.0.0 normal 500.107GB 7.0\n  0.0.1 normal 500.107GB 7.1\n";

    /**
     * Hands the console's answers to `list -l` and `when` to a CoraidConf line by line, as
     * CoraidSerialPort does: each line ends in a carriage return and the prompt ends the answer.
     */
    private static CoraidConf analyse(String list, String when) {
        CoraidConf conf = new CoraidConf("/dev/ttyS0", "9600,8,N,1,secret,,coraid,Coraid shelf");
        // After the replace and split, each piece ends in "\r". The echoed command comes first and
        // the bare prompt last. For example, an empty answer gives just "list -l\r" and "SR shelf
        // 7> ".
        for (String line : ("list -l\r\n" + list.replace("\n", "\r\n") + "SR shelf 7> ").split("\n"))
            conf.addCoraidConf(line);
        for (String line : ("when\r\n" + when.replace("\n", "\r\n") + "SR shelf 7> ").split("\n"))
            conf.addWhenEntry(line);
        // Runs only after both answers have been fed, so the code and message read afterwards
        // cover both.
        conf.analyseConf();
        return conf;
    }

    @Test
    public void normalShelfIsOkAndShelfWithoutComponentWarns() {
        // One online lblade, a normal raid5 part and two normal disks give "0" and "OK". An empty
        // listing has no lblade, which gives warning "1".
        CoraidConf conf = analyse("  0  1000.214GB online\n  0.0   1000.214GB raid5 normal\n" + DISKS, "");
        assertEquals("0", conf.getNagiosCode());
        assertEquals("OK", conf.getNagiosMessage());

        conf = analyse("", "");
        assertEquals("1", conf.getNagiosCode());
        assertEquals("<div>No online Lblade</div>", conf.getNagiosMessage());
    }

    @Test
    public void failedDiskIsCriticalAndNamesTheDisk() {
        // The failed disk is named by its last column, 7.2. Its critical "2" wins over the
        // degraded part's warning, and its line comes first, joined to the other by "</br>".
        CoraidConf conf = analyse("  0  1000.214GB online\n  0.0   1000.214GB raid5 degraded\n"
                + DISKS + "  0.0.2 failed 500.107GB 7.2\n", "");
        assertEquals("2", conf.getNagiosCode());
        assertEquals("<span style='background-color:#ff7171'>Disk Failed :</span> <b>7.2</b></br>"
                + "<span style='background-color:#feffc1'>Lblade degraded :</span> <b>0.0</b>",
                conf.getNagiosMessage());
    }

    @Test
    public void degradedPartAndOfflineLbladeWarn() {
        // The when line for 0.0 adds its time left to the message with the seconds dropped, so
        // 01:23:45 becomes 01:23.
        CoraidConf conf = analyse("  0  1000.214GB online\n  0.0   1000.214GB raid5 degraded\n" + DISKS,
                "0.0 45.00% 10240KB/s 01:23:45\n");
        assertEquals("1", conf.getNagiosCode());
        assertEquals("<span style='background-color:#feffc1'>Lblade degraded :</span> <b>0.0 (timeleft: 01:23)</b>",
                conf.getNagiosMessage());

        conf = analyse("  1  1000.214GB offline\n", "");
        assertEquals("1", conf.getNagiosCode());
        assertEquals("<span style='background-color:#feffc1'>Lblade offline :</span> <b>1</b>",
                conf.getNagiosMessage());
    }
}
