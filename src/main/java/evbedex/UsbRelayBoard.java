/*
 * Drives a USB HID relay board through HidRelayDevice, keeping relay state as one byte with relay
 * 1 in bit 0. Opening by index or by serial resets all relays. State strings are built from the
 * low byte, padded to 4 or 8 characters by boardType, and reversed so the first character is relay
 * 1. getStatus links the board to LicenseManager: a stored registration for the device serial
 * passes. Otherwise the remote check decides, and a successful reply is saved locally.
 */
package evbedex;

import java.util.List;

import purejavahidapi.HidDeviceInfo;

public final class UsbRelayBoard extends RelayBoard
{
    /**
     * Created by the constructor; getStatus and close use its device field directly, so they need
     * a successful open first.
     */
    private HidRelayDevice board;
    
    // .....................................................................
    
    @Override
    public final String getStatus()
    {
        LicenseManager manager = new LicenseManager();
        // Both LicenseManager calls pass an empty tag, so the registration file name is the MD5 of
        // the serial alone.
        String serial = board.device.getHidDeviceInfo().getSerialNumberString();
        String result = "";
        String status;
        
        if (manager.verifyRegistration(serial, ""))
        {
            status = "1"; // serial registered already
        }
        else
        {
            // The date stamp sent is the MD5 of getCurrentDate.
            result = manager.fetchRemoteStatus(serial, LicenseManager.md5Hex(LicenseManager.getCurrentDate()));
            // "false" maps to code 3 and "connection error" to code 4; any other reply, including
            // "null" from a read failure, is taken as success and saved.
            if (result.equalsIgnoreCase("false"))
            {
                status = "3"; // serial is not found in db!
            }
            else
            {
                if (result.equalsIgnoreCase("connection error"))
                {
                    status = "4"; // connection error or db is not online!
                }
                else
                {               
                    manager.saveRegistration(serial, "");
                    status = "0"; // serial registered for first time
                }                
            }
        }
        
        // Codes 0 and 1 mean licensed and give "OK"; codes 3 and 4 return the matching message
        // text.
        if (status.equalsIgnoreCase("0") || status.equalsIgnoreCase("1"))
        {
            return "OK";
        }
        else
        {
            return manager.getStatusMessage(status);
        }
    }
    
    
    // .....................................................................

    UsbRelayBoard()   
    {
        board = new HidRelayDevice();
    }
        
    // .....................................................................

    @Override
    public final String openDeviceById(int id)
    {
        int result = board.openByIndex(id); // board no.
        // openByIndex signals failure with 1; any other value counts as opened.
        if(result == 1)
        {
            return "Error";
        }
        
        // clear_all
        board.resetRelays((byte)0);
        
        return ""; 
    }
    
    // .....................................................................

    @Override
    public final String openDevice(String serial)
    {           
        int result = board.openBySerial(serial); // board serial
        // Same convention as openDeviceById: 1 means the serial could not be opened.
        if(result == 1)
        {
            return "Error";
        }
        
        // clear_all
        board.resetRelays((byte)0);
        
        return "";  
    }
    
    // .....................................................................
    
    @Override
    public final String close()
    {
        board.device.close();
        return "";
    }
    
    // .....................................................................
    
    @Override
    public final String getAllStatus()
    {
        try 
        {
            if(boardType == 0)
            {
                int state = board.getState();
                // Only the low byte is kept; state 0x05 gives "101", padded to "0101", reversed to
                // "1010": relays 1 and 3 on.
                int value = 255 & state;     
                return new StringBuilder(String.format("%4s", Integer.toBinaryString(value)).replace(' ', '0')).reverse().toString();
            }
            else
            {
                int state = board.getState();
                int value = 255 & state;
                return new StringBuilder(String.format("%8s", Integer.toBinaryString(value)).replace(' ', '0')).reverse().toString();
            }
        }
        catch (Exception e)
        {
            return "Error";
        }
    }
    
    // .....................................................................
    
