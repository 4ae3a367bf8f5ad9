/*
 * Drives relay boards of 4, 8 or 16 channels over an FTDI device through the FTD2XX Java binding,
 * and also offers a bit-banged temperature reading and a status check run by DeviceValidator.
 * countDevices, openDevice or openDeviceById must come first: they store the handle in ftdiDevice,
 * and initializeDevice configures it for boardType. Every other method works through that handle.
 * 4- and 8-channel boards are driven as pins in asynchronous bit-bang mode, while 16-channel
 * boards get short byte commands at 9600 baud and their reply bytes are drained or decoded. Relay
 * states are passed as binary strings with relay 1 as the leftmost character, and most failures
 * come back as the string "Error" instead of an exception.
 */
package evbedex;

import com.ftdi.BitModes;
import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;
import com.ftdi.Parity;
import com.ftdi.StopBits;
import com.ftdi.WordLength;

import java.util.Collections;
import java.util.List;

public final class FtdiRelayDevice extends RelayBoard {

    /**
     * Handle set by openDevice or openDeviceById; every other method dereferences it, so none of
     * them can run before a device is opened.
     */
    private FTDevice ftdiDevice;
    /**
     * Last list returned by the driver; openDeviceById relies on it being sorted in the same order
     * as in countDevices.
     */
    private List ftdiDevices;
    /**
     * Scratch value for getAllStatus, setRelay and getRelayStatus; each of them resets or
     * overwrites it before use, so it carries nothing between calls.
     */
    private int decodeResult;

    // Validates the opened device; returns "OK" or the message for the failing result code.
    @Override
    public final String getStatus() {
        DeviceValidator validator = new DeviceValidator(ftdiDevice);
        String result;
        String serial = DeviceValidator.device.getDevSerialNumber();
        // A serial that is not exactly eight characters ends the check at once with code "02",
        // which describe turns into text at the end.
        if (serial.length() != 8) {
            result = "02";
        } else if (validator.checkSerial(serial).equalsIgnoreCase("00")
                && DeviceValidator.serialKey(serial).equalsIgnoreCase(DeviceValidator.expectedKey())) {
            // Accepted without the remaining steps; "01" is treated like "00" at the end and
            // yields "OK".
            result = "01";
        } else {
            // Otherwise the stored status decides: the three listed codes are returned as they
            // are, and anything else starts the request, verify and check sequence below.
            String status = DeviceValidator.readStatus();
            if (status.equalsIgnoreCase("61") || status.equalsIgnoreCase("62") || status.equalsIgnoreCase("63")) {
                result = status;
            } else {
                String retryCodes = "11,12,13,14,15,16,17";
                String code = "";
                // Up to five requests while the answer is one of the listed codes
                for (int attempt = 0; attempt < 5; attempt++) {
                    code = validator.requestCode(serial, status);
                    if (!retryCodes.contains(code)) {
                        break;
                    }
                }
                // If all five attempts still gave a listed code, the last one becomes the result.
                if (retryCodes.contains(code)) {
                    result = code;
                } else {
                    String verification = "";
                    // Verification combines the returned code with the serial's key; up to five
                    // tries, stopping at the first "00".
                    for (int attempt = 0; attempt < 5; attempt++) {
                        verification = DeviceValidator.verifyCode(code + DeviceValidator.serialKey(serial));
                        if (verification.equalsIgnoreCase("00")) {
                            break;
                        }
                    }
                    if (!verification.equalsIgnoreCase("00")) {
                        result = verification;
                    } else {
                        // The device check runs only after verification passed, again up to five
                        // times until "00".
                        for (int attempt = 0; attempt < 5; attempt++) {
                            verification = validator.checkDevice(serial);
                            if (verification.equalsIgnoreCase("00")) {
                                break;
                            }
                        }
                        result = !verification.equalsIgnoreCase("00") ? verification : "00";
                    }
                }
            }
        }
        // Both "00" and "01" count as success; every other code goes through describe, so callers
        // get a message string and not the bare code.
        if (!result.equalsIgnoreCase("00") && !result.equalsIgnoreCase("01")) {
            return validator.describe(result);
        }
        return "OK";
    }

