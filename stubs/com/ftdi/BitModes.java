/*
 * Stand-in for the FTDI D2XX library, which no registry serves: the bit modes the tool sets.
 */
package com.ftdi;

public enum BitModes {
    BITMODE_ASYNC_BITBANG,
    BITMODE_SYNC_BITBANG
}