    @Override
    public final String getRelayStatus(int relay)
    {
        try 
        {            
            // Relay n is bit n−1, so relay 3 tests mask 4.
            int state = (board.getState() & (1 << (relay -1)));   
            if(state != 0)
                return "1";
            else
                return "0";            
        } 
        catch (Exception e)
        {
            return "Error";
        }
    } 
    
    // .....................................................................
    
    @Override
    public final String getTemperatureF()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // .....................................................................
    
    @Override
    public final String getTemperatureC()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // .....................................................................
    
    @Override
    public final String getDeviceName()
    {   
        return "";
    }
    
    // .....................................................................
    
    @Override
    public final int countDevices()
    {
        try 
        {     
            // Lists devices matching the two IDs given and prints each with its list index; the
            // result is the count, or -1 if enumeration throws.
            List<HidDeviceInfo> list = board.enumerateDevices(1240, 223);
            for (int i = 0; i < list.size(); i++) 
            {
                HidDeviceInfo device = list.get(i);
                System.out.println(String.format("%s [%s %s] [id=%d]", device.getSerialNumberString(), device.getProductString(), device.getManufacturerString(), i ));
            }       
            return list.size();
        }
        catch (Exception e)
        {
            return -1;
        }
    }
    
    // .....................................................................
    
    @Override
    public final String setRelays(String states)
    {
        try 
        {
            // Reversed so the first character, relay 1, becomes bit 0: "10000000" becomes
            // "00000001", which is 1.
            String tmp = new StringBuilder(states).reverse().toString();
            
            // The cast keeps only the low 8 bits, so any higher bits of a longer string are
            // dropped.
            byte s = (byte) Integer.parseInt(tmp, 2);
            if(board.setRelayState(s) == 1)
            {
                return "Error";
            }
            return "";
        } 
        catch (Exception e)
        {
            return "Error";
        }
    }
    
    // .....................................................................
    
    @Override
    public final String setRelay(int relay, int state)
    {
        try 
        {            
            // Read-modify-write: the current state is read so that only the chosen relay changes.
            byte cstate = (byte)board.getState();
            byte set_clear = (byte) (1 << (relay - 1));
            
            byte res;
            if (state == 0) // clear
            {
                res = (byte) (cstate & ~(set_clear));
            }
            else    // set
            {
                res = (byte) (cstate | (set_clear));
            }
            
            // setRelayState returning 1 means the write failed.
            if(board.setRelayState(res) == 1)
            {
                return "Error";
            }
            
            // The string comes from the value just written, not from a fresh read of the board.
            if(boardType == 0)
            {
                int value = 255 & res;
                return new StringBuilder(String.format("%4s", Integer.toBinaryString(value)).replace(' ', '0')).reverse().toString();
            }
            else
            {
                int value = 255 & res;
                return new StringBuilder(String.format("%8s", Integer.toBinaryString(value)).replace(' ', '0')).reverse().toString();
            }
        } 
        catch (Exception e)
        {
            return "Error";
        }
    }
    
    // .....................................................................
    
    @Override
    public final String turnAllOn()
    {
        try
        {
            // 0xFF is written for every board type; only the length of the returned string depends
            // on boardType.
            if(board.setRelayState((byte)0xFF) == 1)
            {
                return "Error";
            }
            
            if(boardType != 0) //8-bits
            {
                return "11111111";                            
            }
            else //4-bits
            {
               return "1111";
            }
        }
        catch (Exception e)
        {
            return "Error";
        }
    }
    
    // .....................................................................
    
    @Override
    public final String turnAllOff()
    {
        try
        {
            // Writes 0 to clear every relay bit; the returned string is fixed text chosen by
            // boardType.
            if(board.setRelayState((byte)0x00) == 1)
            {
                return "Error";
            }
            
            if(boardType != 0) //8-bits
            {
               return "00000000";                           
            }
            else //4-bits
            {
               return "0000";
            }
        }
        catch (Exception e)
        {
            return "Error";
        }
    }
    
    // .....................................................................
}
