/*
 * Stand-in for the FTDI D2XX library, which no registry serves: the error its calls throw.
 */
package com.ftdi;

public class FTD2XXException extends Exception {

    public FTD2XXException(String message) {
        super(message);
    }
}
