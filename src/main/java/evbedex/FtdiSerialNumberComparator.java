/*
 * Orders FTDevice entries by their serial number with String.compareTo, so the order is
 * lexicographic: "10" sorts before "9".
 */
package evbedex;

import com.ftdi.FTDevice;

import java.util.Comparator;

final class FtdiSerialNumberComparator implements Comparator {
    FtdiSerialNumberComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        FTDevice firstDevice = (FTDevice)first;
        FTDevice secondDevice = (FTDevice)second;
        return firstDevice.getDevSerialNumber().compareTo(secondDevice.getDevSerialNumber());
    }
}
