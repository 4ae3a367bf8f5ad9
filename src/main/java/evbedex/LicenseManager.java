/*
 * Checks whether a device serial is licensed on this computer and stores a local record once it
 * is. fetchRemoteStatus Triple-DES-encrypts the serial plus a date stamp into a request URL. It
 * reads back the text between the body tags and decrypts it with a key built partly from that
 * reply's last 32 characters. saveRegistration writes a serialized list of encrypted strings to a
 * file in the user's home directory, named by an MD5 of serial and tag. Real values sit at fixed
 * offsets from a position taken from that name, and verifyRegistration reads them back and
 * compares them with the current machine. encrypt and decrypt share the cipher fields and rebuild
 * the key on every call.
 */
package evbedex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class LicenseManager
{
    /**
     * Cipher, key and algorithm fields are scratch state that encrypt and decrypt overwrite before
     * each use; no other method reads them.
     */
    private Cipher cipher;
    private SecretKey secretKey;
    private SecretKeyFactory keyFactory;
    private byte[] keyBytes;
    private String algorithm;
    private KeySpec keySpec;
    /**
     * seedA and seedB are interleaved into the request key, and seedB also prefixes the request
     * text; seedC plus the reply's trailing 32 characters form the reply key.
     */
    private String seedA;
    private String seedB;
    private String seedC;
    /**
     * Last 32 characters of the reply body, set by fetchRemoteStatus and used as half of the reply
     * decryption key.
     */
    private String hashTail;
    /**
     * A decoded reply equal to this value makes fetchRemoteStatus return "false".
     */
    private String lastResponse;
    private String decodedResponse;
    /**
     * Key for the date-hash slot of the registration file; the five keys below are each
     * interleaved with the date hash to encrypt one machine value.
     */
    private String cryptKey; 
    private String serialKey;
    private String osNameKey;
    private String osVersionKey;
    private String osArchKey;
    private String hostKey;
    /**
     * List deserialized by verifyRegistration from the registration file.
     */
    private ArrayList storedValues;
    /**
     * Strings saveRegistration appends one per slot and then serializes as a single object.
     */
    private ArrayList writtenValues;
    /**
     * Rows of {code, message}; the codes are the ones UsbRelayBoard.getStatus produces.
     */
    private String [][] statusMessages;
    
    // .....................................................................
    
    LicenseManager()
    {
        seedA = "";
        seedB = "";
        seedC = "";
        lastResponse = "";
        cryptKey = "";
        serialKey = "";
        osNameKey = "";
        osVersionKey = "";
        osArchKey = "";
        hostKey = "";
        storedValues = new ArrayList();
        writtenValues = new ArrayList();
        statusMessages = new String [][]
        {
            {"0", "Info: board is registered on this PC for first time!"},
            {"1", "Info: board is registered already on this PC!"},
            {"3", "Error: Code 03, the mcp relay board is not registered in our DB, please contact to support@voltara.example"},      
            {"4", "Error: Code 04, DB is not found! Please ensure internet connection or check the firewall! The relay board must be licensed initially via Interent with voltara DB!"}
        };                
    };
    
    // .....................................................................
    
    public final String getStatusMessage(String code)
    {
        // Linear scan; the first row whose code matches, ignoring case, wins; a null code throws
        // NullPointerException here.
        for(int i = 0; i < statusMessages.length; i++)
        {        
            if(code.equalsIgnoreCase(statusMessages[i][0]))
            {
                return statusMessages[i][1];
            }
        }
        // Codes with no row, for example "2", give "Error: Code 2 other error!".
        return "Error: Code " + code + " other error!";
    }
    
    // .....................................................................
    
    private static String interleaveChars(String str1, String str2, int size)
    {   
        // Builds a 24-character key by taking even indexes from str1 and odd indexes from str2, so
        // "AAAA…" and "bbbb…" give "AbAb…"; both inputs need at least 24 characters or charAt
        // throws StringIndexOutOfBoundsException.
        int x = 0; 
        String res = "";
        String s1 = str1;
        String s2 = str2;
        
        while(x < 24)
        {
            if(x%2 == 0)
            {
                res = res + s1.charAt(x);
            }
            else
            {
                res = res + s2.charAt(x);
            }
            x++;          
        }
        return res;
    }
    
    // .....................................................................
    
    public final String fetchRemoteStatus(String serialNr, String dateStamp)
    {
        URL ws;
        String body;
        String output;
        
        output = "";
        body = "";        
        
        try
        {
            // crypt serial and date, prefix with key
            output = URLEncoder.encode(seedB + this.encrypt(serialNr + dateStamp, interleaveChars(seedA, seedB, 24)), "UTF-8" );
            ws = new URL("" + output);         
        } 
        catch (UnsupportedEncodingException e)
        {
            return "connection error";
        }
        catch (Exception ex)
        {
            // Any failure building the request, including a MalformedURLException, returns
            // "connection error", which UsbRelayBoard.getStatus maps to code 4.
            return "connection error";
        }
        
        BufferedReader in;
        try
        {
            in = new BufferedReader(new InputStreamReader(ws.openStream()));
        }
        catch (IOException e)
        {    
            // Failing to open the stream is also a connection error, while read and close failures
            // below return the literal "null" instead.
            return "connection error";
        }
        
        try
        {
            String buff;  
            while ((buff = in.readLine()) != null)
            {
                // Lines are joined with no separator, so the markup is searched as one string.
                body = body + buff;
            }      
        }
        catch (IOException e)
        {    
            return "null";
        }
        
        try
        {
            // don't forget to close stream
            in.close();           
        }
        catch (IOException e)
        {    
            return "null";
        }
        
        // get <body></body>
        String initTag = "<body>";
        String endTag = "</body>";
        int offset = initTag.length();   
        // If either tag is missing, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException, which is outside any try here and reaches the caller.
        output = body.substring(body.indexOf(initTag)+ offset, body.indexOf(endTag));
  
        // grab last 32 digits
        hashTail = output.substring(output.length()-32, output.length());
  
        // drop last 32 digits
        String tmp  = output.substring(0, output.length()-32);

        try
        {
            // decrypt response
            decodedResponse = this.decrypt(tmp, interleaveChars(seedC, hashTail, 24));
        
            // reject a response equal to the last one
            if(decodedResponse.equalsIgnoreCase(lastResponse))
            {
                // Returned "false" is read by getStatus as "not registered" (code 3).
                return "false";
            }
            else
            {
                // decrypt response and return output
                return this.decrypt(output.substring(0, output.length()-32), interleaveChars(seedC, hashTail, 24));
            }
        }
        catch (Exception e)
        {
            return "false";
        }
    }
    
    // .....................................................................
    
    public static String md5Hex (String message)
    {
        try
        {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently on different systems.
            byte[] hash = md.digest(message.getBytes());
            // Signum 1 keeps the number non-negative, so toString(16) has no minus sign, but
            // leading zero nibbles are dropped: a digest starting 0x0a prints 31 characters and
            // gets one '0' back below.
            BigInteger number = new BigInteger(1,hash);
            String hashtext = number.toString(16);
            // zero pad to the full 32 chars
            while (hashtext.length () < 32)
            {
                hashtext = "0"+hashtext;
            }
            return hashtext;
        }
        catch (NoSuchAlgorithmException e)
        {
            // MD5 must be supported by every Java platform, so this is not expected to happen.
            throw new RuntimeException (e);
        }
    }
    
    // .....................................................................
    
    // Method To Encrypt The String
    private String encrypt(String message, String mixed)
    {      
        // "TripleDES" is a standard alias for DESede; with no mode or padding named, the
        // provider's defaults apply, and decrypt must use the same string to round-trip.
        algorithm = "TripleDES";
        try
        {      
            keyBytes = mixed.getBytes("UTF8");
            // DESedeKeySpec takes the first 24 bytes of the key and throws InvalidKeyException
            // when there are fewer, which is why keys come from interleaveChars.
            keySpec = new DESedeKeySpec(keyBytes);
      
            // Set Key Factory Mode to DESede
            keyFactory = SecretKeyFactory.getInstance(algorithm);
            cipher = Cipher.getInstance(algorithm);
            secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte [] tmp = message.getBytes("UTF8");
            byte code[] = cipher.doFinal(tmp);

            // Encode ByteArray To String	
            return new String(Base64.encodeBase64(code));
        }
        catch (Exception e)
        {
            // Every failure is reported as the string "null" rather than an exception, so callers
            // always get a string back.
            return "null";
        }
    }
    
    // .....................................................................

    // Method To Decrypt The String
    private String decrypt(String message, String mixed) throws Exception
    {
        algorithm = "TripleDES";
        
        try
        {
            keyBytes = mixed.getBytes("UTF8");
            keySpec = new DESedeKeySpec(keyBytes);
      
            // Set Key Factory Mode to DESede
            keyFactory = SecretKeyFactory.getInstance(algorithm);
            cipher = Cipher.getInstance(algorithm);
            secretKey = keyFactory.generateSecret(keySpec);
            // Only failures from init, Base64 decoding or doFinal become "false"; a key that
            // cannot be built throws out of the method, so callers catch Exception.
            try
            {
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                byte decrypt[] = Base64.decodeBase64(message);
                byte result[] = cipher.doFinal(decrypt);
                // Decoded with the platform default charset; the hex hashes this class encrypts
                // are ASCII and come back unchanged.
                return new String(result);
            }
            catch (Exception e)
            {
                return "false";
            }
        }
       finally
       {
       }
    }
    
    // .....................................................................
    
    private static String shuffleChars(String str)
    {
        // Draws length characters at random with replacement, so "abc" may become "cca": same
        // length, but characters can repeat or vanish.
        char a[] = str.toCharArray();
        StringBuilder sb = new StringBuilder();
        // An unseeded Random per call means every call produces a different key.
        Random random = new Random();

        for (int i = 0; i < a.length; i++)
        {
            sb.append(a[random.nextInt(a.length)]);
        }
        return sb.toString();
    }
    
    // .....................................................................
    
    public final boolean saveRegistration(String uid, String tag)
    {
        ObjectOutputStream dataOut;
        
        try
        {
            // hash OS values!
            String hashHost = md5Hex(InetAddress.getLocalHost().getHostName()) + "";
            String hashOsName = md5Hex (System.getProperty("os.name")) + "";
            String hashOsVersion = md5Hex (System.getProperty("os.version")) + "";
            String hashOsArch = md5Hex (System.getProperty("os.arch")) + "";
            String hashSerial = md5Hex (uid) + "";
            String hashDate = md5Hex(getCurrentDate()) + "";

            // get filename from hashed serial
            tag = md5Hex(uid + tag) + "";

            String fullPfn = System.getProperty("user.home") + System.getProperty("file.separator") + tag;

            // First hex digit of the file name, 0–15: the slot index of the encrypted date hash.
            int position = Integer.parseInt(tag.substring(0, 1), 16);
            // Three hex digits plus 10 give the list length, 10–4105; for example tag "3f…" with
            // "a1" at indexes 13–14 and '7' at index 3 gives 0xa17 = 2583, so 2593 slots.
            int custom = Integer.parseInt(tag.substring(13, 15) + tag.charAt(position), 16);
            custom = custom + 10;
            
            // write saved values with some rand();
            dataOut = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fullPfn)));
       
            // Data goes into slots position and position+2 through position+6, up to index 21;
            // position+1 and every other slot below custom get filler.
            for (int c = 0; c < custom; c++)
            {
                String xT = null;
                if(c == position)
                {
                    try
                    {
                        // The date hash is stored under cryptKey; its plaintext later keys every
                        // other data slot, so verifyRegistration must decrypt it first.
                        xT = this.encrypt(hashDate, cryptKey);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else if(c == position+2) // cross two values
                {
                    try
                    {
                        // The serial hash is keyed by serialKey interleaved with the date hash, so
                        // the file can be read only with the date stored in it.
                        xT = this.encrypt(hashSerial, interleaveChars(serialKey, hashDate, 24));
                    }
                    catch (Exception e)
                    {
                    }
                }
                else if(c == position+3) // cross two values
                {
                    try
                    {
                        xT = this.encrypt(hashOsName, interleaveChars(osNameKey, hashDate, 24));
                    }
                    catch (Exception e)
                    {
                    }
                }
                else if(c == position+4) // cross two values
                {
                    try
                    {
                        xT = this.encrypt(hashOsVersion, interleaveChars(osVersionKey, hashDate, 24));
                    }
                    catch (Exception e)
                    {
                    }
                }
                else if(c == position+5) // cross two values
                {
                    try
                    {
                        xT = this.encrypt(hashOsArch, interleaveChars(osArchKey, hashDate, 24));
                    }
                    catch (Exception e)
                    {
                    }
                }
                else if(c == position+6) // cross two values
                {
                    try
                    {
                        xT = this.encrypt(hashHost, interleaveChars(hostKey, hashDate, 24));
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    try
                    {
                        // Filler encrypts an index-based hash under a randomly shuffled key, so it
                        // changes on every save; verifyRegistration never decrypts these slots.
                        xT = this.encrypt(md5Hex("maikavi"+String.valueOf(c)), shuffleChars(cryptKey));
                    }
                    catch (Exception e)
                    {
                    }
                }

                // encrypt returns the string "null" on failure, and that string is what ends up in
                // the slot.
                writtenValues.add(xT);
            }
            // The whole list is written as one object, matching the single readObject in
            // verifyRegistration.
            dataOut.writeObject(writtenValues);
            dataOut.close();
            return true;   
        }
        catch (Exception e)
        {
            // Host lookup, file and serialization failures all end here; UsbRelayBoard.getStatus
            // does not check this result.
            return false;
        }    
     }

    //.....................................................................
    
    public final boolean verifyRegistration(String uid, String tag)
    {
        ObjectInputStream dataIn;
        Boolean r = false;
        String inputHost = null;
        String inputOsName = null;
        String inputOsVersion = null;
        String inputOsArch = null;
        String inputSerial = null;
        // The current machine's values are hashed exactly as saveRegistration hashes them, so
        // equal machines give equal hex strings.
        String hashMyOsName = md5Hex(System.getProperty("os.name")) + "";
        String hashMyOsVersion = md5Hex(System.getProperty("os.version")) + "";            
        String hashMyOsArch = md5Hex(System.getProperty("os.arch")) + "";
        String hashMyserial = md5Hex(uid) + "";
        String hashUserId = null;
        
        // get tag fingerprint
        tag = md5Hex(uid + tag) + "";

        String fullPfn = System.getProperty("user.home") + System.getProperty("file.separator") + tag;
   
        int position = Integer.parseInt(tag.substring(0, 1), 16);
   
        int custom = Integer.parseInt(tag.substring(13, 15) + tag.charAt(position), 16);
        custom = custom + 10;

        try
        {
            // get string hostname hash
            String hashMyHost = md5Hex(InetAddress.getLocalHost().getHostName()) + "";
        
            dataIn = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fullPfn)));
            storedValues = (ArrayList) dataIn.readObject();
            dataIn.close();

            // compare stored vs calculated
            if(storedValues.size() == custom)
            {
                for(int mx = 0; mx < storedValues.size(); mx++)
                {
                    String res = (String)storedValues.get(mx);

                    if(mx == position)
                    {
                        try
                        {
                            // Slot position yields the date hash from save time, which keys the
                            // remaining slots; the ascending loop reaches it before position+2
                            // through position+6.
                            hashUserId = this.decrypt(res, cryptKey);
                        }
                        catch (Exception e)
                        {
                            // A key that cannot be built, or a decoded value too short for
                            // interleaveChars, ends the check as false.
                            return false;
                        }
                    }
                    else if(mx == position+2) // cross two values
                    {
                        try
                        {
                            inputSerial = this.decrypt(res, interleaveChars(serialKey, hashUserId, 24));
                        }
                        catch (Exception e)
                        {
                            return false;
                        }
                    }
                    else if(mx == position+3) // cross two values
                    {
                        try
                        {
                            inputOsName = this.decrypt(res, interleaveChars(osNameKey, hashUserId, 24));
                        }
                        catch (Exception e)
                        {
                            return false;
                        }
                    }
                    else if(mx == position+4) // cross two values
                    {
                        try
                        {
                            inputOsVersion = this.decrypt(res, interleaveChars(osVersionKey, hashUserId, 24));
                        }
                        catch (Exception e)
                        {
                            return false;
                        }
                    }
                    else if(mx == position+5) // cross two values
                    {
                        try
                        {
                            inputOsArch = this.decrypt(res, interleaveChars(osArchKey, hashUserId, 24));
                        }
                        catch (Exception e)
                        {
                            return false;
                        }
                    }
                    else if(mx == position+6) // cross two values
                    {
                        try
                        {
                            inputHost = this.decrypt(res, interleaveChars(hostKey, hashUserId, 24));
                        }
                        catch (Exception e)
                        {
                            return false;
                        }
                    }
                }
                // compare values from system with loaded from file
                if (inputSerial.equalsIgnoreCase(hashMyserial) && inputHost.equalsIgnoreCase(hashMyHost) && inputOsName.equalsIgnoreCase(hashMyOsName) && inputOsArch.equalsIgnoreCase(hashMyOsArch) && inputOsVersion.equalsIgnoreCase(hashMyOsVersion))
                {
                    r = true;
                }
                else
                {
                    return false;
                }
            }
        }   
        catch (UnknownHostException ex1)
        {
            return false;
        } 
        catch (FileNotFoundException ex2)
        {
            return false;
        } 
        catch (IOException ex3)
        {
            return false;
        } 
        catch (ClassNotFoundException ex4)
        {
            return false;
        }
       // r is true only when the list length and all five comparisons matched.
       return r;           
    }

    //.....................................................................

    public static String getCurrentDate()
    {
        // Callers hash this string: saveRegistration for the date slot and UsbRelayBoard.getStatus
        // for the date stamp sent to fetchRemoteStatus.
        String date = new SimpleDateFormat("").format(new Date());
        return date;            
    }
    
    //.....................................................................
        
}
