/*
 * Stand-in for the HID library, whose served build has another package and other calls: what
 * enumeration tells of one board.
 */
package purejavahidapi;

public class HidDeviceInfo {

    private final String serialNumber;

    HidDeviceInfo(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getVendorId() {
        return 0x04D8;
    }

    public int getProductId() {
        return 0x00DF;
    }

    public String getSerialNumberString() {
        return serialNumber;
    }

    public String getProductString() {
        return "MCP2200 USB Relay Board";
    }

    public String getManufacturerString() {
        return "Microchip";
    }

    public String getPath() {
        return "mcp-board:" + serialNumber;
    }
}
