/*
 * Holds the fixed text of every error the command-line tool can report, looked up by array index.
 * EvbeDex.exitWithError prints the entry at a given index, and the ERRORS command prints each
 * entry next to its index, so the position of each string is part of what users see and what
 * callers depend on.
 */
package evbedex;

public final class ErrorMessages {

    /**
     * Entries must keep their positions, because callers pass bare numbers such as 2 or 25, and
     * inserting or removing one shifts every later message. Indexes 6 and 12 hold the same text,
     * and EvbeDex uses both. The LIST command reads index 3 directly rather than through
     * exitWithError.
     */
    public static final String[] messages = new String[]{
        "Error: FTDI Relay Boards serial numbers are exact 8 symbols. Please check if this serial number is MCP relay board!",// 0
        "Error: This serial number is too short. FTDI Relay Boards serial numbers are 8 symbols!",// 1
        "Error: Relay Board with this serial number or ID is not found!",// 2
        "Error: No devices found!",// 3
        "Error: Too many parameters...",// 4
        "Error: One or more parameters misssing...",// 5
        "Error: Invalid command type!",// 6
        "Error: We're supporting only 4, 4v2, 8, 8v2 and 16-Relay based devices! ",// 7
        "Error: The device can not be opened! ",// 8
        "Error: Invalid ID for number! ",// 9
        "Error: Turn code contains invalid chars. It must contain only 0 or 1! ",// 10
        "Error: ID can not be less than 0! ",// 11
        "Error: Invalid command type!",// 12
        "Error: Relays out of range!",// 13
        "Error: Invalid timer parameter -> must be CyclesCount,ON/OFF_1,Delay_1,ON/OFF_2,Delay2...", //14
        "Error: Invalid number of iterations(cycles)!",// 15
        "Error: Invalid parameter!",// 16
        "Error: Sensor not found!",// 17
        "Error: Sensor reading not possible, please try later1",// 18
        "Error: Only USB 4 Relay board with FT245RL is supported with sensor!",// 19
        "Error: Syntax error!",// 20
        "Error: MCP Relay Boards serial numbers are exact 10 symbols. Please check again!",// 21
        "Error: This serial number is too short. MCP Relay Boards serial numbers are 10 symbols!",// 22
        "Error: Invalid ID number. Please lsit first all available connected devices!",// 23
        "Error: ID can not be less than 0!",// 24
        "Error: Turn code must be equal to the count of the relays!",// 25
        "Error: Invalid relay board type! Currently supported types are: 4 - for USB 4 Relay FT245RL chipset, 8 - for USB 8 Relay FT245RL chipset, 16 - for USB 16 Relay FT232RL chipset, 4v2 - for USB 4 Relay MCP2200 chipset and 4v8 for USB 8 Relay MCP2200 chipset!", // 26 
        "Error: Accepted format for WiFi Relay Board is IP:Port" // 27
    };
}
