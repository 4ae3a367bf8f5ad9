package evbedex;

/**
 * Operations shared by all board families. Most results are strings, and failure is the text
 * "Error", which main compares ignoring case. getStatus signals readiness with "OK".
 */
public abstract class RelayBoard {

    int boardType; // 0 = USB 4 Relay v2, 1 = USB 8 Relay v2, 4 = USB 4 Relay, 8 = USB 8 Relay, 16 = USB 16 Relay, 32 = WiFi 16 Relay TCP, 33 = WiFi 16 Relay UDP
    String serialNumber;

    public RelayBoard() {
    }

    abstract public String getStatus();

    abstract public String openDeviceById(int deviceId);

    abstract public String openDevice(String serialNumber);

    abstract public String close();

    abstract public String setRelays(String value);

    abstract public String turnAllOn();

    abstract public String turnAllOff();

    abstract public String getAllStatus();

    abstract public String setRelay(int relay, int value);

    abstract public String getRelayStatus(int relay);

    abstract public String getTemperatureF();

    abstract public String getTemperatureC();

    abstract public int countDevices();

    abstract public String getDeviceName();
}