    /**
     * Lists every device, printing its serial, its description and its position after sorting, and
     * returns the count, or -1 when the driver fails. The printed id is the index that
     * openDeviceById expects.
     */
    @Override
    public final int countDevices() {
        try {
            ftdiDevices = FTDevice.getDevices(true);
            int deviceCount = ftdiDevices.size();
            Collections.sort(ftdiDevices, new SerialNumberOrderComparator());
            for (int i = 0; i < deviceCount; i++) {
                System.out.println(((FTDevice) ftdiDevices.get(i)).getDevSerialNumber() + " [" + ((FTDevice) ftdiDevices.get(i)).getDevDescription() + "] [id=" + i + "]");
            }
            return deviceCount;
        } catch (FTD2XXException exception) {
            return -1;
        }
    }

    /**
     * Opens the first device whose serial number matches deviceId and configures it; no match or a
     * driver error gives "Error". serialNumber receives the device description, which
     * getDeviceName returns later.
     */
    @Override
    public final String openDevice(String deviceId) {
        try {
            ftdiDevices = FTDevice.getDevicesBySerialNumber(deviceId);
            if (ftdiDevices.size() <= 0) {
                return "Error";
            } else {
                // If several devices report the same serial, only the first match is used.
                ftdiDevice = (FTDevice) ftdiDevices.get(0);
                ftdiDevice.open();
                serialNumber = ftdiDevice.getDevDescription();
                return initializeDevice();
            }
        } catch (FTD2XXException exception) {
            return "Error";
        }
    }

    /**
     * Enumerates and sorts again, then opens the device at deviceIndex; an index outside 0 to
     * count-1 makes List.get throw IndexOutOfBoundsException, which is not caught here.
     */
    @Override
    public final String openDeviceById(int deviceIndex) {
        try {
            ftdiDevices = FTDevice.getDevices(true);
            // Must order the list the same way as countDevices, so the printed id and the index
            // picked here refer to the same device.
            Collections.sort(ftdiDevices, new FtdiSerialNumberComparator());
            ftdiDevice = (FTDevice) ftdiDevices.get(deviceIndex);
            ftdiDevice.open();
            serialNumber = ftdiDevice.getDevDescription();
            return initializeDevice();
        } catch (FTD2XXException exception) {
            return "Error";
        }
    }

    /**
     * boardType must be 4, 8 or 16; any other type leaves the device open but returns "Error".
     * Read and write timeouts are both 1000 ms.
     */
    private String initializeDevice() {
        try {
            ftdiDevice.setTimeouts(1000L, 1000L);
            // All eight pins become outputs (mask 0xFF, written as -1) in asynchronous bit-bang
            // mode, where each written byte sets the pin levels directly.
            if (boardType == 4 || boardType == 8) {
                ftdiDevice.setBaudRate(921600L);
                ftdiDevice.setBitMode((byte)-1, BitModes.BITMODE_ASYNC_BITBANG);
                return "OK";
            } else if (boardType == 16) {
                // The 16-channel board is used as a serial port at 9600 baud with 8 data bits, 1
                // stop bit and no parity, and it receives byte commands instead of pin states.
                ftdiDevice.setBaudRate(9600L);
                ftdiDevice.setDataCharacteristics(WordLength.BITS_8, StopBits.STOP_BITS_1, Parity.PARITY_NONE);
                return "OK";
            } else {
                return "Error";
            }
        } catch (FTD2XXException exception) {
            return "Error";
        }
    }

    /**
     * Closes the handle; any later call needs openDevice or openDeviceById again.
     */
    @Override
    public final String close() {
        try {
            ftdiDevice.close();
            return "OK";
        } catch (FTD2XXException exception) {
            return "Error";
        }
    }

