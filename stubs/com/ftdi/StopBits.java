/*
 * Stand-in for the FTDI D2XX library, which no registry serves: the stop bits the tool sets.
 */
package com.ftdi;

public enum StopBits {
    STOP_BITS_1
}
