/*
 * Encrypts text with DES in CBC mode with PKCS5 padding and carries the ciphertext as Base64,
 * using its own codec for both directions. encryptData encrypts with the static desKey and iv,
 * then calls toBase64. decryptData goes back through fromBase64 and decodeBase64To, then decrypts
 * with the same key and iv, so both sides must see the same values.
 */
package com.tencent.ktsdk.report;

import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *  DES 加解密工具类
 */
public class GuidDesCoder {

    private static byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Its default-charset bytes form the DES key; fewer than 8 bytes makes Cipher.init throw, and
     * the caller then returns "".
     */
    private static String desKey = "CHANGEME";

    /**
     * Returns "" for null or empty input and also when any step throws, so a failure looks the
     * same as empty input. Padding always adds 1 to 8 bytes: 5 input bytes give 8 cipher bytes (12
     * Base64 characters), and 8 give 16 (24).
     */
    public static String encryptData(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        String decrypted = "";
        try {
            // 设置向量
            IvParameterSpec zeroIv = new IvParameterSpec(iv);

            SecretKeySpec key = new SecretKeySpec(desKey.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
            byte[] encryptedData = cipher.doFinal(input.getBytes());

            decrypted = toBase64(encryptedData);
        } catch (Exception e) {
            TVCommonLog.e("GUIDDESCoder", "encryptData, ex: " + e.toString());
        }
        return decrypted;
    }

    /**
     * An unknown Base64 character, a short last group, or a wrong key or padding throws inside the
     * try, gets logged, and yields "".
     */
    public static String decryptData(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        String decreptedText = "";
        try {
            byte[] buf = fromBase64(input);

            IvParameterSpec zeroIv = new IvParameterSpec(iv);

            SecretKeySpec key = new SecretKeySpec(desKey.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);
            byte[] decryptedData = cipher.doFinal(buf);

            decreptedText = new String(decryptedData);

        } catch (Exception e) {
            TVCommonLog.e("GUIDDESCoder", "decryptData, ex: " + e.toString());
        }
        return decreptedText;
    }

    private static final char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    public static String toBase64(byte[] bytes) {
        int byteNum = bytes.length;
        StringBuffer buffer = new StringBuffer(bytes.length * 3 / 2);
        int poten = 0;
        int by1, by2, by3;

        int i = 0;
        // Packs three bytes into four 6-bit indexes, e.g. "Man" (0x4D 0x61 0x6E) gives 19, 22, 5,
        // 46, which is "TWFu".
        for (; i <= byteNum - 3; ) {
            by1 = bytes[i++] & 0xff;
            by2 = bytes[i++] & 0xff;
            by3 = bytes[i++] & 0xff;
            buffer.append(base64Alphabet[(by1 >> 2) & 0x3f]);
            buffer.append(base64Alphabet[(by1 << 4 | by2 >> 4) & 0x3f]);
            buffer.append(base64Alphabet[(by2 << 2 | by3 >> 6) & 0x3f]);
            buffer.append(base64Alphabet[by3 & 0x3f]);
            // Adds a space after every 15 groups (60 characters); decodeBase64To skips characters
            // at or below ' ' between groups, so the spaces survive a round trip.
            if(poten++ >= 14){
                buffer.append(" ");
                poten = 0;
            }
        }
        // Leftover bytes get padding: "Ma" becomes "TWE=", "M" becomes "TQ==", and empty input
        // gives "".
        if (i == byteNum - 2) {
            by1 = bytes[i++] & 0xff;
            by2 = bytes[i] & 0xff;
            buffer.append(base64Alphabet[(by1 >> 2) & 0x3f]);
            buffer.append(base64Alphabet[(by1 << 4 | by2 >> 4) & 0x3f]);
            buffer.append(base64Alphabet[((by2 << 2) & 0x3f)]);
            buffer.append("=");
        } else if (i == byteNum - 1) {
            by1 = bytes[i] & 0xff;
            buffer.append(base64Alphabet[(by1 >> 2) & 0x3f]);
            buffer.append(base64Alphabet[(by1 << 4) & 0x3f]);
            buffer.append("==");
        }
        return buffer.toString();
    }

    /**
     * '=' counts as 0 so a padded group still decodes; any other character outside the alphabet
     * throws.
     */
    private static int base64Value(char ac) {

        if (ac >= 'A' && ac <= 'Z') {
            return ac - 65;
        } else if (ac >= 'a' && ac <= 'z') {
            return (ac - 97) + 26;
        } else if (ac >= '0' && ac <= '9') {
            return (ac - 48) + 26 + 26;
        }
        switch (ac) {
            case '+':
                return 62;
            case '/':
                return 63;
            case '=':
                return 0;
            default:
                throw new RuntimeException("unexpected code: " + ac);
        }
    }

    static public byte[] fromBase64(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeBase64To(s, bos);
        } catch (IOException e) {
            throw new RuntimeException();
        }
        byte[] decodedBytes = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException ex) {
            System.err.println("Error while decoding BASE64: " + ex.toString());
        }
        return decodedBytes;
    }

    private static void decodeBase64To(String base64, OutputStream bos) throws IOException {
        int currentPos = 0;
        int len = base64.length();
        while (currentPos < len) {
            while (currentPos < len && base64.charAt(currentPos) <= ' ') {
                currentPos++;
            }
            if (currentPos == len) {
                break;
            }
            // Reads four characters at once, so whitespace inside a group or a short last group
            // throws. For "TWE=" tri is 19<<18 + 22<<12 + 4<<6, which writes 0x4D and 0x61 and
            // stops at the '='.
            int tri = (base64Value(base64.charAt(currentPos + 0)) << 18)
                    + (base64Value(base64.charAt(currentPos + 1)) << 12)
                    + (base64Value(base64.charAt(currentPos + 2)) << 6)
                    + (base64Value(base64.charAt(currentPos + 3)) << 0);

            bos.write((tri >> 16) & 255);
            // A '=' in the third or fourth slot ends decoding after one or two bytes; any text
            // after it is ignored.
            if (base64.charAt(currentPos + 2) == '=') {
                break;
            }
            bos.write((tri >> 8) & 255);
            if (base64.charAt(currentPos + 3) == '=') {
                break;
            }
            bos.write((tri >> 0) & 255);

            currentPos += 4;
        }
    }
}