    /**
     * Sets every relay from a binary string whose first character is relay 1. The string is parsed
     * in base 2, so a shorter string is right-aligned: for boardType 8, "1" sets only the last
     * relay. Text that is not binary, or a value too large for the board, gives "Error".
     */
    @Override
    public final String setRelays(String binaryState) {
        try {
            int stateValue;
            if (boardType == 8) {
                try {
                    stateValue = Integer.parseInt(binaryState, 2);
                    if (stateValue > 255) {
                        return "Error";
                    }
                } catch (Exception exception) {
                    return "Error";
                }
                // Reverses the eight bits so that the leftmost character of the string drives pin
                // bit 0: "10000000" parses to 128 and writes 1, and "00000001" parses to 1 and
                // writes 128.
                ftdiDevice.write((stateValue & 1) << 7 |
                        (stateValue & 2) << 5 |
                        (stateValue & 4) << 3 |
                        (stateValue & 8) << 1 |
                        (stateValue & 16) >>> 1 |
                        (stateValue & 32) >>> 3 |
                        (stateValue & 64) >>> 5 |
                        (stateValue & 128) >>> 7);
                return "OK";
            } else if (boardType == 4) {
                try {
                    stateValue = Integer.parseInt(binaryState, 2);
                    if (stateValue > 15) {
                        return "Error";
                    }
                } catch (Exception exception) {
                    return "Error";
                }
                // Spreads the four bits onto pins 0x02, 0x08, 0x20 and 0x80, the same pins
                // setRelay uses for channels 1 to 4: "1000" parses to 8 and writes 2, and "0001"
                // parses to 1 and writes 128.
                ftdiDevice.write((stateValue & 8) >>> 2 |
                        (stateValue & 4) << 1 |
                        (stateValue & 2) << 4 |
                        (stateValue & 1) << 7);
                return "OK";
            } else if (boardType == 16) {
                try {
                    stateValue = Integer.parseInt(binaryState, 2);
                    if (stateValue > 65535) {
                        return "Error";
                    }
                } catch (Exception exception) {
                    return "Error";
                }
                // Five-byte frame: a leading byte, the 16 states with the high byte first, then
                // two trailing bytes. For example "1000000000000001" parses to 32769 and sends
                // 128, then 1. The five reads drain the board's reply so it is not left for a
                // later read.
                ftdiDevice.write(120);
                ftdiDevice.write((stateValue >>> 8) & 0xFF);
                ftdiDevice.write(stateValue & 0xFF);
                ftdiDevice.write(47);
                ftdiDevice.write(47);
                ftdiDevice.read();
                ftdiDevice.read();
                ftdiDevice.read();
                ftdiDevice.read();
                ftdiDevice.read();
            }
            return "OK";
        } catch (FTD2XXException exception) {
            return "Error";
        }
    }

    /**
     * Reads back all relay states as a binary string as wide as the board, relay 1 first, or
     * returns "Error" for an unknown boardType or a driver failure.
     */
    @Override
    public final String getAllStatus() {
        try {
            decodeResult = 0;
            int status;
            if (boardType == 4) {
                // The handle is reopened before each pin read; the single byte read holds the
                // current pin levels.
                ftdiDevice.close();
                ftdiDevice.open();
                status = ftdiDevice.read();
                // Inverse of the setRelays mapping: pin 0x80 goes to bit 0, 0x20 to bit 1, 0x08 to
                // bit 2 and 0x02 to bit 3. A read of 0x82 gives 9, which is "1001" (relays 1 and 4
                // on).
                decodeResult = (status & 128) >>> 7 |
                        (status & 32) >>> 4 |
                        (status & 8) >>> 1 |
                        (status & 2) << 2;
                // %4s pads the binary text on the left with spaces, and replace turns them into
                // zeros, so 5 becomes " 101" and then "0101".
                return String.format("%4s", Integer.toBinaryString(decodeResult & 0xFF)).replace(' ', '0');
            } else if (boardType == 8) {
                ftdiDevice.close();
                ftdiDevice.open();
                status = ftdiDevice.read();
                // Full bit reversal, so pin bit 0 (relay 1) becomes the leftmost character: a read
                // of 1 gives 128 and "10000000".
                decodeResult = (status & 128) >>> 7 |
                        (status & 64) >>> 5 |
                        (status & 32) >>> 3 |
                        (status & 16) >>> 1 |
                        (status & 8) << 1 |
                        (status & 4) << 3 |
                        (status & 2) << 5 |
                        (status & 1) << 7;
                return String.format("%8s", Integer.toBinaryString(decodeResult & 0xFF)).replace(' ', '0');
            } else if (boardType == 16) {
                // Two bytes are read after this query and joined with the high byte first into a
                // 16-bit value whose top bit is relay 1.
                ftdiDevice.write(new byte[]{97, 115, 107, 47, 47});
                status = ftdiDevice.read();
                int secondVal = ftdiDevice.read();
                status = (status << 8) | secondVal;
                return String.format("%16s", Integer.toBinaryString(status & 0xFFFF)).replace(' ', '0');
            } else {
                return "Error";
            }
        } catch (FTD2XXException exception) {
            return "Error";
        }
    }

