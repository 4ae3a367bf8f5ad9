package evbedex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import purejavahidapi.HidDevice;
import purejavahidapi.HidDeviceInfo;
import purejavahidapi.PureJavaHidApi;

/**
 * Low-level access to HID relay boards through purejavahidapi. Every exchange is a 16-byte output
 * report, and replies arrive asynchronously through an input report listener that stores them in
 * lastReport.
 */
public final class HidRelayDevice {
    public HidDevice device;
    /**
     * Set by the input report listener. sendReport clears the flag before sending and polls it
     * when waiting for a reply. Volatile, so that the polling thread sees it, and lastReport
     * stored before it, once the listener sets it.
     */
    volatile boolean reportReceived = false;
    byte[] lastReport = new byte[16];
    private List devices;
    private HidDeviceInfo selectedDevice;
    private boolean deviceFound;
    /**
     * Cached copy of the last state read. setRelayState and resetRelays modify it and send it
     * back, so it has to be loaded by readState after opening.
     */
    private RelayState state = new RelayState();

    public HidRelayDevice() {
        
    }

    /**
     * Keeps only devices with the given vendor and product ID, sorted by serial number.
     */
    public final List enumerateDevices(int usbVID, int usbPID) {
        List allDevices = PureJavaHidApi.enumerateDevices();
        List matchingDevices = new ArrayList();
        HidDeviceInfo info;

        for (Iterator iterator = allDevices.iterator(); iterator.hasNext();) {
            info = (HidDeviceInfo) iterator.next();
            if (info.getVendorId() == usbVID && info.getProductId() == usbPID) {
                matchingDevices.add(info);
            }
        }

        // Sorting gives a stable order, so an index taken from one enumeration picks the same
        // device in the next, provided the connected devices have not changed.
        Collections.sort(matchingDevices, new SerialNumberComparator());
        return matchingDevices;
    }

    /**
     * Sends one report. timeout 0 waits for a reply and any other value does not. Checked
     * exceptions escape unchecked through sneakyRethrow.
     */
    private RelayState sendReport(int timeout, byte[] report) {
        try {
            reportReceived = false;
            RelayState relayState = new RelayState();
            // Report ID 0 with all 16 bytes. The returned byte count is checked before the
            // optional wait, as a failed write brings no reply.
            int i = device.setOutputReport((byte) 0, report, 16);

            if (i != 16) {
                throw new Exception();
            }// if

            // Wait for report to arrive
            if (timeout == 0) {
                // Polls every millisecond until a listener flags a reply.
                while (!reportReceived) {
                    Thread.sleep(1);
                }// while
            }// if
                
            // Reply bytes 4 to 9 become data0 to data5. Outgoing reports place them at the same
            // offsets.
            relayState.data0 = lastReport[4];
            relayState.data1 = lastReport[5];
            relayState.data2 = lastReport[6];
            relayState.data3 = lastReport[7];
            relayState.data4 = lastReport[8];
            relayState.data5 = lastReport[9];
            return relayState;
        } catch (Throwable throwable) {
            // Lets checked exceptions such as InterruptedException leave without a throws clause.
            // Callers catch Exception.
            throw sneakyRethrow(throwable);
        }// try
    }

    private int sendState(RelayState state) {
        try {
            // Writes the cached state without waiting for a reply. Returns 0 on success and 1 on
            // any failure.
            sendReport(1, new byte[]{16, 0, 0, 0, state.data0, state.data1, state.data2, state.data3, state.data4, state.data5, 0, 0, 0, 0, 0, 0});
            return 0;
        } catch (Exception exception) {
            return 1;
        }// try
    }

    private RelayState readState() {
        try {
            // Waits for the reply and returns its state, or null on any failure.
            return sendReport(0, new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        } catch (Exception exception) {
            return null;
        }// try
    }

    /**
     * Returns 0 on success. Returns 1 if no enumerated device has this serial number (compared
     * ignoring case) or if opening fails.
     */
    public final int openBySerial(String serialNumber) {
        try {
            devices = enumerateDevices(1240, 223);
            selectedDevice = null;
            deviceFound = false;

            for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
                HidDeviceInfo info = (HidDeviceInfo) iterator.next();
                if (!info.getSerialNumberString().equalsIgnoreCase(serialNumber)) {
                    continue;
                }

                selectedDevice = info;
                deviceFound = true;
                break;
            }// for

            if (selectedDevice == null || !deviceFound) {
                return 1;
            }// if

            if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
                // Windows opens the device in non-blocking mode, and other systems use the plain
                // open.
                device = PureJavaHidApi.openDeviceNonBlocking(selectedDevice.getPath(), 10L);
            } else {
                device = PureJavaHidApi.openDevice(selectedDevice.getPath());
            }// if

            // The listener must be installed before readState, which waits until the listener
            // reports a reply.
            device.setInputReportListener(new SerialReportListener(this));
        } catch (Exception exception) {
            return 1;
        }// try

        // If the read fails, state becomes null, and getState, setRelayState and resetRelays then
        // return 1.
        state = readState();

        return 0;
    }

    /**
     * index follows the serial-sorted enumeration. An index past the end throws inside the try,
     * and the method returns 1.
     */
    public final int openByIndex(int index) {
        try {
            List deviceList = enumerateDevices(1240, 223);
            HidDeviceInfo info = (HidDeviceInfo) deviceList.get(index);
            if (info == null) {
                return 1;
            }

            if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
                device = PureJavaHidApi.openDeviceNonBlocking(info.getPath(), 10L);
            } else {
                device = PureJavaHidApi.openDevice(info.getPath());
            }

            device.setInputReportListener(new IndexReportListener(this));
        } catch (Exception exception) {
            return 1;
        }

        state = readState();

        return 0;
    }

    /**
     * Replaces data2 in the cached state and sends the whole state. Returns 0 on success and 1 on
     * failure, or without sending if no state has been read.
     */
    public final int setRelayState(byte relayStates) {
        if (state != null) {
            state.data2 = relayStates;
            return sendState(state);
        }
        return 1;
    }

    /**
     * Returns data2 from the cached state, or 1 when no state has been read.
     */
    public final byte getState() {
        if (state != null) {
            return state.data2;
        }
        return 1;
    }

    /**
     * Clears data0 and sends the state. Returns 1 without sending if no state has been read.
     */
    public final int resetRelays(byte i) {
        if (state != null) {
            state.data0 = 0;
            return sendState(state);
        }
        return 1;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
