package evbedex;

import java.util.Comparator;

import purejavahidapi.HidDeviceInfo;

/**
 * Orders devices by serial number, ignoring case, which gives enumerateDevices a stable order for
 * opening by index.
 */
final class SerialNumberComparator implements Comparator {

    SerialNumberComparator(HidRelayDevice controller) {
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        HidDeviceInfo first;
        HidDeviceInfo second;
        first = (HidDeviceInfo) obj;
        second = (HidDeviceInfo) obj1;
        return first.getSerialNumberString().compareToIgnoreCase(second.getSerialNumberString());
    }
}