    /**
     * Switches every relay on and returns the matching all-ones string without reading the board
     * back; any exception, not only a driver error, gives "Error".
     */
    @Override
    public final String turnAllOn() {
        try {
            if (boardType == 8) {
                // 255 sets all eight pins; on a 4-channel board that includes the four relay pins
                // 0x02, 0x08, 0x20 and 0x80.
                ftdiDevice.write(255);
                return "11111111";
            } else if (boardType == 4) {
                ftdiDevice.write(255);
                return "1111";
            } else if (boardType == 16) {
                // Four-byte command for the 16-channel board, followed by four reads that drain
                // its reply.
                ftdiDevice.write(new byte[]{111, 110, 47, 47});
                ftdiDevice.read();
                ftdiDevice.read();
                ftdiDevice.read();
                ftdiDevice.read();
                return "1111111111111111";
            } else {
                return "Error";
            }
        } catch (Exception exception) {
            return "Error";
        }
    }

    /**
     * Mirror of turnAllOn: sets all pins low, or sends the off command, and returns an all-zeros
     * string without reading back.
     */
    @Override
    public final String turnAllOff() {
        try {
            if (boardType == 8) {
                ftdiDevice.write(0);
                return "00000000";
            } else if (boardType == 4) {
                ftdiDevice.write(0);
                return "0000";
            } else if (boardType == 16) {
                // This command is one byte longer than the on command, and five reply bytes are
                // drained instead of four.
                ftdiDevice.write(new byte[]{111, 102, 102, 47, 47});
                ftdiDevice.read();
                ftdiDevice.read();
                ftdiDevice.read();
                ftdiDevice.read();
                ftdiDevice.read();
                return "0000000000000000";
            } else {
                return "Error";
            }
        } catch (Exception exception) {
            return "Error";
        }
    }

