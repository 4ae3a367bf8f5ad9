package evbedex;

import com.ftdi.FTDevice;

import java.util.Comparator;

/**
 * Orders devices by serial for countDevices.
 */
final class SerialNumberOrderComparator implements Comparator {
    SerialNumberOrderComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        FTDevice firstDevice = (FTDevice)first;
        FTDevice secondDevice = (FTDevice)second;
        // Must stay identical to FtdiSerialNumberComparator, or printed ids would open the wrong
        // board.
        return firstDevice.getDevSerialNumber().compareTo(secondDevice.getDevSerialNumber());
    }
}
