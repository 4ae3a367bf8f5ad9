/*
 * Stand-in for the HID library, whose served build has another package and other calls: no USB
 * device is touched. The boards come from the environment variable MCP_BOARDS, comma-separated
 * serial numbers (unset means none), each an MCP2200 board whose relays start off in each process.
 */
package purejavahidapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PureJavaHidApi {

    /** Each board's configuration bytes by serial number. */
    private static Map<String, byte[]> boards;

    private static synchronized Map<String, byte[]> boards() {
        if (boards == null) {
            boards = new LinkedHashMap<>();
            String setting = System.getenv("MCP_BOARDS");
            if (setting != null && !setting.trim().isEmpty()) {
                for (String serial : setting.split(",")) {
                    boards.put(serial.trim(), new byte[6]);
                }
            }
        }
        return boards;
    }

    public static List<HidDeviceInfo> enumerateDevices() {
        List<HidDeviceInfo> devices = new ArrayList<>();
        for (String serial : boards().keySet()) {
            devices.add(new HidDeviceInfo(serial));
        }
        return devices;
    }

    public static HidDevice openDevice(String path) throws IOException {
        for (Map.Entry<String, byte[]> board : boards().entrySet()) {
            HidDeviceInfo info = new HidDeviceInfo(board.getKey());
            if (info.getPath().equals(path)) {
                return new HidDevice(info, board.getValue());
            }
        }
        throw new IOException("no HID device at " + path);
    }

    public static HidDevice openDeviceNonBlocking(String path, long timeout) throws IOException {
        return openDevice(path);
    }
}
