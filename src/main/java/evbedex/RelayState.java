/*
 * Six bytes of relay state, copied to and from report bytes 4 to 9.
 */
package evbedex;

final class RelayState {
    byte data0;
    byte data1;
    byte data2;
    byte data3;
    byte data4;
    byte data5;
}