    /**
     * Changes one relay and returns the board's state string after the change. For 4- and
     * 8-channel boards it reads the current pin byte, sets or clears the channel's pin, and writes
     * the whole byte back, so the other relays keep their state. Here any state other than 1
     * switches the relay off, and a channel outside the board's range leaves relayMask at 0, so
     * the byte is written back unchanged.
     */
    @Override
    public final String setRelay(int channel, int state) {
        try {
            int relayMask = 0;
            int registerStatus;
            if (boardType == 4) {
                decodeResult = ftdiDevice.read();
                switch (channel) {
                    case 1:
                        relayMask = 2;
                        break;
                    case 2:
                        relayMask = 8;
                        break;
                    case 3:
                        relayMask = 32;
                        break;
                    case 4:
                        relayMask = 128;
                        break;
                }
                if (state == 1) {
                    // Example for boardType 4, channel 3 on: a read of 0x02 OR the mask 0x20
                    // writes 0x22.
                    registerStatus = decodeResult | relayMask;
                    ftdiDevice.write(registerStatus);
                } else {
                    registerStatus = decodeResult & ~relayMask;
                    ftdiDevice.write(registerStatus);
                }
                // Same decoding as getAllStatus for boardType 4: 0x22 gives bits 2 and 8, that is
                // 10, and "1010" (relays 1 and 3 on).
                return String.format("%4s",  Integer.toBinaryString((((registerStatus & 0x80) >>> 7) |
                                                                                  ((registerStatus & 0x20) >>> 4) |
                                                                                  ((registerStatus & 8) >>> 1) |
                                                                                  (registerStatus & 2) << 2) & 0xFF))
                        .replace(' ', '0');

            } else if (boardType == 8) {
                // For boardType 8, channel n maps to pin bit n-1.
                decodeResult = ftdiDevice.read();
                switch (channel) {
                    case 1:
                        relayMask = 1;
                        break;
                    case 2:
                        relayMask = 2;
                        break;
                    case 3:
                        relayMask = 4;
                        break;
                    case 4:
                        relayMask = 8;
                        break;
                    case 5:
                        relayMask = 16;
                        break;
                    case 6:
                        relayMask = 32;
                        break;
                    case 7:
                        relayMask = 64;
                        break;
                    case 8:
                        relayMask = 128;
                        break;
                }
                if (state == 1) {
                    registerStatus = decodeResult | relayMask;
                    ftdiDevice.write(registerStatus);
                } else {
                    registerStatus = decodeResult & ~relayMask;
                    ftdiDevice.write(registerStatus);
                }
                // The pin byte is printed in binary and reversed so pin bit 0 comes first:
                // registerStatus 0x05 gives "00000101", reversed to "10100000" (relays 1 and 3
                // on).
                return new StringBuilder(String.format("%8s", Integer.toBinaryString(registerStatus & 0xFF))
                                                 .replace(' ', '0')).reverse().toString();
            } else if (boardType == 16) {
                // The command is the channel as two ASCII decimal digits, then '-' when state is 0
                // and '+' for any other state, then two trailing bytes. Channel 7 on sends '0',
                // '7', '+'. Two digits cover channels 0 to 99.
                ftdiDevice.write(new byte[]{(byte)(channel / 10 + '0'),
                                            (byte)(channel % 10 + '0'),
                                            (byte)(state == 0 ? '-' : '+'),
                                            47,
                                            47});

                // The five reply bytes are drained before the state query is sent, so the two
                // bytes read next belong to the query.
                ftdiDevice.read();
                ftdiDevice.read();
                ftdiDevice.read();
                ftdiDevice.read();
                ftdiDevice.read();
                // Same state query as getAllStatus; the result has relay 1 leftmost and is not
                // reversed.
                ftdiDevice.write(new byte[]{97, 115, 107, 47, 47});
                int highByte = ftdiDevice.read();
                int lowByte = ftdiDevice.read();
                registerStatus = (highByte << 8) | lowByte;
                return new StringBuilder(String.format("%16s", Integer.toBinaryString(registerStatus & 0xFFFF))
                                                 .replace(' ', '0')).toString();

            }
            // Reached only when boardType is not 4, 8 or 16.
            return "Error";
        } catch (FTD2XXException exception) {
            return "Error";
        }
    }

