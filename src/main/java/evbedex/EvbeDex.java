/*
 * Command-line entry point that drives a relay board from its arguments. With no argument it
 * prints usage, and with one it lists boards, prints help or prints the error table. With four it
 * builds the board object for the family named in args[1], opens it by ID=n, serial number or
 * IP:Port, and checks its status. It then runs one command taken from args[2] and args[3] and
 * closes the board. Every validation failure prints a message from ErrorMessages by index and ends
 * the process with status 1 through exitWithError. The static fields relayBoard, deviceId and
 * lastResult carry state between these steps within the one call of main.
 */
package evbedex;

import java.util.logging.LogManager;

public class EvbeDex {

    /**
     * Compared as a double against the number parsed from the java.version property, which keeps
     * the text up to its second dot.
     */
    private static double minJavaVersion = 1.8;
    /**
     * The board chosen by args[1]. Every four-argument command goes through this one reference,
     * and LIST reuses it for both device families in turn.
     */
    private static RelayBoard relayBoard;
    /**
     * Index parsed from an ID= argument. It is checked for a negative value before openDeviceById
     * receives it.
     */
    private static int deviceId;
    /**
     * Text returned by the most recent board call. Board methods report failure with the text
     * Error, which is compared ignoring case, and any other text is treated as the result to
     * print.
     */
    private static String lastResult;
    
