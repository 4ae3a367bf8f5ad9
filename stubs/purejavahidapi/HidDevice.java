/*
 * Stand-in for the HID library, whose served build has another package and other calls, and for
 * the MCP2200 board it opens: no USB device is touched. The board keeps six configuration bytes:
 * an output report starting 0x80 is answered through the input report listener with a 16-byte
 * report holding them at offsets 4 to 9; one starting 0x10 stores its bytes 4 to 9.
 */
package purejavahidapi;

public class HidDevice {

    private final HidDeviceInfo info;
    private final byte[] configuration;
    private InputReportListener listener;

    HidDevice(HidDeviceInfo info, byte[] configuration) {
        this.info = info;
        this.configuration = configuration;
    }

    public HidDeviceInfo getHidDeviceInfo() {
        return info;
    }

    public void setInputReportListener(InputReportListener listener) {
        this.listener = listener;
    }

    public int setOutputReport(byte reportId, byte[] data, int length) {
        if (data[0] == 0x10) {
            System.arraycopy(data, 4, configuration, 0, 6);
        } else if (data[0] == (byte) 0x80 && listener != null) {
            byte[] report = new byte[16];
            report[0] = (byte) 0x80;
            System.arraycopy(configuration, 0, report, 4, 6);
            listener.onInputReport(this, (byte) 0, report, report.length);
        }
        return length;
    }

    public void close() {
        listener = null;
    }
}