    /**
     * Reports one relay as "1" or "0" by masking that relay's bit out of a fresh read; "Error"
     * comes only from a driver failure.
     */
    @Override
    public final String getRelayStatus(int relayNumber) {
        try {
            decodeResult = 0;
            int relayState;
            if (boardType == 4) {
                ftdiDevice.close();
                ftdiDevice.open();
                relayState = ftdiDevice.read();
                // An unknown relay number, or an unsupported boardType, leaves decodeResult at 0
                // and reports "0".
                switch (relayNumber) {
                    case 1:
                        decodeResult=relayState&2;
                        break;
                    case 2:
                        decodeResult=relayState&8;
                        break;
                    case 3:
                        decodeResult=relayState&32;
                        break;
                    case 4:
                        decodeResult=relayState&128;
                        break;
                }
            } else if (boardType == 8) {
                ftdiDevice.close();
                ftdiDevice.open();
                relayState = ftdiDevice.read();
                switch (relayNumber) {
                    case 1:
                        decodeResult=relayState&1;
                        break;
                    case 2:
                        decodeResult=relayState&2;
                        break;
                    case 3:
                        decodeResult=relayState&4;
                        break;
                    case 4:
                        decodeResult=relayState&8;
                        break;
                    case 5:
                        decodeResult=relayState&16;
                        break;
                    case 6:
                        decodeResult=relayState&32;
                        break;
                    case 7:
                        decodeResult=relayState&64;
                        break;
                    case 8:
                        decodeResult=relayState&128;
                        break;
                }
            } else if (boardType == 16) {
                ftdiDevice.write(new byte[]{97, 115, 107, 47, 47});
                relayState = ftdiDevice.read();
                int lowByte = ftdiDevice.read();
                relayState = (relayState << 8) | lowByte;
                // For 16 channels relay 1 is the top bit (32768) and relay 16 is bit 0, matching
                // the leftmost-first string of getAllStatus.
                switch (relayNumber) {
                    case 1:
                        decodeResult=relayState&32768;
                        break;
                    case 2:
                        decodeResult=relayState&16384;
                        break;
                    case 3:
                        decodeResult=relayState&8192;
                        break;
                    case 4:
                        decodeResult=relayState&4096;
                        break;
                    case 5:
                        decodeResult=relayState&2048;
                        break;
                    case 6:
                        decodeResult=relayState&1024;
                        break;
                    case 7:
                        decodeResult=relayState&512;
                        break;
                    case 8:
                        decodeResult=relayState&256;
                        break;
                    case 9:
                        decodeResult=relayState&128;
                        break;
                    case 10:
                        decodeResult=relayState&64;
                        break;
                    case 11:
                        decodeResult=relayState&32;
                        break;
                    case 12:
                        decodeResult=relayState&16;
                        break;
                    case 13:
                        decodeResult=relayState&8;
                        break;
                    case 14:
                        decodeResult=relayState&4;
                        break;
                    case 15:
                        decodeResult=relayState&2;
                        break;
                    case 16:
                        decodeResult=relayState&1;
                        break;
                }
            }
        } catch (FTD2XXException exception) {
            return "Error";
        }
        // Any nonzero masked value counts as on, whichever bit was tested.
        return decodeResult == 0 ? "0" : "1";
    }

    /**
     * Passes on the result of getSensorReading unchanged: a decimal Celsius value or "Error".
     */
    @Override
    public final String getTemperatureC() {
        String value = getSensorReading(ftdiDevice);
        if (value.equalsIgnoreCase("Error")) {
            return "Error";
        } else {
            return value;
        }
    }

    /**
     * Converts the Celsius text with F = C * 9 / 5 + 32, so 25.5 gives 77.9; text that does not
     * parse as a float gives "Error".
     */
    @Override
    public final String getTemperatureF() {
        String value = getSensorReading(ftdiDevice);
        if (value.equalsIgnoreCase(ErrorMessages.messages[17]) || value.equalsIgnoreCase(ErrorMessages.messages[18])) {
            return "Error";
        } else {
            try {
                float converted = Float.parseFloat(value);
                converted = ((converted * 9) / 5) + 32;
                return String.valueOf(converted);
            } catch (NumberFormatException exception) {
                return "Error";
            }
        }
    }

    /**
     * Returns the value stored by openDevice or openDeviceById, which is the device description.
     */
    @Override
    public final String getDeviceName() {
        return serialNumber;
    }

