/*
 * Encrypts a PIN of up to eight bytes with a 32-round TEA-style block cipher under a 16-character
 * key and returns the block as 16 uppercase hex digits, and DecBmsPIN runs the rounds backwards to
 * get it back. Both methods pad the key with spaces or cut it to 16 characters, split the 8-byte
 * block into two big-endian ints and the key into four, and share the byte/int helpers and the
 * round constant.
 */
package cymevik.bmspin;

import org.bouncycastle.util.encoders.Hex;

/**
 * <p>
 * 基于TEA算法的PIN加解密，
 * 十六进制编码使用Bouncy Castle类库。
 * </p>
 *
 */
public class BmsPin {

  static private final int delta = 17018841;   /*  key schedule constant */

  /**
   * Packs the first int4 bytes of the string's default-charset encoding into an int, big-endian;
   * for example "1234" with int4 4 gives 0x31323334. The string must encode to at least int4
   * bytes.
   */
  private static int str2Int(String str,int int4){
    int result = 0;
    short i = 0;
    byte bt[] = str.getBytes();
    for (i = 0; i < int4; i++)
      result = (result * 256 + (0x00FF & (int) bt[i]));
    return result;
  }

  private static int str2Int(byte[] bytes,int int4){
    int result = 0;
    short i = 0;
    for (i = 0; i < int4; i++)
      result = (result * 256 + (0x00FF & (int) bytes[i]));
    return result;
  }

  /**
   * Inverse of str2Int: writes the low int4 bytes of in4 big-endian, so 0x31323334 becomes
   * {0x31,0x32,0x33,0x34}.
   */
  private static byte[] int2Str(int in4, int int4){
    byte bt[] = new byte[int4];
    int result = in4;
    short i = 0;
    for (i = 0; i < int4; i++)
      bt[int4 - 1 - i] = (byte) ((result >>> (8 * i)) & 0x00FF);
    return bt;
  }

  public static String EncBmsPIN(String str,String key){
    byte half[] = new byte[4];
    byte block[] = new byte[8];
    byte bt[] = str.getBytes();
    // A shorter PIN leaves zero bytes at the end of the block, and only the first eight bytes of a
    // longer one are encrypted.
    if (bt.length < 8)
      System.arraycopy(bt, 0, block, 0, bt.length);
    else
      System.arraycopy(bt, 0, block, 0, 8);

    char[] keyChars = new char[16];
    short i = 0;
    for (i = 0; i < 16; i++)
      keyChars[i] = ' ';

    if (key.length() > 16)
      key.getChars(0, 16, keyChars, 0);
    else
      key.getChars(0, key.length(), keyChars, 0);
    key = new String(keyChars);

    int v0 = str2Int(block, 4);
    System.arraycopy(block, 4, half, 0, 4);
    int v1 = str2Int(half, 4);

    int k0 = str2Int(key.substring(0), 4);
    int k1 = str2Int(key.substring(4), 4);
    int k2 = str2Int(key.substring(8), 4);
    int k3 = str2Int(key.substring(12), 4);

    int sum = 0;
    int n = 32;
    // Each round adds delta to sum before mixing, then updates v0 from v1 and v1 from the new v0;
    // DecBmsPIN relies on this exact order.
    while (n-- > 0){
      sum += delta;
      v0 += ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
      v1 += ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
    }

    byte out[] = new byte[8];
    System.arraycopy(int2Str(v0, 4), 0, out, 0, 4);
    System.arraycopy(int2Str(v1, 4), 0, out, 4, 4);

    return (new String(Hex.encode(out))).toUpperCase();
  }

  public static String DecBmsPIN(String str, String key){
    byte half[] = new byte[4];
    byte out[] = new byte[8];

    // The hex input must decode to at least eight bytes.
    byte bt[] = Hex.decode(str);
    char[] keyChars = new char[16];
    short i = 0;
    for (i = 0; i < 16; i++)
      keyChars[i] = ' ';

    if (key.length() > 16)
      key.getChars(0, 16, keyChars, 0);
    else
      key.getChars(0, key.length(), keyChars, 0);
    key = new String(keyChars);

    int v0 = str2Int(bt, 4);
    System.arraycopy(bt, 4, half, 0, 4);
    int v1 = str2Int(half, 4);

    int k0 = str2Int(key.substring(0), 4);
    int k1 = str2Int(key.substring(4), 4);
    int k2 = str2Int(key.substring(8), 4);
    int k3 = str2Int(key.substring(12), 4);

    // 32 * delta
    int sum = 544602912;
    int n = 32;
    // Undoes the rounds in reverse: v1 first, then v0, then sum steps back by delta.
    while (n-- > 0){
      v1 -= ((v0 << 4) + k2) ^ (v0 + sum) ^ ((v0 >>> 5) + k3);
      v0 -= ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) + k1);
      sum -= delta;
    }
    System.arraycopy(int2Str(v0, 4), 0, out, 0, 4);
    System.arraycopy(int2Str(v1, 4), 0, out, 4, 4);
    // trim removes the zero padding added at encryption, and also any leading or trailing spaces
    // or control characters in the PIN itself.
    return new String(out).trim();
  }
}
