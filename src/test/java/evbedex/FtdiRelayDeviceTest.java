/*
 * Tests the FTDI boards in two ways: through CommandLine runs of the whole tool, which must end at
 * the licence check or at an argument error, and by calling FtdiRelayDevice directly in the test
 * JVM. The direct tests see whatever boards this JVM's FTDI_BOARDS setting names. Because FTDevice
 * keeps one static list of board objects, a pin byte written in one test is still there in the
 * next, so each direct test starts with setRelays and never relies on an earlier state.
 */
package evbedex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ftdi.FTDevice;

import org.junit.jupiter.api.Test;

/**
 * The FTDI family: every command stops at the licence check, and the relay rules behind it, on the
 * boards that the build's test settings name (DAE00001 FT245R, DAE00002 FT232R).
 */
class FtdiRelayDeviceTest {

    @Test
    void aBoardNamedByIdIsRefusedAtTheLicenceCheck() throws Exception {
        // Addressing a 16-relay board by id still stops at the licence check, before the turn
        // pattern is applied.
        CommandLine run = CommandLine.run(EvbeDexTest.BOTH_FTDI, null, "ID=1", "16", "turn", "1010101010101010");
        assertEquals(1, run.exit);
        assertEquals(CommandLine.licenceMessage("4"), run.err);
    }

    @Test
    void badSerialsIdsAndBoardTypesGiveTheirCodes() throws Exception {
        // Rows are the expected code, the board argument and the board type: a nine-character
        // serial gives 0, a seven-character one 1, an unknown serial 2, a non-numeric id 8, a
        // negative id 24, id 2 past the two boards 23, and a board of the wrong type 26.
        String[][] cases = {{"0", "DAE000011", "4"}, {"1", "DAE0001", "4"}, {"2", "DAE00009", "8"},
                {"8", "ID=abc", "4"}, {"24", "ID=-1", "4"}, {"23", "ID=2", "16"},
                {"26", "DAE00002", "4"}, {"26", "ID=1", "8"}, {"26", "DAE00001", "16"}};
        for (String[] c : cases) {
            CommandLine.assertError(Integer.parseInt(c[0]), EvbeDexTest.BOTH_FTDI, null, c[1], c[2], "all", "1");
        }
        // With no FTDI boards at all, even ID=0 is out of range and gives 23.
        CommandLine.assertError(23, null, null, "ID=0", "4", "all", "1");
    }

    /**
     * The licence check is bypassed here, because the board is opened in this JVM without going
     * through EvbeDex.
     */
    private static FtdiRelayDevice open(String serial, int boardType) {
        FtdiRelayDevice board = new FtdiRelayDevice();
        board.boardType = boardType;
        assertEquals("OK", board.openDevice(serial));
        return board;
    }

    /**
     * FTDevice.read throws on a board that is not open, so this only works while the
     * FtdiRelayDevice still holds it open.
     */
    private static int pins(String serial) throws Exception {
        return FTDevice.getDevicesBySerialNumber(serial).get(0).read();
    }

    @Test
    void fourRelayBoardMapsRelaysToEveryOtherPin() throws Exception {
        FtdiRelayDevice board = open("DAE00001", 4);
        assertEquals("OK", board.setRelays("1000"));
        // On the 4-relay board relay n drives bit 2n-1: "1000" gives 0x02, and adding relay 3 sets
        // bit 5, giving 0x22.
        assertEquals(0x02, pins("DAE00001"));
        assertEquals("1000", board.getAllStatus());
        // setRelay answers with the whole new state of the board, not just the one relay.
        assertEquals("1010", board.setRelay(3, 1));
        assertEquals(0x22, pins("DAE00001"));
        assertEquals("1", board.getRelayStatus(3));
        assertEquals("0", board.getRelayStatus(2));
        assertEquals("0010", board.setRelay(1, 0));
        assertEquals("1111", board.turnAllOn());
        assertEquals("1111", board.getAllStatus());
        assertEquals("0000", board.turnAllOff());
        assertEquals("0000", board.getAllStatus());
        assertEquals("OK", board.close());
    }

    @Test
    void eightRelayBoardReversesTheBitOrder() throws Exception {
        FtdiRelayDevice board = open("DAE00001", 8);
        assertEquals("OK", board.setRelays("10000000"));
        // Relay 1 is the lowest bit here, so "10000000" gives 0x01, and adding relay 8 (bit 7)
        // gives 0x81.
        assertEquals(0x01, pins("DAE00001"));
        assertEquals("10000000", board.getAllStatus());
        assertEquals("10000001", board.setRelay(8, 1));
        assertEquals(0x81, pins("DAE00001"));
        assertEquals("1", board.getRelayStatus(8));
        assertEquals("0", board.getRelayStatus(2));
        assertEquals("00000001", board.setRelay(1, 0));
        assertEquals("11111111", board.turnAllOn());
        assertEquals("11111111", board.getAllStatus());
        assertEquals("00000000", board.turnAllOff());
        assertEquals("00000000", board.getAllStatus());
    }

    @Test
    void sixteenRelayBoardSpeaksTheTextProtocol() {
        // ID=1 is DAE00002 once the boards are sorted, and the name check confirms it. That board
        // answers the text protocol of Relay16Board, so there is no pin byte to read back.
        FtdiRelayDevice board = new FtdiRelayDevice();
        board.boardType = 16;
        assertEquals("OK", board.openDeviceById(1));
        assertEquals("FT232R USB UART", board.getDeviceName());
        assertEquals("OK", board.setRelays("1000000000000001"));
        assertEquals("1000000000000001", board.getAllStatus());
        assertEquals("1000100000000001", board.setRelay(5, 1));
        assertEquals("1", board.getRelayStatus(5));
        assertEquals("0", board.getRelayStatus(6));
        assertEquals("0000100000000001", board.setRelay(1, 0));
        assertEquals("1111111111111111", board.turnAllOn());
        assertEquals("1111111111111111", board.getAllStatus());
        assertEquals("0000000000000000", board.turnAllOff());
        assertEquals("0000000000000000", board.getAllStatus());
    }
}
