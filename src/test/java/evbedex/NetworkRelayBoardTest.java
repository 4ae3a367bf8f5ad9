/*
 * Starts one WifiRelayBoard process before all the tests and kills it after them. Each check then
 * runs the tool as its own process against that address, once over TCP and once over UDP. The
 * board process shares one Relay16Board between both sockets, so state set over one transport can
 * be read over the other and carries on into later tests. For that reason every test sets the
 * relays before it reads them.
 */
package evbedex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The WiFi family end to end: EvbeDex in its own JVM against the WiFi board stand-in on a free
 * loopback port, over TCP and over UDP.
 */
class NetworkRelayBoardTest {

    private static final String NL = System.lineSeparator();
    /**
     * These strings are passed to the tool as its board-type argument.
     */
    private static final String[] TRANSPORTS = {"wifi16-tcp", "wifi16-udp"};
    private static Process board;
    private static String address;

    /**
     * Binding port 0 lets the system choose a free loopback port. The socket is then closed, so
     * the board process can bind both TCP and UDP to that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startBoard() throws Exception {
        int port = freePort();
        address = "127.0.0.1:" + port;
        // Merging stderr into stdout means the single line read below is the ready line or an
        // error, and the read blocks until one of them arrives.
        board = CommandLine.java("relaystub.WifiRelayBoard", String.valueOf(port)).redirectErrorStream(true).start();
        // It prints one line once both sockets listen.
        new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();
    }

    @AfterAll
    static void stopBoard() {
        // The board's accept and receive loops never end on their own, so the process has to be
        // killed.
        board.destroy();
    }

    private static String run(String transport, String... command) throws Exception {
        // No USB boards are set, and only the first two command words are passed. A nonzero exit
        // fails the test and shows stderr.
        CommandLine run = CommandLine.run(null, null, address, transport, command[0], command[1]);
        assertEquals(0, run.exit, run.err);
        return run.out;
    }

    @Test
    void allSwitchesEveryRelayAndReadsThemBack() throws Exception {
        for (String transport : TRANSPORTS) {
            assertEquals("1111111111111111" + NL, run(transport, "all", "1"));
            assertEquals("1111111111111111" + NL, run(transport, "all", "status"));
            assertEquals("0000000000000000" + NL, run(transport, "all", "0"));
            assertEquals("0000000000000000" + NL, run(transport, "all", "status"));
        }
    }

    @Test
    void turnSetsThePattern() throws Exception {
        for (String transport : TRANSPORTS) {
            // Each transport uses a different pattern, so the UDP readback cannot pass on the
            // state that the TCP run left.
            String pattern = transport.endsWith("tcp") ? "1010101010101010" : "0101010101010101";
            assertEquals(pattern + NL, run(transport, "turn", pattern));
            assertEquals(pattern + NL, run(transport, "all", "status"));
        }
    }

    @Test
    void oneRelaySwitchesAndReadsAlone() throws Exception {
        for (String transport : TRANSPORTS) {
            // Clearing all relays first makes the answer show relay 5 alone, as the fifth
            // character.
            run(transport, "all", "0");
            assertEquals("0000100000000000" + NL, run(transport, "5", "1"));
            assertEquals("1" + NL, run(transport, "5", "status"));
            assertEquals("0" + NL, run(transport, "6", "status"));
        }
    }

    @Test
    void timerPrintsEachCycleAndLeavesTheLastState() throws Exception {
        for (String transport : TRANSPORTS) {
            String cycle = "1111000011110000" + NL + "0000111100001111" + NL;
            // Each cycle prints its header and then the state after each pattern, so two cycles
            // print each pattern twice and leave the second pattern in place.
            assertEquals("Cycle 1/2" + NL + cycle + "Cycle 2/2" + NL + cycle,
                    run(transport, "timer", "2,1111000011110000,50,0000111100001111,50"));
            assertEquals("0000111100001111" + NL, run(transport, "all", "status"));
        }
    }

    @Test
    void badCommandsAddressesAndBoardsGiveTheirCodes() throws Exception {
        // The port is freed again at once and nothing listens on it, so connecting fails with code
        // 2.
        String nowhere = "127.0.0.1:" + freePort();
        // Rows are the expected code, address, transport and two command words: temp gives 19, a
        // short turn pattern 25, a non-binary pattern 10, and an address missing its port, its
        // host or the port's digits 27.
        String[][] cases = {{"19", address, "wifi16-udp", "temp", "C"}, {"25", address, "wifi16-tcp", "turn", "1010"},
                {"10", address, "wifi16-udp", "turn", "10a0101010101010"}, {"27", "127.0.0.1", "wifi16-tcp", "all", "1"},
                {"27", ":8899", "wifi16-udp", "all", "1"}, {"27", "127.0.0.1:", "wifi16-tcp", "all", "1"},
                {"2", nowhere, "wifi16-tcp", "all", "1"}};
        for (String[] c : cases) {
            CommandLine.assertError(Integer.parseInt(c[0]), null, null, c[1], c[2], c[3], c[4]);
        }
    }
}
