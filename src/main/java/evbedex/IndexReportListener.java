/*
 * Input report callback for a HidRelayDevice opened by index. It stores the incoming bytes as
 * lastReport, then sets reportReceived, which sendReport polls.
 */
package evbedex;

import purejavahidapi.HidDevice;
import purejavahidapi.InputReportListener;

final class IndexReportListener implements InputReportListener {

    private HidRelayDevice relayDevice;

    IndexReportListener(HidRelayDevice controller) {
        relayDevice = controller;
    }

    public final void onInputReport(HidDevice hidDevice, byte reportId, byte[] data, int length) {
        relayDevice.lastReport = data;
        relayDevice.reportReceived = true;
    }
}
