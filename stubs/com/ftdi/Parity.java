/*
 * Stand-in for the FTDI D2XX library, which no registry serves: the parities the tool sets.
 */
package com.ftdi;

public enum Parity {
    PARITY_NONE,
    PARITY_ODD
}
