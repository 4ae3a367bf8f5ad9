/*
 * Stand-in for the HID library, whose served build has another package and other calls: the
 * listener a board's input reports go to.
 */
package purejavahidapi;

public interface InputReportListener {

    void onInputReport(HidDevice source, byte reportId, byte[] reportData, int reportLength);
}
