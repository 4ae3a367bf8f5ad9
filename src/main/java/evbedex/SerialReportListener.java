/*
 * Input report callback for a HidRelayDevice opened by serial number. It stores the incoming bytes
 * as lastReport, then sets reportReceived, which sendReport polls.
 */
package evbedex;

import purejavahidapi.HidDevice;
import purejavahidapi.InputReportListener;

final class SerialReportListener implements InputReportListener {

    private HidRelayDevice relayDevice;

    SerialReportListener(HidRelayDevice controller) {
        relayDevice = controller;
    }

    public final void onInputReport(HidDevice hidDevice, byte reportId, byte[] data, int length) {
        relayDevice.lastReport = data;
        relayDevice.reportReceived = true;
    }
}
