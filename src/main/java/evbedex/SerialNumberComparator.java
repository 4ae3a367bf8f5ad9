/*
 * Orders HidDeviceInfo entries by serial number, ignoring case. An index into the sorted list then
 * picks the same board while the connected set stays unchanged.
 */
package evbedex;

import java.util.Comparator;

import purejavahidapi.HidDeviceInfo;

final class SerialNumberComparator implements Comparator {

    SerialNumberComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        HidDeviceInfo firstDevice = (HidDeviceInfo) first;
        HidDeviceInfo secondDevice = (HidDeviceInfo) second;
        return firstDevice.getSerialNumberString().compareToIgnoreCase(secondDevice.getSerialNumberString());
    }
}
