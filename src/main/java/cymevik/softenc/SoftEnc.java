/*
 * Keeps DES working keys in files named from a shared path prefix, and computes a MAC with one of
 * them. Init must set that prefix first, because every file name is built from Path. WriteKeyFile
 * takes a 48-character hex key block and decrypts its PIN and MAC keys with the key held in
 * <Path>.1.SYS. It checks each key against its check value, then stores it re-encrypted under a
 * protection key in .2.SYS or .3.SYS. GenMac later reads the MAC key back from .3.SYS through
 * ReadKeyFile, and all DES work goes through the DESAlgo helpers, which process 8-byte blocks
 * independently with no padding.
 */
package cymevik.softenc;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class SoftEnc
{

    /**
     * Stores the prefix in the static Path field used by every key file read and write; before it
     * runs, names are built from null, giving files such as "null.1.SYS".
     */
    public static void Init(String path)
    {
        Path = path;
    }

    private void log(String s)
    {
        System.out.println(s);
    }

    /**
     * Encrypts or decrypts raw bytes with a single-DES key given as 16 hex characters (8 bytes);
     * data must be whole 8-byte blocks, and the result is lowercase hex, so 8 input bytes give 16
     * characters.
     */
    private static String DESAlgo(String key, byte data[], boolean encrypt)
        throws Exception
    {
        if(key.length() != 16)
            throw new Exception("\u5BC6\u94A5\u957F\u5EA6\u9519.");
        if(data.length % 8 != 0)
            throw new Exception("\u6570\u636E\u957F\u5EA6\u9519.");
        byte output[] = new byte[data.length];
        int len = 0;
        try
        {
            BufferedBlockCipher cipher = new BufferedBlockCipher(new DESEngine());
            cipher.init(encrypt, new KeyParameter(Hex.decode(key)));
            // processBytes returns how many bytes it wrote, and doFinal flushes from that offset,
            // which adds nothing here because the input is block-aligned.
            len += cipher.processBytes(data, 0, data.length, output, len);
            cipher.doFinal(output, len);
        }
        catch(Exception exception)
        {
            // Any library failure, such as a non-hex character in the key, is rethrown as one
            // generic exception without its cause.
            throw new Exception("DES\u8FD0\u7B97\u9519.");
        }
        return new String(Hex.encode(output));
    }

    /**
     * Same operation with hex data: 16 hex characters form one block, so a 32-character input
     * decodes to 16 bytes, two blocks, and returns 32 lowercase hex characters.
     */
    private static String DESAlgo(String key, String hexData, boolean encrypt)
        throws Exception
    {
        if(key.length() != 16)
            throw new Exception("\u5BC6\u94A5\u957F\u5EA6\u9519.");
        if(hexData.length() % 16 != 0)
            throw new Exception("\u6570\u636E\u957F\u5EA6\u9519.");
        byte output[] = new byte[hexData.length() / 2];
        int len = 0;
        try
        {
            BufferedBlockCipher cipher = new BufferedBlockCipher(new DESEngine());
            cipher.init(encrypt, new KeyParameter(Hex.decode(key)));
            byte input[] = Hex.decode(hexData);
            // The decoded input is hexData.length()/2 bytes, the same size as the output buffer.
            len += cipher.processBytes(input, 0, hexData.length() / 2, output, len);
            cipher.doFinal(output, len);
        }
        catch(Exception exception)
        {
            throw new Exception("DES\u8FD0\u7B97\u9519.");
        }
        return new String(Hex.encode(output));
    }

    /**
     * Returns the 20-byte SHA-1 digest of the whole array; GenMac uses it to shorten inputs of
     * 1024 bytes or more.
     */
    private static byte[] SHA1Algo(byte data[])
        throws Exception
    {
        byte hash[] = new byte[20];
        try
        {
            Digest digest = new SHA1Digest();
            digest.update(data, 0, data.length);
            digest.doFinal(hash, 0);
        }
        catch(Exception exception)
        {
            throw new Exception("SHA1\u8FD0\u7B97\u9519.");
        }
        return hash;
    }

    // Reads key file <Path>.<type>.SYS and decrypts it with the matching protection key
    // (system properties cymevik.softenc.PRO_ZMK_KEY, PRO_PK_KEY, PRO_MK_KEY; read when the class loads)
    private static String ReadKeyFile(int type)
        throws Exception
    {
        byte encrypted[] = new byte[16];
        String key = null;
        try
        {
            switch(type)
            {
            case 1:
                FileInputStream stream1 = new FileInputStream(Path + ".1.SYS");
                // read fills at most 16 bytes and returns -1 only for an empty file; the bytes are
                // taken as text, the 16 uppercase hex characters WriteFile stores, which decrypt
                // to a 16-character hex key.
                if(stream1.read(encrypted) == -1)
                {
                    stream1.close();
                    throw new Exception("\u8BFB\u5BC6\u94A5\u6587\u4EF6( .1.SYS )\u9519.");
                }
                key = DESAlgo(PRO_ZMK_KEY, new String(encrypted), false);
                stream1.close();
                break;

            case 2:
                FileInputStream stream2 = new FileInputStream(Path + ".2.SYS");
                if(stream2.read(encrypted) == -1)
                {
                    stream2.close();
                    throw new Exception("\u8BFB\u5BC6\u94A5\u6587\u4EF6( .2.SYS )\u9519.");
                }
                key = DESAlgo(PRO_PK_KEY, new String(encrypted), false);
                stream2.close();
                break;

            case 3:
                FileInputStream stream3 = new FileInputStream(Path + ".3.SYS");
                if(stream3.read(encrypted) == -1)
                {
                    stream3.close();
                    throw new Exception("\u8BFB\u5BC6\u94A5\u6587\u4EF6( .3.SYS )\u9519.");
                }
                key = DESAlgo(PRO_MK_KEY, new String(encrypted), false);
                stream3.close();
                break;

            default:
                // Any type other than 1, 2 or 3 is rejected before a file is opened.
                throw new Exception("\u6587\u4EF6\u7C7B\u578B\u9519.");
            }
        }
        catch(Exception exception)
        {
            throw exception;
        }
        return key;
    }

    // Key block layout: PIN key (16 hex) + PIN check value (8) + MAC key (16) + MAC check value (8)
    private static void WriteFile(String keyBlock)
        throws Exception
    {
        // The substring offsets below rely on exactly 48 characters.
        if(keyBlock.length() != 48)
            throw new Exception("\u5BC6\u94A5\u6570\u636E\u5757\u957F\u5EA6\u9519.");
        String encPinKey = keyBlock.substring(0, 16);
        String encMacKey = keyBlock.substring(24, 40);
        String pinCheck = keyBlock.substring(16, 24);
        String macCheck = keyBlock.substring(40, 48);
        try
        {
            String zmk = ReadKeyFile(1);
            String pinKey = DESAlgo(zmk, encPinKey, false);
            String macKey = DESAlgo(zmk, encMacKey, false);
            byte zeroBlock[] = Hex.decode("0000000000000000");
            // The check value is the first 8 hex characters (4 bytes) of an all-zero block
            // encrypted under the decrypted key, uppercased, so compareTo matches only when the
            // block's check values are uppercase hex.
            String pinCheckValue = DESAlgo(pinKey, zeroBlock, true).substring(0, 8).toUpperCase();
            if(pinCheck.compareTo(pinCheckValue) == 0)
            {
                // The file is truncated, not appended; it is written before the MAC check runs, so
                // a MAC mismatch still leaves this new PIN key file in place.
                FileOutputStream pinOut = new FileOutputStream(Path + ".2.SYS", false);
                // Re-encrypting the 16-character key yields 16 uppercase characters, exactly what
                // ReadKeyFile(2) reads back.
                String encryptedPinKey = DESAlgo(PRO_PK_KEY, pinKey, true).toUpperCase();
                byte pinKeyBytes[] = encryptedPinKey.getBytes();
                pinOut.write(pinKeyBytes);
            } else
            {
                throw new Exception("\u6821\u9A8CPIN-KEY\u9519.");
            }
            String macCheckValue = DESAlgo(macKey, zeroBlock, true).substring(0, 8).toUpperCase();
            if(macCheck.compareTo(macCheckValue) == 0)
            {
                // Written only after the MAC check value matches; this is the file GenMac reads.
                FileOutputStream macOut = new FileOutputStream(Path + ".3.SYS", false);
                String encryptedMacKey = DESAlgo(PRO_MK_KEY, macKey, true).toUpperCase();
                byte macKeyBytes[] = encryptedMacKey.getBytes();
                macOut.write(macKeyBytes);
            } else
            {
                throw new Exception("\u6821\u9A8CMAC-KEY\u9519.");
            }
        }
        catch(Exception exception)
        {
            throw exception;
        }
    }

    /**
     * Any exception from WriteFile, including check-value mismatches, reaches the caller
     * unchanged.
     */
    public static void WriteKeyFile(String keyBlock)
        throws Exception
    {
        try
        {
            WriteFile(keyBlock);
        }
        catch(Exception exception)
        {
            throw exception;
        }
    }

    // DES CBC-MAC over the zero-padded data; inputs of 1024 bytes or more are hashed with SHA-1 first
    public static String GenMac(byte data[])
        throws Exception
    {
        int length = 0;
        byte digest[] = new byte[20];
        byte padded[] = null;
        byte block[] = new byte[8];
        try
        {
            String key = ReadKeyFile(3);
            // Large inputs are replaced by their 20-byte digest, which always pads to 24 bytes,
            // three blocks.
            if(data.length >= 1024)
            {
                digest = SHA1Algo(data);
                length = 20;
                if(length % 8 != 0)
                    length = length + 8 - length % 8;
                padded = new byte[length];
                System.arraycopy(digest, 0, padded, 0, digest.length);
            } else
            {
                length = data.length;
                // Rounds up to a multiple of 8 with zero bytes, so 13 bytes become 16, two blocks;
                // empty data leaves padded with no bytes, so the 8-byte copy below throws.
                if(length % 8 != 0)
                    length = length + 8 - length % 8;
                padded = new byte[length];
                System.arraycopy(data, 0, padded, 0, data.length);
            }
            // The first block is encrypted alone to start the chain.
            System.arraycopy(padded, 0, block, 0, 8);
            String encryptedBlock = DESAlgo(key, block, true);
            byte mac[] = Hex.decode(encryptedBlock);
            for(int blockIndex = 1; blockIndex < length / 8; blockIndex++)
            {
                System.arraycopy(padded, blockIndex * 8, block, 0, 8);
                // Each later block is XORed with the previous ciphertext before encryption, so the
                // result depends on every block in order.
                for(int b = 0; b < 8; b++)
                    block[b] ^= mac[b];

                String nextBlock = DESAlgo(key, block, true);
                mac = Hex.decode(nextBlock);
            }

            // The MAC is the last 8-byte ciphertext as 16 uppercase hex characters.
            return new String(Hex.encode(mac)).toUpperCase();
        }
        catch(Exception exception)
        {
            throw exception;
        }
    }

    static final boolean VERBOSE = true;
    /**
     * Set only by Init; being static, every caller in the process shares the same key files.
     */
    static String Path = null;
    /**
     * DESAlgo rejects any protection key not exactly 16 characters long, so a bad property value
     * fails on the first key file read or write.
     */
    private static final String PRO_ZMK_KEY = System.getProperty("cymevik.softenc.PRO_ZMK_KEY", "0123456789ABCDEF");
    private static final String PRO_PK_KEY = System.getProperty("cymevik.softenc.PRO_PK_KEY", "1133557799BBDDFF");
    private static final String PRO_MK_KEY = System.getProperty("cymevik.softenc.PRO_MK_KEY", "2244668800AACCEE");

}
