/*
 * Drives the tool's top-level commands as a user would, each call to CommandLine.run starting a
 * fresh JVM with its own FTDI_BOARDS and MCP_BOARDS settings, and checks the exit status, stdout
 * and stderr. Because every run is a new process, the boards it sees are read again from the
 * environment and no relay state carries over from an earlier run.
 */
package evbedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EvbeDexTest {

    /**
     * DAE00002 is listed before DAE00001 so that LIST has to sort them; FtdiRelayDeviceTest reuses
     * this setting, where after sorting ID=1 is DAE00002, the FT232R board.
     */
    static final String BOTH_FTDI = "DAE00002:FT232R USB UART,DAE00001:FT245R USB FIFO";
    private static final String NL = System.lineSeparator();

    @Test
    void everyHelpSpellingPrintsTheUsage() throws Exception {
        // The empty argument list counts as a help spelling, and each of the five must exit with
        // 0.
        for (String[] args : new String[][]{{}, {"help"}, {"--help"}, {"-h"}, {"/?"}}) {
            CommandLine run = CommandLine.run(null, null, args);
            assertEquals(0, run.exit);
            assertTrue(run.out.startsWith("Usage:" + NL), run.out);
            assertTrue(run.out.contains("java -jar AcmeRelayCommandLineTool.jar ID=0 4 temp F"));
        }
    }

    @Test
    void errorsListsEveryMessageAfterItsCode() throws Exception {
        CommandLine run = CommandLine.run(null, null, "ERRORS");
        String[] lines = run.out.split(NL);
        // 28 lines are codes 0 to 27, each printed as "code - message"; the first and last lines
        // pin both ends of the range.
        assertEquals(28, lines.length);
        assertEquals("0 - " + ErrorMessages.messages[0], lines[0]);
        assertEquals("27 - Error: Accepted format for WiFi Relay Board is IP:Port", lines[27]);
    }

    @Test
    void listShowsBothFamiliesSortedWithIds() throws Exception {
        // The MCP serials are also given out of order; each family is sorted on its own and
        // numbered from id=0, so DAE00001 gets id=0 although it comes second in the setting.
        CommandLine run = CommandLine.run(BOTH_FTDI, "0000000002,0000000001", "LIST");
        assertEquals(0, run.exit);
        assertEquals("Serial number [Description] [ID]" + NL
                + "FTDI devices:" + NL
                + "DAE00001 [FT245R USB FIFO] [id=0]" + NL
                + "DAE00002 [FT232R USB UART] [id=1]" + NL
                + "MCP devices:" + NL
                + "0000000001 [MCP2200 USB Relay Board Microchip] [id=0]" + NL
                + "0000000002 [MCP2200 USB Relay Board Microchip] [id=1]" + NL, run.out);
        assertEquals("", run.err);
    }

    @Test
    void listWithoutBoardsSaysSoOnStderr() throws Exception {
        // The command is matched without regard to case, and finding no boards is not a failure:
        // the exit is 0, with the message on stderr only.
        CommandLine run = CommandLine.run(null, null, "list");
        assertEquals(0, run.exit);
        assertEquals("Error: No devices found!" + NL, run.err);
    }

    @Test
    void wrongArgumentCountsAndBoardTypesAreRefused() throws Exception {
        // Each row holds the expected error code followed by the arguments: one, three and four
        // arguments expect 5, six arguments expect 4, and board type 5 expects 7.
        String[][] cases = {{"5", "foo"}, {"5", "a", "b"}, {"5", "a", "b", "c"}, {"4", "a", "b", "c", "d", "e"},
                {"7", "DAE00001", "5", "1", "1"}};
        for (String[] c : cases) {
            CommandLine.assertError(Integer.parseInt(c[0]), BOTH_FTDI, null, java.util.Arrays.copyOfRange(c, 1, c.length));
        }
    }

    @Test
    void usbBoardsAreRefusedAtTheirLicenceCheck() throws Exception {
        // Each family's board exists and its arguments are valid, so exit 1, LicenseManager's
        // message for "4" on stderr and an empty stdout show that no relay command ran.
        CommandLine ftdi = CommandLine.run("DAE00001:FT245R USB FIFO", null, "DAE00001", "4", "1", "1");
        assertEquals(1, ftdi.exit);
        assertEquals(CommandLine.licenceMessage("4"), ftdi.err);
        assertEquals("", ftdi.out);
        CommandLine mcp = CommandLine.run(null, "0000000001", "0000000001", "4v2", "1", "1");
        assertEquals(1, mcp.exit);
        assertEquals(CommandLine.licenceMessage("4"), mcp.err);
        assertEquals("", mcp.out);
    }
}