    // Bit-bangs the sensor readout; returns degrees Celsius or "Error".
    private static String getSensorReading(FTDevice ftdiDevice) {
        // Holds one sampled bit per clock step, using indexes 0 to 44; each entry is 0 or 1, taken
        // from pin 0x10.
        int[] tempBuffer = new int[255];
        byte[] singleByteBuffer = new byte[1];
        // Three parallel tables indexed by the clock step 0 to 44: swdio gives the level driven on
        // pin 0x10, sen says whether that level is driven at that step, and on says whether the
        // pin directions are switched at that step.
        int[] swdio = {1,0,0,1,1,1,1,0,0,0,0,0,0,0,0,0,0,0,1,0,0,1,1,1,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1};
        int[] sen = {1,1,1,1,1,1,1,1,0,1,1,1,1,1,1,1,1,0,1,1,1,1,1,1,1,1,0,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,1};
        int[] on = {0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,1};
        // Accumulates the raw reading; it is truncated to an int at each step.
        float swdiom = 0.0f;
        boolean swdi;

        try {
            // Reads the current pin levels in asynchronous mode first, so they can be written back
            // and used as the starting byte for every later pin change.
            ftdiDevice.setBaudRate(921600);
            ftdiDevice.setBitMode((byte)0xAA, BitModes.BITMODE_ASYNC_BITBANG);
            int initialState = ftdiDevice.read();
            ftdiDevice.setBitMode((byte)0xAA, BitModes.BITMODE_SYNC_BITBANG);
            ftdiDevice.write(initialState);
            // Closing, reopening and reconfiguring for synchronous bit-bang with pin mask 0xAA
            // replaces the relay setup made by initializeDevice.
            ftdiDevice.close();
            ftdiDevice.open();
            ftdiDevice.setBaudRate(921600);
            ftdiDevice.setBitMode((byte)0xAA, BitModes.BITMODE_SYNC_BITBANG);
            ftdiDevice.setDataCharacteristics(WordLength.BITS_8, StopBits.STOP_BITS_1, Parity.PARITY_ODD);
            ftdiDevice.setTimeouts(1000, 1000);
            singleByteBuffer[0] = (byte)initialState;
            // Pin 0x40 is toggled once per step and pin 0x10 carries the data; only these two bits
            // of the byte change below.
            singleByteBuffer[0] |= 0x40;
            // In synchronous bit-bang mode each written byte clocks back one sample of the pins,
            // so every write is followed by a read that consumes it. Inside the loops that read is
            // also the sampled data.
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);
            // (byte)0xFF - 0x10 is the int -17, whose low byte is 0xEF, so &= clears pin 0x10 and
            // keeps the other bits.
            singleByteBuffer[0] &= (byte)0xFF - 0x10;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);
            singleByteBuffer[0] |= 0x10;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);
            singleByteBuffer[0] &= (byte)0xFF - 0x10;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);

            // First phase, steps 0 to 18: lower pin 0x40, sample pin 0x10 into tempBuffer, switch
            // pin directions and drive pin 0x10 where the tables say so, then raise pin 0x40.
            for (int bitIndex = 0; bitIndex < 19; bitIndex++) {
                singleByteBuffer[0] &= (byte)0xFF - 0x40;
                ftdiDevice.write(singleByteBuffer[0]);
                tempBuffer[bitIndex] = ftdiDevice.read();
                // Only pin 0x10 matters; the masked value of 16 or 0 becomes 1 or 0.
                tempBuffer[bitIndex] = tempBuffer[bitIndex] &16;

                if (tempBuffer[bitIndex] == 0) {
                    tempBuffer[bitIndex] = 0;
                } else {
                    tempBuffer[bitIndex] = 1;
                }

                delay(1);

                if (on[bitIndex] == 1) {
                    int bitMode = 0;
                    // 0xFA and 0xEA differ only in bit 0x10: 0xFA makes pin 0x10 an output so it
                    // can be driven, and 0xEA makes it an input so it can be sampled.
                    if (sen[bitIndex] == 1) {
                        bitMode = 0xFA;
                    } else {
                        bitMode = 0xEA;
                    }
                    ftdiDevice.setBitMode((byte)bitMode, BitModes.BITMODE_SYNC_BITBANG);
                }

                if (sen[bitIndex] == 1) {
                    if (swdio[bitIndex] == 0) {
                        singleByteBuffer[0] &= (byte)0xFF - 0x10;
                    } else {
                        singleByteBuffer[0] |= 0x10;
                    }
                    ftdiDevice.write(singleByteBuffer[0]);
                    ftdiDevice.read();
                    delay(1);
                }

                singleByteBuffer[0] |= 0x40;
                ftdiDevice.write(singleByteBuffer[0]);
                ftdiDevice.read();
                delay(5);
            }

            // Pause between the two phases, then a fixed sequence on pins 0x40 and 0x10 before the
            // second phase starts.
            delay(250);

            singleByteBuffer[0] &= (byte)0xFF - 0x40;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);
            singleByteBuffer[0] |= 0x40;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);
            singleByteBuffer[0] &= (byte)0xFF - 0x40;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);
            singleByteBuffer[0] |= 0x10;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);
            singleByteBuffer[0] |= 0x40;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);
            singleByteBuffer[0] &= (byte)0xFF - 0x10;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);
            singleByteBuffer[0] &= (byte)0xFF - 0x40;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);

            // Second phase, steps 18 to 44. Because it starts at 18, step 18 is sampled again and
            // its first-phase value is overwritten.
            for (int bitIndex = 18; bitIndex < 45; bitIndex++) {
                singleByteBuffer[0] &= (byte)0xFF - 0x40;
                ftdiDevice.write(singleByteBuffer[0]);
                tempBuffer[bitIndex] = ftdiDevice.read();
                tempBuffer[bitIndex] = tempBuffer[bitIndex] &16;

                if (tempBuffer[bitIndex] == 0) {
                    tempBuffer[bitIndex] = 0;
                } else {
                    tempBuffer[bitIndex] = 1;
                }

                delay(1);

                if (on[bitIndex] == 1) {
                    int bitMode = 0;
                    if (sen[bitIndex] == 1) {
                        bitMode = 0xFA;
                    } else {
                        bitMode = 0xEA;
                    }
                    ftdiDevice.setBitMode((byte)bitMode, BitModes.BITMODE_SYNC_BITBANG);
                    // In this phase each direction change is followed by a 60 ms wait.
                    delay(60);
                }

                if (sen[bitIndex] == 1) {
                    if (swdio[bitIndex] == 0) {
                        singleByteBuffer[0] &= (byte)0xFF - 0x10;
                    } else {
                        singleByteBuffer[0] |= 0x10;
                    }
                    ftdiDevice.write(singleByteBuffer[0]);
                    ftdiDevice.read();
                    delay(1);
                }

                singleByteBuffer[0] |= 0x40;
                ftdiDevice.write(singleByteBuffer[0]);
                ftdiDevice.read();
                delay(5);
            }

            singleByteBuffer[0] &= (byte)0xFF - 0x10;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);
            singleByteBuffer[0] |= 0x40;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);
            singleByteBuffer[0] |= 0x10;
            ftdiDevice.write(singleByteBuffer[0]);
            ftdiDevice.read();
            delay(1);

            // The reading is built from steps 29 to 35 with weights 128 down to 2 (2^(36 - step)),
            // plus step 37 as the lowest bit; step 36 is not used. Example: steps 29 to 35 =
            // 0,0,1,1,0,0,1 give 32 + 16 + 2 = 50, and step 37 = 1 makes 51.
            for (int bitIndex = 29; bitIndex <= 35; bitIndex++) {
                swdiom = (int) (swdiom + tempBuffer[bitIndex] * Math.pow(2, 36- bitIndex));
            }

            swdiom = (int) swdiom + tempBuffer[37];
            int signBits;
            float finalTemp;

            // Step 28 is the sign: when it is 1 the raw value is made negative by subtracting 256,
            // so 200 becomes -56.
            if (tempBuffer[28] == 0) {
                signBits = 1;
            } else {
                signBits = -1;
            }

            if (signBits == -1) {
                finalTemp = swdiom - 256;
            } else {
                finalTemp = swdiom;
            }

            // Step 44 must read 0 for the reading to count; otherwise "Error" is returned. The
            // value is then halved, so 51 gives 25.5 and -56 gives -28.0.
            if (tempBuffer[44] == 1) {
                swdi = false;
            } else {
                swdi = true;
            }

            if (swdi == true) {
                finalTemp = finalTemp / 2;
            } else {
                return "Error";
            }
            // On success the handle is left closed, so a relay call after a reading needs the
            // device opened again.
            ftdiDevice.close();
            return String.valueOf(finalTemp);
        } catch (FTD2XXException e) {
            return "Error";
        }
    }

    /**
     * Sleeps for the given number of milliseconds; an interruption ends the sleep early and is
     * otherwise ignored.
     */
    private static void delay(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
