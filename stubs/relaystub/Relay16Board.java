/*
 * Stand-in, not a real device: the relays of one 16-relay board and the text protocol it answers.
 * The FTDI 16-relay stand-in (com.ftdi.FTDevice) and the WiFi board stand-in (WifiRelayBoard)
 * both speak it.
 */
package relaystub;

import java.io.ByteArrayOutputStream;

public final class Relay16Board {

    /** Relay 1 is the top bit, relay 16 the lowest; all start off. */
    private int relays;

    /**
     * Takes bytes as they arrive, keeping an unfinished command in pending, and returns the
     * answers of the commands they finish. Every command ends in two '/' (47): "on//", "off//",
     * 'x' + high byte + low byte + "//", two digits + '+' or '-' + "//", and "ask//". Each is
     * answered by its own bytes, "ask//" by the two state bytes, high first.
     */
    public synchronized byte[] receive(ByteArrayOutputStream pending, byte[] data, int length) {
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++) {
            pending.write(data[i]);
            byte[] command = pending.toByteArray();
            int n = command.length;
            // The two data bytes of an 'x' command may themselves be 47.
            if (n < 2 || command[n - 1] != 47 || command[n - 2] != 47 || command[0] == 'x' && n < 5) {
                continue;
            }
            pending.reset();
            String text = new String(command, 0, n - 2);
            if (text.equals("ask")) {
                answers.write(relays >>> 8);
                answers.write(relays & 0xFF);
                continue;
            }
            if (text.equals("on")) {
                relays = 0xFFFF;
            } else if (text.equals("off")) {
                relays = 0;
            } else if (n == 5 && command[0] == 'x') {
                relays = (command[1] & 0xFF) << 8 | command[2] & 0xFF;
            } else if (text.matches("\\d\\d[+-]")) {
                int relay = Integer.parseInt(text.substring(0, 2));
                if (relay >= 1 && relay <= 16) {
                    int bit = 1 << (16 - relay);
                    relays = text.charAt(2) == '+' ? relays | bit : relays & ~bit;
                }
            } else {
                continue;
            }
            answers.write(command, 0, n);
        }
        return answers.toByteArray();
    }
}
