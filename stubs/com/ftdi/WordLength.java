/*
 * Stand-in for the FTDI D2XX library, which no registry serves: the word length the tool sets.
 */
package com.ftdi;

public enum WordLength {
    BITS_8
}
