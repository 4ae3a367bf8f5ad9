/*
 * Stand-in for the FTDI D2XX library, which no registry serves, and for the boards it reaches:
 * no USB device is touched. The boards come from the environment variable FTDI_BOARDS,
 * comma-separated SERIAL:DESCRIPTION (unset means none). A board whose description holds FT232R
 * is the 16-relay board and answers the protocol of relaystub.Relay16Board; any other keeps one
 * pin byte that each byte written sets and read() returns. Relays start off in each process.
 */
package com.ftdi;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import relaystub.Relay16Board;

public class FTDevice {

    private static List<FTDevice> boards;

    private final String serialNumber;
    private final String description;
    private final Relay16Board relays16;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ArrayDeque<Integer> answers = new ArrayDeque<>();
    private int pins;
    private boolean opened;

    private FTDevice(String serialNumber, String description) {
        this.serialNumber = serialNumber;
        this.description = description;
        relays16 = description.contains("FT232R") ? new Relay16Board() : null;
    }

    private static synchronized List<FTDevice> boards() {
        if (boards == null) {
            boards = new ArrayList<>();
            String setting = System.getenv("FTDI_BOARDS");
            if (setting != null && !setting.trim().isEmpty()) {
                for (String board : setting.split(",")) {
                    String[] parts = board.trim().split(":", 2);
                    boards.add(new FTDevice(parts[0], parts.length > 1 ? parts[1] : ""));
                }
            }
        }
        return boards;
    }

    /** Every board that FTDI_BOARDS names; the stand-in does not use the flag. */
    public static List<FTDevice> getDevices(boolean all) throws FTD2XXException {
        return new ArrayList<>(boards());
    }

    public static List<FTDevice> getDevicesBySerialNumber(String serialNumber) throws FTD2XXException {
        List<FTDevice> found = new ArrayList<>();
        for (FTDevice board : boards()) {
            if (board.serialNumber.equals(serialNumber)) {
                found.add(board);
            }
        }
        return found;
    }

    public String getDevSerialNumber() {
        return serialNumber;
    }

    public String getDevDescription() {
        return description;
    }

    public void open() throws FTD2XXException {
        opened = true;
    }

    public void close() throws FTD2XXException {
        checkOpened();
        opened = false;
    }

    public void setTimeouts(long readTimeout, long writeTimeout) throws FTD2XXException {
        checkOpened();
    }

    public void setBaudRate(long baudRate) throws FTD2XXException {
        checkOpened();
    }

    public void setBitMode(byte mask, BitModes mode) throws FTD2XXException {
        checkOpened();
    }

    public void setDataCharacteristics(WordLength wordLength, StopBits stopBits, Parity parity) throws FTD2XXException {
        checkOpened();
    }

    public void write(int value) throws FTD2XXException {
        write(new byte[]{(byte) value});
    }

    public void write(byte[] bytes) throws FTD2XXException {
        checkOpened();
        if (relays16 == null) {
            pins = bytes[bytes.length - 1] & 0xFF;
            return;
        }
        for (byte answer : relays16.receive(pending, bytes, bytes.length)) {
            answers.add(answer & 0xFF);
        }
    }

    /** The pin byte, or the next answer byte of the 16-relay board (-1 when none waits). */
    public int read() throws FTD2XXException {
        checkOpened();
        if (relays16 == null) {
            return pins;
        }
        return answers.isEmpty() ? -1 : answers.poll();
    }

    private void checkOpened() throws FTD2XXException {
        if (!opened) {
            throw new FTD2XXException("device not opened");
        }
    }
}