    /**
     * Runs the Java version check first, then dispatches on the argument count. Every error goes
     * through exitWithError, and its System.exit stops the process, so code written after such a
     * call does not run on that path.
     */
    public static void main(String[] args) {

        // checking if Java has the mininmum supported version
        try{
            String ver = System.getProperty("java.version");
            // Cuts the version at its second dot. For 1.8.0_292 the dots sit at 1 and 3, giving
            // 1.8, and for 11.0.2 the result is 11.0. A version with no second dot, such as 17,
            // makes substring throw, and the empty catch below ignores that, so the check is
            // skipped and the program goes on.
            int pos = ver.indexOf('.');
            pos = ver.indexOf('.', pos + 1);
            double javaVer = Double.parseDouble(ver.substring(0, pos));
            // For example, 1.7 is below the minimum and ends the process with status 1, while 1.8
            // and any larger parsed value pass.
            if (javaVer < minJavaVersion) {
                System.out.println("Error: The software ver.2.7 / 04 Dec 2016 requires minimum Java version "
                        + minJavaVersion + ", however current version found is " + javaVer + "! Please update Java to the last!");
                System.exit(1);
            }
        }catch(Exception ex)
        {
        
        }
        
        // The try covers all command handling, so a library class that cannot be loaded is
        // reported by the catch at the end as a single line of text.
        try
        {
            // silence library logging
            LogManager.getLogManager().reset();

            // handling input parameters
            switch (args.length) {
                // With no arguments the usage text is printed and main returns normally.
                case 0:
                    printUsage();
                    break;
                case 1:
                    String command = args[0];
                    // The argument is upper-cased and then compared ignoring case, so errors,
                    // Errors and ERRORS all match.
                    if (command.toUpperCase().equalsIgnoreCase("ERRORS")) {
                        printErrorMessages();
                    } else // output help
                    {
                        // Four spellings request help, each matched in any letter case.
                        if (command.toUpperCase().equalsIgnoreCase("HELP") || command.toUpperCase().equalsIgnoreCase("--HELP") || command.toUpperCase().equalsIgnoreCase("-H") || command.toUpperCase().equalsIgnoreCase("/?")) {
                            printUsage();
                        }
                        else // list available devices
                        {
                            if (command.toUpperCase().equalsIgnoreCase("LIST")) {
                                // Header for the lines printed while the two device families are
                                // counted below.
                                System.out.println("Serial number [Description] [ID]");
                                
                                // print FTDI devices
                                relayBoard = new FtdiRelayDevice();
                                System.out.println("FTDI devices:");
                                // countDevices returns how many boards of that family it found.
                                // The two counts together decide whether the no-devices message is
                                // printed.
                                int ftdiCount = relayBoard.countDevices();

                                // print MCP devices
                                relayBoard = new UsbRelayBoard();
                                System.out.println("MCP devices:");
                                int mcpCount = relayBoard.countDevices();

                                // The message appears only when both families report zero. It goes
                                // to stderr, but unlike exitWithError it does not change the exit
                                // status, and main ends normally.
                                if(ftdiCount==0 && mcpCount==0)
                                {
                                    System.err.println(ErrorMessages.messages[3]);
                                }
                                
                            } else {
                                // Any other single word is treated as a command with missing
                                // parameters and ends with message 5.
                                exitWithError(5);
                            }
                        }
                    }
                    break;
                // Four-argument mode. args[1] chooses the board family and the boardType code
                // stored in the board; the comment on RelayBoard.boardType lists the codes.
                // args[2] is ALL, TURN, TIMER, TEMP or a relay number.
                case 4:
                    // The plain numbers 4, 8 and 16 select FtdiRelayDevice, and boardType then
                    // holds the literal relay count.
                    if (args[1].equalsIgnoreCase("4") || args[1].equalsIgnoreCase("8") || args[1].equalsIgnoreCase("16")) {
                        // FTDI
                        relayBoard = new FtdiRelayDevice();
                        // Parsing cannot fail here, because args[1] was just matched against 4, 8
                        // and 16.
                        relayBoard.boardType = Integer.parseInt(args[1]); // set relay count

                        // An ID= prefix in any letter case selects opening by index, and anything
                        // else is taken as a serial number. The length test keeps substring from
                        // throwing on arguments shorter than three characters.
                        if (args[0].length() >= 3 && args[0].substring(0, 3).toUpperCase().equalsIgnoreCase("ID=")) {
                            // open FTDI Boards by ID
                            try {
                                // open FTDI Board by Id
                                deviceId = Integer.parseInt(args[0].replaceAll("ID=", "").replaceAll("id=", "").replaceAll("Id=", "").replaceAll("iD=", ""));
                            } catch (Exception e) {
                                // This path is reached when the text after the prefix is not an
                                // integer, for example ID=x. The four replaceAll calls strip the
                                // prefix in each letter case, so id=3 and Id=3 both give 3.
                                exitWithError(8);
                            }
                            // A negative ID such as ID=-1 parses successfully but is refused here
                            // with message 24.
                            if (deviceId < 0) {
                                exitWithError(24);
                            }
                            
                            try
                            {
                                // openDeviceById returns the text Error for a failed open. An ID
                                // past the end of the device list shows up as
                                // IndexOutOfBoundsException, which is reported as message 23,
                                // asking the user to list devices first.
                                if (relayBoard.openDeviceById(deviceId).equalsIgnoreCase("Error")) {
                                    exitWithError(2);
                                }
                            }catch(IndexOutOfBoundsException ex)
                            {
                                exitWithError(23);
                            }

                        } else {
                            // open FTDI Boards by SERIAL NUMBERS
                            if (relayBoard.boardType == 16 || relayBoard.boardType == 4 || relayBoard.boardType == 8) {
                                // In this branch boardType is 4, 8 or 16, so the exact-length rule
                                // always applies. DAE00000 has 8 characters and passes, while a
                                // 10-character serial is refused with message 0.
                                if (args[0].length() > 8) {
                                    exitWithError(0);
                                }
                                if (args[0].length() < 8) {
                                    exitWithError(1);
                                }
                            }
                            // The serial number is opened only after both length checks have
                            // passed.
                            if (relayBoard.openDevice(args[0]).equalsIgnoreCase("Error")) {
                                exitWithError(2);
                            }
                        }

                        // check device name
                        if (relayBoard.boardType == 4 || relayBoard.boardType == 8) {
                            // The chip name of the opened device must match the count given in
                            // args[1]: 4 and 8 need an FT245R part, and 16 needs an FT232R part. A
                            // mismatch ends with message 26 before any relay is switched.
                            if (!relayBoard.getDeviceName().contains("FT245R")) {
                                exitWithError(26);                                
                            }
                        } else if (relayBoard.boardType == 16) {
                            if (!relayBoard.getDeviceName().contains("FT232R")) {
                                exitWithError(26);
                            }
                        }

                        // Any status other than OK is printed exactly as returned and ends the
                        // process with status 1, without using the message table.
                        String status = relayBoard.getStatus();
                        if (!status.equalsIgnoreCase("OK")) {
                            System.err.println(status);
                            System.exit(1);
                        }

                        // ALL accepts 0, 1 or STATUS. An unknown value exits inside the chain, so
                        // lastResult has been set whenever the Error check below runs.
                        if (args[2].toUpperCase().equalsIgnoreCase("ALL")) {
                            // ALL
                            if (args[3].equalsIgnoreCase("0")) {
                                lastResult = relayBoard.turnAllOff();
                            } else if (args[3].equalsIgnoreCase("1")) {
                                lastResult = relayBoard.turnAllOn();
                            } else if (args[3].toUpperCase().equalsIgnoreCase("STATUS")) {
                                lastResult = relayBoard.getAllStatus();
                            } else {
                                exitWithError(6);
                            }

                            if (!lastResult.equalsIgnoreCase("Error")) {
                                // success
                                System.out.println(lastResult);
                            } else {
                                exitWithError(12);
                            }
                        } else if (args[2].toUpperCase().equalsIgnoreCase("TURN")) {
                            // SET ALL
                            if (args[3].matches("[01]+")) {
                            } else {
                                // The pattern test rejects any character other than 0 and 1, and
                                // also an empty argument, before the length is checked.
                                exitWithError(10);
                            }

                            // Required pattern length per boardType code: 4 or 0 needs 4
                            // characters, 8 or 1 needs 8, and 16, 32 or 33 needs 16. The same
                            // table is repeated in every TURN and TIMER check, so a new code has
                            // to be added to all of them.
                            if (relayBoard.boardType == 4 && args[3].length() == 4 
                                    || relayBoard.boardType == 8 && args[3].length() == 8 
                                    || relayBoard.boardType == 16 && args[3].length() == 16
                                    || relayBoard.boardType == 0 && args[3].length() == 4
                                    || relayBoard.boardType == 1 && args[3].length() == 8
                                    || relayBoard.boardType==32 && args[3].length() == 16
                                    || relayBoard.boardType==33 && args[3].length() == 16) {

                                // For example, 4 turn 1010 reaches setRelays, while 4 turn 10101
                                // ends with message 25. For a 16 board the pattern needs 16
                                // characters.
                                lastResult = relayBoard.setRelays(args[3]);

                            } else {
                                exitWithError(25);
                            }

                            if (!lastResult.equalsIgnoreCase("Error")) {
                                // success
                                System.out.println(args[3]);
                            } else {
                                exitWithError(2);
                            }

                        } else if (args[2].toUpperCase().equalsIgnoreCase("TIMER")) {
                            // TIMER
                            String[] fragments;
                            int counter = 0;
                            // The argument is a cycle count followed by pattern and delay pairs,
                            // all separated by commas.
                            fragments = args[3].split(",");

                            // The count plus the pairs makes the length odd and at least 3. For
                            // example, 10,1111,100,0000,100 has 5 parts and passes, while 10,1111
                            // has 2 parts and 10 alone has 1, and both end with message 14.
                            if (fragments.length < 3 || (fragments.length & 1) == 0) {
                                exitWithError(14);
                            }

                            try {
                                // A non-numeric count such as x,1111,100 ends with message 15. A
                                // count of 0 or below skips the loop, so no relay is set and
                                // lastResult stays unset.
                                counter = Integer.parseInt(fragments[0]);
                            } catch (Exception e) {
                                exitWithError(15);
                            }

                            // Each cycle walks the pairs in order, with j on a pattern and j + 1
                            // on its delay. For 10,1111,100,0000,100, each cycle sets 1111, waits
                            // 100 ms, sets 0000 and waits 100 ms, repeated ten times for about two
                            // seconds of waiting in all.
                            for (int i = 0; i < counter; i++) {
                                System.out.println("Cycle " + (i + 1) + "/" + counter);
                                for (int j = 1; j < fragments.length; j += 2) {
                                    try {
                                        // Patterns are checked when they are reached, not in
                                        // advance. A bad pattern in a later pair therefore stops
                                        // the run after earlier pairs have already switched the
                                        // relays.
                                        if (fragments[j].matches("[01]+")) {
                                        } else {
                                            exitWithError(10);
                                        }

                                        if (relayBoard.boardType == 4 && fragments[j].length() == 4
                                                || relayBoard.boardType == 8 && fragments[j].length() == 8
                                                || relayBoard.boardType == 16 && fragments[j].length() == 16
                                                || relayBoard.boardType == 0 && fragments[j].length() == 4
                                                || relayBoard.boardType == 1 && fragments[j].length() == 8
                                                || relayBoard.boardType==32 && fragments[j].length() == 16
                                                || relayBoard.boardType==33 && fragments[j].length() == 16) {
                                            lastResult = relayBoard.setRelays(fragments[j]);
                                        } else {
                                            exitWithError(25);
                                        }

                                        if (!lastResult.equalsIgnoreCase("Error")) {
                                            // success
                                            System.out.println(fragments[j]);
                                        } else {
                                            exitWithError(2);
                                        }

                                        // The delay is parsed only here. A non-numeric or negative
                                        // delay throws after the preceding pattern has already
                                        // been sent, and the catch reports message 16.
                                        Thread.sleep(Integer.parseInt(fragments[j + 1]));
                                    } catch (Exception ex) {
                                        // This catches any exception from the pair, including the
                                        // delay parse, a negative sleep time and an interrupted
                                        // sleep.
                                        exitWithError(16);
                                    }
                                }
                            }
                        } else if (args[2].toUpperCase().equalsIgnoreCase("TEMP")) {
                            // TEMP
                            if (relayBoard.boardType == 4) {

                                // TEMP runs only when args[1] is 4. The unit is compared
                                // case-sensitively, unlike the other arguments, so temp C works
                                // and temp c ends with message 20.
                                if (args[3].equals("F")) {
                                    lastResult = relayBoard.getTemperatureF();
                                } else if (args[3].equals("C")) {
                                    lastResult = relayBoard.getTemperatureC();
                                } else {
                                    exitWithError(20);
                                }

                                if (!lastResult.equalsIgnoreCase("Error")) {
                                    System.out.println(lastResult);
                                } else {
                                    // The temperature call returned the text Error, which is
                                    // reported as a missing sensor, message 17.
                                    exitWithError(17);
                                }
                            } else {
                                // Boards given as 8 or 16 end with message 19.
                                exitWithError(19);
                            }
                        } else // single relay command
                        {
                            int relayNum = 0;
                            try {
                                // set relay
                                relayNum = Integer.parseInt(args[2]);
                                // A negative relay number is refused with message 13. A
                                // non-numeric one makes parseInt throw, and the catch at the end
                                // reports message 12.
                                if (relayNum < 0) {
                                    exitWithError(13);
                                }
                                // For FTDI boards boardType is the relay count, so the last clause
                                // bounds the number: with 8, relay 8 passes and relay 9 ends with
                                // message 13. The first two clauses give the v2 codes 1 and 0
                                // their relay counts of 8 and 4.
                                if (relayBoard.boardType == 1 && relayNum <= 8 || relayBoard.boardType == 0 && relayNum <= 4 || relayNum <= relayBoard.boardType) {
                                    if (args[3].equalsIgnoreCase("0")) {
                                        lastResult = relayBoard.setRelay(relayNum, 0);
                                    } else if (args[3].equalsIgnoreCase("1")) {
                                        lastResult = relayBoard.setRelay(relayNum, 1);
                                    } else if (args[3].toUpperCase().equalsIgnoreCase("STATUS")) {
                                        lastResult = relayBoard.getRelayStatus(relayNum);
                                    } else {
                                        // Any fourth argument other than 0, 1 or STATUS ends with
                                        // message 10.
                                        exitWithError(10);
                                    }
                                    if (!lastResult.equalsIgnoreCase("Error")) {
                                        System.out.println(lastResult);
                                    } else {
                                        exitWithError(12);
                                    }
                                } else {
                                    exitWithError(13);
                                }
                            } catch (Exception e) {
                                // This catch also wraps the setRelay and getRelayStatus calls, so
                                // an exception thrown by the board is reported as message 12 as
                                // well.
                                exitWithError(12);
                            }
                        }
                        // Every path that reaches this line has set lastResult, but a timer of no
                        // cycles. close runs only on success, because each error path above leaves
                        // through System.exit without closing.
                        if ("Error".equalsIgnoreCase(lastResult)) {
                            // The constant comes first, so a null lastResult left by a timer of
                            // zero cycles compares false instead of throwing.
                            exitWithError(2);
                        }
                        // The board is closed only after the command has finished; main then
                        // leaves through the break below and ends normally.
                        relayBoard.close();

                    } else if (args[1].equalsIgnoreCase("4v2") || args[1].equalsIgnoreCase("8v2")) {
                        // MCP
                        relayBoard = new UsbRelayBoard();

                        if (args[1].equalsIgnoreCase("4v2")) {
                            // The v2 boards store the codes 0 and 1 rather than a relay count. The
                            // TURN, TIMER and range checks map these codes to 4 and 8 relays.
                            relayBoard.boardType = 0;
                        } else if (args[1].equalsIgnoreCase("8v2")) {
                            relayBoard.boardType = 1;
                        }

                        // Opening by index works as in the FTDI branch: the same prefix handling,
                        // the same negative-ID check and the same message numbers.
                        if (args[0].length() >= 3 && args[0].substring(0, 3).toUpperCase().equalsIgnoreCase("ID=")) {
                            try {
                                deviceId = Integer.parseInt(args[0].replaceAll("ID=", "").replaceAll("id=", "").replaceAll("Id=", "").replaceAll("iD=", ""));

                            } catch (Exception e) {
                                exitWithError(8);
                            }
                            if (deviceId < 0) {
                                exitWithError(24);
                            }
                            
                            try
                            {
                                if (relayBoard.openDeviceById(deviceId).equalsIgnoreCase("Error")) {
                                    exitWithError(2);
                                }
                            }catch(IndexOutOfBoundsException ex)
                            {
                                exitWithError(23);
                            }

                        } else {
                            // open by serial numbers
                            if (args[0].length() > 10) {
                                // MCP serials need exactly 10 characters, so 11 characters gives
                                // message 21 and 9 gives message 22. No chip-name check follows
                                // the open in this branch.
                                exitWithError(21);
                            }
                            if (args[0].length() < 10) {
                                exitWithError(22);
                            }
                            if (relayBoard.openDevice(args[0]).equalsIgnoreCase("Error")) {
                                exitWithError(2);
                            }
                        }

                        // A non-OK status is printed and the process ends with status 1, as in the
                        // FTDI branch.
                        String status = relayBoard.getStatus();
                        if (!status.equalsIgnoreCase("OK")) {
                            System.err.println(status);
                            System.exit(1);
                        }

                        // ALL accepts 0, 1 or STATUS, and other values exit with message 6 before
                        // lastResult is read.
                        if (args[2].toUpperCase().equalsIgnoreCase("ALL")) {
                            // ALL
                            if (args[3].equalsIgnoreCase("0")) {
                                lastResult = relayBoard.turnAllOff();
                            } else if (args[3].equalsIgnoreCase("1")) {
                                lastResult = relayBoard.turnAllOn();
                            } else if (args[3].toUpperCase().equalsIgnoreCase("STATUS")) {
                                lastResult = relayBoard.getAllStatus();
                            } else {
                                exitWithError(6);
                            }

                            if (!lastResult.equalsIgnoreCase("Error")) {
                                // success
                                System.out.println(lastResult);
                            } else {
                                exitWithError(12);
                            }
                        } else if (args[2].toUpperCase().equalsIgnoreCase("TURN")) {
                            // SET ALL
                            if (args[3].matches("[01]+")) {
                            } else {
                                exitWithError(10);
                            }

                            // boardType here is 0 or 1, so only the 4- and 8-character rows can
                            // match. For example, 8v2 turn 10101010 passes, while 8v2 turn 1010
                            // ends with message 25.
                            if (relayBoard.boardType == 4 && args[3].length() == 4 
                                    || relayBoard.boardType == 8 && args[3].length() == 8 
                                    || relayBoard.boardType == 16 && args[3].length() == 16
                                    || relayBoard.boardType == 0 && args[3].length() == 4
                                    || relayBoard.boardType == 1 && args[3].length() == 8
                                    || relayBoard.boardType==32 && args[3].length() == 16
                                    || relayBoard.boardType==33 && args[3].length() == 16) {

                                lastResult = relayBoard.setRelays(args[3]);

                            } else {
                                exitWithError(25);
                            }

                            if (!lastResult.equalsIgnoreCase("Error")) {
                                // success
                                System.out.println(args[3]);
                            } else {
                                exitWithError(2);
                            }

                        } else if (args[2].toUpperCase().equalsIgnoreCase("TIMER")) {
                            // TIMER
                            String[] fragments = args[3].split(",");
                            int counter = 0;

                            // The part count must be odd and at least 3: a cycle count followed by
                            // pattern and delay pairs.
                            if (fragments.length < 3 || (fragments.length & 1) == 0) {
                                exitWithError(14);
                            }

                            try {
                                counter = Integer.parseInt(fragments[0]);
                            } catch (Exception e) {
                                exitWithError(15);
                            }

                            // The pairs run in order within each cycle. A pattern whose length
                            // does not fit code 0 or 1 stops the run with message 25 after earlier
                            // pairs have already been applied.
                            for (int i = 0; i < counter; i++) {
                                System.out.println("Cycle " + (i + 1) + "/" + counter);
                                for (int j = 1; j < fragments.length; j += 2) {
                                    try {

                                        if (fragments[j].matches("[01]+")) {
                                        } else {
                                            exitWithError(10);
                                        }

                                        if (relayBoard.boardType == 4 && fragments[j].length() == 4
                                                || relayBoard.boardType == 8 && fragments[j].length() == 8
                                                || relayBoard.boardType == 16 && fragments[j].length() == 16
                                                || relayBoard.boardType == 0 && fragments[j].length() == 4
                                                || relayBoard.boardType == 1 && fragments[j].length() == 8
                                                || relayBoard.boardType==32 && fragments[j].length() == 16
                                                || relayBoard.boardType==33 && fragments[j].length() == 16) {
                                            lastResult = relayBoard.setRelays(fragments[j]);
                                        } else {
                                            exitWithError(25);
                                        }

                                        if (!lastResult.equalsIgnoreCase("Error")) {
                                            // success
                                            System.out.println(fragments[j]);
                                        } else {
                                            exitWithError(2);
                                        }

                                        // A delay that is not an integer, or is negative, throws
                                        // here, and the catch reports message 16.
                                        Thread.sleep(Integer.parseInt(fragments[j + 1]));
                                    } catch (Exception ex) {
                                        exitWithError(16);
                                    }
                                }
                            }
                        } else if (args[2].toUpperCase().equalsIgnoreCase("TEMP")) {
                            // TEMP is only supported on the USB 4 Relay board
                            exitWithError(19);
                        } else // single relay command
                        {
                            int relayNum;
                            try {
                                // set relay
                                relayNum = Integer.parseInt(args[2]);
                                if (relayNum < 0) {
                                    exitWithError(13);
                                }
                                // With code 1, numbers up to 8 pass, and with code 0, numbers up
                                // to 4. The last clause compares against 0 or 1 here, so it admits
                                // nothing beyond the first two clauses.
                                if (relayBoard.boardType == 1 && relayNum <= 8 || relayBoard.boardType == 0 && relayNum <= 4 || relayNum <= relayBoard.boardType) {
                                    if (args[3].equalsIgnoreCase("0")) {
                                        lastResult = relayBoard.setRelay(relayNum, 0);
                                    } else if (args[3].equalsIgnoreCase("1")) {
                                        lastResult = relayBoard.setRelay(relayNum, 1);
                                    } else if (args[3].toUpperCase().equalsIgnoreCase("STATUS")) {
                                        lastResult = relayBoard.getRelayStatus(relayNum);
                                    } else {
                                        exitWithError(10);
                                    }
                                    if (!lastResult.equalsIgnoreCase("Error")) {
                                        System.out.println(lastResult);
                                    } else {
                                        exitWithError(12);
                                    }
                                } else {
                                    exitWithError(13);
                                }
                            } catch (Exception e) {
                                // Both a non-numeric relay number and an exception from the board
                                // call end with message 12.
                                exitWithError(12);
                            }
                        }
                        // A timer of zero cycles leaves lastResult null, and this check lets it
                        // through to close.
                        if ("Error".equalsIgnoreCase(lastResult)) {
                            exitWithError(2);
                        }
                        relayBoard.close();
                    } else if (args[1].equalsIgnoreCase("wifi16-tcp") || args[1].equalsIgnoreCase("wifi16-udp")) {
                        // Wifi
                        relayBoard = new NetworkRelayBoard();

                        // tcp stores code 32 and udp stores code 33. The checks below treat both
                        // codes as 16 relays.
                        if (args[1].equalsIgnoreCase("wifi16-tcp")) {
                            relayBoard.boardType = 32;
                        } else if (args[1].equalsIgnoreCase("wifi16-udp")) {
                            relayBoard.boardType = 33;
                        }

                        // An ID= argument selects by index here too, with the same parse, sign and
                        // range handling as the USB branches.
                        if (args[0].length() >= 3 && args[0].substring(0, 3).toUpperCase().equalsIgnoreCase("ID=")) {
                            try {
                                deviceId = Integer.parseInt(args[0].replaceAll("ID=", "").replaceAll("id=", "").replaceAll("Id=", "").replaceAll("iD=", ""));

                            } catch (Exception e) {
                                exitWithError(8);
                            }
                            if (deviceId < 0) {
                                exitWithError(24);
                            }

                            try
                            {
                                if (relayBoard.openDeviceById(deviceId).equalsIgnoreCase("Error")) {
                                    exitWithError(2);
                                }
                            }catch(IndexOutOfBoundsException ex)
                            {
                                exitWithError(23);
                            }

                        } else {
                            // open by IP:Port
                            try {
                                if(!args[0].contains(":"))
                                {
                                    exitWithError(27);
                                }
                                // For :8899 the first part is empty. For host: split drops the
                                // trailing empty string, so index 1 throws, and the catch below
                                // also turns that into message 27.
                                if (args[0].split(":")[0].length() == 0 || args[0].split(":")[1].length() == 0) 
                                {
                                    exitWithError(27);
                                }
                            } catch (Exception e) 
                            {
                                exitWithError(27);
                            }
                            // The whole IP:Port text is passed to openDevice unchanged.
                            if (relayBoard.openDevice(args[0]).equalsIgnoreCase("Error")) {
                                exitWithError(2);
                            }
                        }

                        // A non-OK status is printed and the process ends with status 1.
                        String status = relayBoard.getStatus();
                        if (!status.equalsIgnoreCase("OK")) {
                            System.err.println(status);
                            System.exit(1);
                        }

                        // ALL accepts 0, 1 or STATUS, and other values exit with message 6.
                        if (args[2].toUpperCase().equalsIgnoreCase("ALL")) {
                            // ALL
                            if (args[3].equalsIgnoreCase("0")) {
                                lastResult = relayBoard.turnAllOff();
                            } else if (args[3].equalsIgnoreCase("1")) {
                                lastResult = relayBoard.turnAllOn();
                            } else if (args[3].toUpperCase().equalsIgnoreCase("STATUS")) {
                                lastResult = relayBoard.getAllStatus();
                            } else {
                                exitWithError(6);
                            }

                            if (!lastResult.equalsIgnoreCase("Error")) {
                                // success
                                System.out.println(lastResult);
                            } else {
                                exitWithError(12);
                            }
                        } else if (args[2].toUpperCase().equalsIgnoreCase("TURN")) {
                            // SET ALL
                            if (args[3].matches("[01]+")) {
                            } else {
                                exitWithError(10);
                            }

                            // Both WiFi codes accept only 16-character patterns, so wifi16-tcp
                            // turn 1010 ends with message 25.
                            if (relayBoard.boardType == 32 && args[3].length() == 16
                                    || relayBoard.boardType == 33 && args[3].length() == 16) {
                                lastResult = relayBoard.setRelays(args[3]);
                                
                            } else {
                                exitWithError(25);
                            }

                            if (!lastResult.equalsIgnoreCase("Error")) {
                                // success
                                System.out.println(args[3]);
                            } else {
                                exitWithError(2);
                            }

                        } else if (args[2].toUpperCase().equalsIgnoreCase("TIMER")) {
                            // TIMER
                            String[] fragments = args[3].split(",");
                            int counter = 0;

                            // The part count must be odd and at least 3, as in the USB branches.
                            if (fragments.length < 3 || (fragments.length & 1) == 0) {
                                exitWithError(14);
                            }

                            try {
                                counter = Integer.parseInt(fragments[0]);
                            } catch (Exception e) {
                                exitWithError(15);
                            }

                            // Each cycle applies every 16-character pattern in turn and sleeps for
                            // the delay that follows it.
                            for (int i = 0; i < counter; i++) {
                                System.out.println("Cycle " + (i + 1) + "/" + counter);
                                for (int j = 1; j < fragments.length; j += 2) {
                                    try {

                                        if (fragments[j].matches("[01]+")) {
                                        } else {
                                            exitWithError(10);
                                        }

                                        if (relayBoard.boardType == 32 && fragments[j].length() == 16
                                                || relayBoard.boardType == 33 && fragments[j].length() == 16) {
                                            lastResult = relayBoard.setRelays(fragments[j]);
                                        } else {
                                            exitWithError(25);
                                        }

                                        if (!lastResult.equalsIgnoreCase("Error")) {
                                            // success
                                            System.out.println(fragments[j]);
                                        } else {
                                            exitWithError(2);
                                        }

                                        // A non-numeric or negative delay throws here, and the
                                        // catch reports message 16.
                                        Thread.sleep(Integer.parseInt(fragments[j + 1]));
                                    } catch (Exception ex) {
                                        exitWithError(16);
                                    }
                                }
                            }
                        } else if (args[2].toUpperCase().equalsIgnoreCase("TEMP")) {
                            // TEMP is only supported on the USB 4 Relay board
                            exitWithError(19);
                        } else // single relay command
                        {
                            int relayNum;
                            try {
                                // set relay
                                relayNum = Integer.parseInt(args[2]);
                                if (relayNum < 0) {
                                    exitWithError(13);
                                }
                                // WiFi boards accept relay numbers up to 16, so relay 17 ends with
                                // message 13.
                                if (relayNum <= 16) {
                                    if (args[3].equalsIgnoreCase("0")) {
                                        lastResult = relayBoard.setRelay(relayNum, 0);
                                    } else if (args[3].equalsIgnoreCase("1")) {
                                        lastResult = relayBoard.setRelay(relayNum, 1);
                                    } else if (args[3].toUpperCase().equalsIgnoreCase("STATUS")) {
                                        lastResult = relayBoard.getRelayStatus(relayNum);
                                    } else {
                                        exitWithError(10);
                                    }
                                    if (!lastResult.equalsIgnoreCase("Error")) {
                                        System.out.println(lastResult);
                                    } else {
                                        exitWithError(12);
                                    }
                                } else {
                                    exitWithError(13);
                                }
                            } catch (Exception e) {
                                // Both a non-numeric relay number and an exception from the board
                                // call end with message 12.
                                exitWithError(12);
                            }
                        }
                        // A null lastResult from a timer of zero cycles passes this check and
                        // reaches close.
                        if ("Error".equalsIgnoreCase(lastResult)) {
                            exitWithError(2);
                        }
                        relayBoard.close();
                    } else {
                        // Any other board name, such as 4v8 or 16v2, ends with message 7.
                        exitWithError(7);
                    }
                    break;
                default:
                    // Counts 2 and 3 end with message 5, and counts of 5 or more end with message
                    // 4. A count of 4 never reaches this case.
                    if (args.length < 4) {
                        exitWithError(5);
                    }
                    if (args.length > 4) {
                        exitWithError(4);
                    }
                    break;
            }
        }catch(NoClassDefFoundError ex)
        {
            // This is reached when a library class cannot be loaded. The text goes to stdout, and
            // main then returns normally, without a failing exit status.
            System.out.println("Error: Please be sure the foler with name 'lib' including the necessary libraries is in the current directory!");
        }
    }

