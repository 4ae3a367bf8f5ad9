/*
 * Controls a network relay board, using a TCP stream when boardType is 32 and UDP datagrams
 * otherwise. openDevice splits "host:port" and connects or prepares the socket, and it must run
 * before any command. Every command goes through transceive, which sends a few bytes ending in 47,
 * 47 and reads a reply of fixed length. Relay state comes back as two bytes, with relay 1 in the
 * high bit of the first one. getAllStatus, setRelay and getRelayStatus turn that into a
 * 16-character bit string or a single bit.
 */
package evbedex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NetworkRelayBoard extends RelayBoard
{
    /**
     * Host and port come from openDevice; the port is kept as text and parsed again on every UDP
     * send.
     */
    private String host;
    private String port;
    /**
     * The TCP socket and its streams are used only when boardType is 32; the UDP socket and
     * address are used otherwise.
     */
    private Socket tcpSocket;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    private DatagramSocket udpSocket;
    private DatagramPacket sendPacket;
    private DatagramPacket receivePacket;
    private InetAddress address;
    /**
     * Scratch value for getRelayStatus: the masked bit of the requested relay.
     */
    private int channelBit;
        
    // .....................................................................
    
    @Override
    public final String getStatus()
    {
        // Reports "OK" with no license check, unlike UsbRelayBoard.
        return "OK";
    }
    
    // .....................................................................
    
    @Override
    public final String openDeviceById(int id)
    {
        return "";
    }
    
    // .....................................................................
    
    @Override
    public final String openDevice(String socket) // ip and port
    {
        // The choice made here must match the one in close and transceive, since they branch on
        // boardType the same way.
        if(boardType == 32) // 32 channel board communicate with TCP protocol
        {
            try
            {
                // Input without a ':' throws ArrayIndexOutOfBoundsException, and a non-numeric
                // port throws in parseInt; both return "Error".
                host =  socket.split(":")[0]; 
                port = socket.split(":")[1];
                tcpSocket = new Socket();
                // Connect waits at most 5000 ms before failing.
                tcpSocket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
                outputStream = new DataOutputStream(tcpSocket.getOutputStream());
                inputStream = new DataInputStream(tcpSocket.getInputStream());
                return "";
            } 
            catch (Exception e)
            {
                return "Error";
            }
        }
            
        else // other board communicate by UDP protocol
        {
            try
            {          
                host =  socket.split(":")[0]; 
                port = socket.split(":")[1];
                address = InetAddress.getByName(host);
                // The UDP socket is unconnected and bound to any free local port; transceive
                // addresses each packet itself.
                udpSocket = new DatagramSocket();
                // After 5 s a receive throws SocketTimeoutException, an IOException, so the
                // calling command returns "Error".
                udpSocket.setSoTimeout(5000); // 5 sec. receive timeout
                return "";                
            }
            catch (Exception e)
            {
                return "Error";
            }
        }
    }
  
    // .....................................................................

    @Override
    public final String close()
    {
        // Closes only the socket for this board type; errors, including a socket that was never
        // opened, are ignored and "" is returned.
        if(boardType == 32)
        {
            try
            {   
                tcpSocket.close();
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            try
            {
                udpSocket.close();
            }
            catch (Exception e)
            {
            }
        }
        return "";
    }
    
    // .....................................................................
    
    private byte [] transceive(int boardType, String port, byte[] bytes, int size) throws IOException
    {
        // The reply buffer is exactly size bytes, so each command must know its reply length.
        byte [] res = new byte[size];
        
        if(boardType == 32) // tcp mode
        {
            outputStream.write(bytes);
            outputStream.flush();                               
            // readFully blocks until size bytes arrive, or throws EOFException if the stream ends
            // first.
            inputStream.readFully(res, 0, res.length);                   
        }
        else // udp mode
        {
            // send data to the board
            sendPacket = new DatagramPacket (bytes, bytes.length, this.address, Integer.valueOf(port));
            udpSocket.send(sendPacket);
            
            // receive data from the board
            receivePacket = new DatagramPacket (res, res.length);
            // A longer datagram is cut to size bytes; a shorter one leaves the trailing bytes of
            // res at 0.
            udpSocket.receive(receivePacket);                  
        }
        
        return res;
    }
    
    // .....................................................................
    
    @Override
    public final String getTemperatureF()
    {
        throw new UnsupportedOperationException("Not supported yet."); // This code is not supported at present!!!
    }
    
    // .....................................................................
    
    @Override
    public final String getTemperatureC()
    {
        throw new UnsupportedOperationException("Not supported yet."); // This code is not supported at present!!!
    }

    // .....................................................................
       
    @Override
    public final int countDevices()
    {
        return 0;
    }
    
    // .....................................................................
    
    @Override
    public final String getDeviceName()
    {   
            // Fixed text, whatever boardType is.
            return "WiFi 16 Relay Board";
    }
    
    // .....................................................................
    
    @Override
    public final String setRelays(String states)
    {
        int s;
            
        try 
        {
            // The string is read as base 2, so "1000000000000001" gives 0x8001; leading zeros are
            // allowed and more than 16 significant bits is rejected.
            s = Integer.parseInt(states, 2);
            
            if(s > 0xFFFF) // 16-bits
            {
                return "Error";
            }            
        }
        catch (Exception e)
        {
            return "Error";
        }

        try 
        {
            // Sends byte 120, the high byte, the low byte, then 47, 47; the 5-byte reply is read
            // and discarded.
            transceive(this.boardType, this.port, new byte[] { 120, (byte) (s >>> 8), (byte) s, 47, 47 }, 5);
        }
        catch (Exception e)
        {
            return "Error";
        }
        return "";
        
    }
    
    // .....................................................................    
    
    @Override
    public final String turnAllOn()
    {
        try
        {   
            transceive(this.boardType, this.port, new byte[] { 111, 110, 47, 47 }, 4);
        }
        catch (Exception e)
        {
            return "Error";
        }
        
        // The returned pattern is fixed text, not read back from the board.
        return "1111111111111111";
    }
    
    // .....................................................................
    
    @Override
    public final String turnAllOff()
    {
        try
        {            
            transceive(this.boardType, this.port, new byte[] { 111, 102, 102, 47, 47 }, 5);
        }
        catch (Exception e)
        {
            return "Error";
        }
        
        return "0000000000000000";           
    }
    
    // .....................................................................

    @Override
    public final String getAllStatus()
    {
        byte [] response;
        
        try
        {           
            // The status query expects a 2-byte reply.
            response = transceive(this.boardType, this.port, new byte[] { 97, 115, 107, 47, 47 }, 2);                  
        }
        catch (Exception e)
        {
            return "Error";
        }
        
        short shortValue;
        byte b1 =  response[0];
        byte b2 =  response[1];             
        shortValue = (short) b1;
        // b2 is masked so its sign bit does not spread; b1's sign bits are cut off by the cast, so
        // b1 0x80 and b2 0x01 give 0x8001.
        shortValue = (short) (shortValue << 8 | (b2 & 0xFF));                
        // Masking with 0xFFFF drops the sign of a negative short, so at most 16 digits remain,
        // left-padded with '0': 0x8001 becomes "1000000000000001".
        return String.format("%16s", Integer.toBinaryString(shortValue & 0xFFFF)).replace(' ', '0'); // 16-bits
    }
    
    // .....................................................................
    
    @Override
    public final String setRelay(int id, int state)
    {
        try
        {
            // id is sent as two ASCII digits (48 is '0'), so id 7 sends '0','7'; state 0 sends
            // '-', anything else '+'; ids above 99 give a non-digit first byte.
            transceive(this.boardType, this.port, new byte[] { (byte) (48 +(id / 10)), (byte) (48 +(id % 10)), (state == 0 ? (byte) '-' : (byte) '+'), (byte) '/', (byte) '/',}, 5);                      
        }
        catch (Exception e)
        {
            return "Error";
        }
        
        byte [] response;
        
        try 
        {
            // A second query reads the board state back, so the returned string reflects what the
            // board reports rather than what was requested.
            response = transceive(this.boardType, this.port, new byte[] { 97, 115, 107, 47, 47 }, 2);    
        } 
        catch (Exception e)
        {
            return "Error";

        }           
        short shortValue;
        byte b1 =  response[0];
        byte b2 =  response[1];   
        shortValue = (short) b1;
        shortValue = (short) (shortValue << 8 | (b2 & 0xFF));                
        return String.format("%16s", Integer.toBinaryString(shortValue & 0xFFFF)).replace(' ', '0'); // 16-bits     
    }
    
    // .....................................................................

    @Override
    public final String getRelayStatus(int id)
    {
        byte [] response;
        
        try
        {
            response = transceive(this.boardType, this.port, new byte[] { 97, 115, 107, 47, 47 }, 2);                   
        }
        catch (Exception e)
        {
            return "Error";
        }
        
        channelBit = 0;
        short shortValue;
        byte b1 =  response[0];
        byte b2 =  response[1];   
        shortValue = (short) b1;
        shortValue = (short) (shortValue << 8 | (b2 & 0xFF));        
        
        // id 1 maps to bit 15 (0x8000) down to id 16 at bit 0, the same order as getAllStatus
        // prints left to right.
        switch (id)
        {
            case 1:
                channelBit = shortValue & 0x8000;
            break;
               
            case 2:
                channelBit = shortValue & 0x4000;
            break;

            case 3:
                channelBit = shortValue & 0x2000;
            break;
               
            case 4:
                channelBit = shortValue & 0x1000;
            break;

            case 5:
                channelBit = shortValue & 0x0800;
            break;
               
            case 6:
                channelBit = shortValue & 0x0400;
            break;

            case 7:
                channelBit = shortValue & 0x0200;
            break;
               
            case 8:
                channelBit = shortValue & 0x0100;
            break;

            case 9:
                channelBit = shortValue & 0x0080;
            break;
               
            case 10:
                channelBit = shortValue & 0x0040;
            break;

            case 11:
                channelBit = shortValue & 0x0020;
            break;           

            case 12:
                channelBit = shortValue & 0x0010;
            break;

            case 13:
                channelBit = shortValue & 0x0008;
            break;

            case 14:
                channelBit = shortValue & 0x0004;
            break;

            case 15:
                channelBit = shortValue & 0x0002;
            break;

            case 16:
                channelBit = shortValue & 0x0001;
            break;

            // Ids outside 1–16 leave channelBit at 0 and so report "0".
            default:
            break;
        }
        
        if(channelBit == 0)
        {
            return "0";
        }
        else
        {
            return "1";
        }        
    }
    
    // .....................................................................
}
