/*
 * Tests the MCP boards through CommandLine runs, which must end at the licence check or at an
 * argument error, and by driving UsbRelayBoard directly in the test JVM against the boards named
 * by its MCP_BOARDS setting. PureJavaHidApi keeps each board's six configuration bytes by serial
 * for the life of the JVM. Because of that, relay state written through one opening is read back
 * after close by the next.
 */
package evbedex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The MCP family: every command stops at the licence check, and the relay rules behind it, on the
 * boards that the build's test settings name (0000000001 and 0000000002).
 */
class UsbRelayBoardTest {

    private static final String BOTH_MCP = "0000000001,0000000002";

    @Test
    void aBoardNamedByIdIsRefusedAtTheLicenceCheck() throws Exception {
        // The MCP board types are spelled with a "v2" suffix, as in "8v2".
        CommandLine run = CommandLine.run(null, BOTH_MCP, "ID=1", "8v2", "turn", "10101010");
        assertEquals(1, run.exit);
        assertEquals(CommandLine.licenceMessage("4"), run.err);
    }

    @Test
    void badSerialsAndIdsGiveTheirCodes() throws Exception {
        // An eleven-digit serial gives 21 and a nine-digit one 22. An unknown serial and id 2 both
        // give 2 here, where FTDI gives 23 for an id past the boards; a non-numeric id gives 8 and
        // a negative one 24.
        String[][] cases = {{"21", "00000000011", "4v2"}, {"22", "000000001", "8v2"}, {"2", "0000000009", "4v2"},
                {"2", "ID=2", "8v2"}, {"8", "ID=abc", "4v2"}, {"24", "ID=-1", "8v2"}};
        for (String[] c : cases) {
            CommandLine.assertError(Integer.parseInt(c[0]), null, BOTH_MCP, c[1], c[2], "all", "1");
        }
    }

    /**
     * UsbRelayBoard reports success as an empty string, not the "OK" that FtdiRelayDevice returns.
     */
    private static UsbRelayBoard openBySerial(String serial, int boardType) {
        UsbRelayBoard board = new UsbRelayBoard();
        board.boardType = boardType;
        assertEquals("", board.openDevice(serial));
        return board;
    }

    @Test
    void fourRelayBoardKeepsRelayOneLeftmost() {
        // Board type 0 is the 4-relay board and 1 the 8-relay board; the leftmost character is
        // relay 1 for both.
        UsbRelayBoard board = openBySerial("0000000001", 0);
        assertEquals("", board.setRelays("1000"));
        assertEquals("1000", board.getAllStatus());
        assertEquals("1010", board.setRelay(3, 1));
        assertEquals("1", board.getRelayStatus(3));
        assertEquals("0", board.getRelayStatus(2));
        board.close();
        // The board itself keeps the relays: a new opening reads them back.
        board = openBySerial("0000000001", 0);
        assertEquals("1010", board.getAllStatus());
        assertEquals("0010", board.setRelay(1, 0));
        assertEquals("1111", board.turnAllOn());
        assertEquals("0000", board.turnAllOff());
        assertEquals("0000", board.getAllStatus());
    }

    @Test
    void eightRelayBoardKeepsRelayOneLeftmost() {
        UsbRelayBoard board = new UsbRelayBoard();
        board.boardType = 1;
        // Opening by id 1 reaches 0000000002, since reopening that serial below reads back the
        // same state.
        assertEquals("", board.openDeviceById(1));
        assertEquals("", board.setRelays("10000001"));
        assertEquals("10000001", board.getAllStatus());
        assertEquals("10100001", board.setRelay(3, 1));
        // Relay 8 is already on from "10000001", so only relay 3 changed.
        assertEquals("1", board.getRelayStatus(8));
        assertEquals("0", board.getRelayStatus(2));
        board.close();
        board = openBySerial("0000000002", 1);
        assertEquals("10100001", board.getAllStatus());
        assertEquals("00100001", board.setRelay(1, 0));
        assertEquals("11111111", board.turnAllOn());
        assertEquals("00000000", board.turnAllOff());
        assertEquals("00000000", board.getAllStatus());
    }
}