    /**
     * Prints the message at index i to stderr and ends the process with status 1. The index must
     * lie from 0 to 27, or the lookup throws before the exit.
     */
    private static void exitWithError(int i) {
        System.err.println(ErrorMessages.messages[i]);
        System.exit(1);
    }

    /**
     * Prints each message after its index, for example 3 - Error: No devices found!, so a user can
     * match a number to its text.
     */
    private static void printErrorMessages() {
        for (int i = 0; i < ErrorMessages.messages.length; i++) {
            System.out.println(i + " - " + ErrorMessages.messages[i]);
        }
    }

    /**
     * Prints the command forms, tool information and example invocations to stdout. It runs for no
     * arguments and for any of the help words.
     */
    private static void printUsage() {
        System.out.println("Usage:");
        System.out.println("	list: List current devices. Since ver.2.6 there are two lists - one for FTDI and one for MCP devices.");
        System.out.println("	help | --help | -h | /? : Print this help");
        System.out.println("	[Device Serial Number or ID or IP:Port] [Relay Count {4|8|16|4v2|wifi16-tcp-wifi16-udp}] [Relay X|all] [On/Off {0|1}]: Turn on or off relay X on device with specified Serial Number or ID");
        System.out.println("	[Device Serial Number or ID or IP:Port] [Relay Count {4|8|16|4v2|wifi16-tcp-wifi16-udp}] [Relay X|all] [status]: Return 1 for working relay and 0 for stopped relay.");
        System.out.println("	[Device Serial Number or ID or IP:Port] [Relay Count {4|8|16|4v2|wifi16-tcp-wifi16-udp}] Turn [(0|1)^N]: Set status for all N relays where N is the count of relays.");
        System.out.println("	[Device Serial Number or ID or IP:Port] [Relay Count {4|8|16|4v2|wifi16-tcp-wifi16-udp}] temp [C|F]: Get temperature in C or F.");
        System.out.println("	[Device Serial Number or ID or IP:Port] [Relay Count {4|8|16|4v2|wifi16-tcp-wifi16-udp}] timer [M,(0|1)^N,T1,(0|1)^N,T2...]: Executes timer/pulses where M is the number of iterations (cycles), N is the count of relays, T1 is the time in miliseconds for the first state, T2 for second state....");
        System.out.println("Info:");
        System.out.println("	>>> Acme Relay Command Line Tool <<<");
        System.out.println("	Version: 2.7 / 04 Dec 2016");
        System.out.println("	Contact: support@acme-relay.example");
        System.out.println("	Web site: www.acme-relay.example");
        System.out.println("Examples:");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar DAE00000 4 1 1");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar DAE00000 4v2 1 1");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar 10.10.100.254:8899 wifi16-tcp 1 1");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar 10.10.100.254:8899 wifi16-udp 1 1");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar DAE00000 8 3 0");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar DAE00000 8 3 status");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar DAE00000 4 turn 1010");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar DAE00000 4v2 turn 1010");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar 10.10.100.254:8899 wifi16-tcp turn 1010101010101010");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar 10.10.100.254:8899 wifi16-udp turn 1010101010101010");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar DAE00000 16 all 1");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar DAE00000 16 all 0");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar DAE00000 16 all status");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar 10.10.100.254:8899 wifi16-tcp all 1");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar 10.10.100.254:8899 wifi16-udp all status");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4 1 1");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4v2 1 1");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 8 3 0");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4 turn 1010");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4v2 turn 1010");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 16 all 1");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 16 all 0");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4 timer 10,1111,100,0000,100");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4v2 timer 10,1111,100,0000,100");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4 timer 10,1010,100,0101,200,0000,500,1111,900");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4v2 timer 10,1010,100,0101,200,0000,500,1111,900");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4 timer 1,0000,500,1111,500");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4v2 timer 1,0000,500,1111,500");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar 10.10.100.254:8899 wifi16-tcp timer 10,1010101010101010,100,0101010101010101,200,0000000000000000,500,1111111111111111,900");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4 temp C");
        System.out.println("	java -jar AcmeRelayCommandLineTool.jar ID=0 4 temp F");
    }
}
