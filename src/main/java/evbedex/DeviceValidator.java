package evbedex;

import com.ftdi.FTDevice;

/**
 * The FTDI boards' licence check, on top of LicenseManager: the registration file in the user's
 * home, the licence request and the status messages. Each step answers a two-digit code, and
 * "00" passes.
 */
final class DeviceValidator {

    static FTDevice device;
    private final LicenseManager manager = new LicenseManager();

    DeviceValidator(FTDevice ftdiDevice) {
        device = ftdiDevice;
    }

    final String checkSerial(String serial) {
        return manager.verifyRegistration(serial, "") ? "00" : "03";
    }

    static String serialKey(String serial) {
        return LicenseManager.md5Hex(serial);
    }

    static String expectedKey() {
        return serialKey(device.getDevSerialNumber());
    }

    // The date stamp that the licence request carries, as UsbRelayBoard.getStatus sends it.
    static String readStatus() {
        return LicenseManager.md5Hex(LicenseManager.getCurrentDate());
    }

    final String requestCode(String serial, String status) {
        String answer = manager.fetchRemoteStatus(serial, status);
        if (answer.equalsIgnoreCase("connection error")) {
            return "14";
        }
        return answer.equalsIgnoreCase("false") ? "13" : "00";
    }

    static String verifyCode(String codeAndKey) {
        return codeAndKey.equalsIgnoreCase("00" + expectedKey()) ? "00" : "13";
    }

    final String checkDevice(String serial) {
        return manager.saveRegistration(serial, "") ? "00" : "15";
    }

    // The message of the code's last digit, so "14" gives LicenseManager's message for 4.
    final String describe(String code) {
        return manager.getStatusMessage(code.substring(code.length() - 1));
    }
}
