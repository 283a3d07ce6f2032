/*
 * Fills in <%=key%> placeholders in a stored template, and also provides a static string decoder
 * whose output every shown caller passes to Sensors.decode. render walks the template one
 * character at a time and copies plain text through. For each placeholder it uses readKey to pull
 * out the name, then looks that name up in the caller's map. decrypt builds shared tables on its
 * first call through initKeyTables, which also runs findCallerIndex to choose a stack depth. Each
 * call then hashes the class and method name found at that depth and feeds the hash through an
 * AES-style block function, whose output is XORed over the input characters.
 */
package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Renders simple {@code <%=key%>} templates and decrypts obfuscated string literals.
 */
public class AesStringDecryptor {
    /**
     * Each render call reads this text from its start. Nothing here reassigns it after
     * construction, so render can be called repeatedly on the same instance.
     */
    private String template;

    /**
     * Create a new renderer for the given template text
     */
    public AesStringDecryptor(String content) {
        this.template = content;
    }

    /**
     * Render the template with {@code <%=tokens%>} in {@code context} with their values
     *
     * @return resulting text with replacements from {@code context} map
     */
    public String render(HashMap<String, String> context)
            throws IOException {
        // The output is built up in result, while reader is a fresh cursor over the template for
        // this call only.
        StringWriter result = new StringWriter();
        StringReader reader = new StringReader(template);

        for (; ; ) {
            int current = reader.read(); // read character
            if (current == -1) {
                break; // if it reached the end stop there
            }

            if (current != '<') {
                result.write(current); // not '<' so no token, output
                continue;
            }

            // mark(1) records the position just after '<' so that reset() can give back the next
            // character when it is not '%'. For example, in "<<%=a%>" the second '<' is re-read
            // and can still open a placeholder.
            reader.mark(1);
            int next = reader.read(); // look ahead
            if (next == -1) {
                result.write(current);
                break; // EOF reached
            }

            if (next != '%') {
                result.write(current); // no token opener found, output
                reader.reset(); // read next again: it may open a token
                continue;
            }

            // The third character decides the outcome. '=' starts a placeholder, and anything else
            // means the three characters are copied literally below.
            int afterNext = reader.read(); // look ahead
            if (afterNext == -1) {
                result.write(current);
                result.write(next);
                break; // EOF reached
            }

            // Lookup token
            if (afterNext == '=') {
                // readKey consumes the name and the closing "%>", so the loop resumes right after
                // the placeholder.
                String key = readKey(reader);
                // A missing key aborts the whole render, and the message ends with the key. A key
                // that is present but mapped to null passes this check, and StringWriter.append
                // then writes the text "null".
                if (!context.containsKey(key)) {
                    throw new IllegalArgumentException(Sensors.decode(AesStringDecryptor.decrypt("")) + key);
                }
                result.append(context.get(key)); // append the value for known key
                continue;
            }
            result.write(current);
            result.write(next);
            result.write(afterNext);
        }
        return result.toString();
    }

    private static String decodeLiteral(String seedphrase) {
        return Sensors.decode(AesStringDecryptor.decrypt(""));
    }

    /**
     * Extract the key name from the reader
     */
    private static String readKey(Reader reader)
            throws IOException {
        // Collects characters until the two-character sequence "%>". A '%' followed by anything
        // else is kept along with that character, so "a%b%>" yields the key "a%b". Reaching the
        // end of input before the closing sequence throws IllegalStateException.
        StringBuilder key = new StringBuilder();

        for (; ; ) {
            int current = reader.read();
            if (current == -1) { // EOF reached
                throw new IllegalStateException(Sensors.decode(AesStringDecryptor.decrypt("")));
            }
            if (current == '%') {
                int after = reader.read();
                if (after == -1) { // EOF reached
                    throw new IllegalStateException(Sensors.decode(AesStringDecryptor.decrypt("")));
                }
                if (after == '>') {
                    break;
                }
                key.append((char) current);
                current = after;
            }
            key.append((char) current);
        }
        // Every occurrence of the decoded string is stripped from the collected name before it is
        // used as a map key.
        return key.toString().replace(Sensors.decode(AesStringDecryptor.decrypt("")), "");
    }

    /**
     * Shared state, null until the first decrypt call. Slot 0 holds the S-box, slots 1 to 4 hold
     * te0 to te3, slot 5 the expanded round keys, slot 6 the four IV words and slot 7 the Integer
     * stack depth.
     */
    private static Object[] keyTables;

    /**
     * Rotates a word right by the given number of bits.
     */
    private static final int rotateRight(int in, int in2) {
        // Java masks int shift counts to 5 bits, so -in2 acts as 32 - in2. For in2 = 8 this is in
        // >>> 8 | in << 24.
        return in >>> in2 | in << -in2;
    }

    /**
     * Applies the S-box to each byte of a word.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        // Byte 0 of the word maps to the lowest output byte. The top term needs no 0xff mask
        // because shifting left by 24 discards the sign-extended bits.
        return sbox[((word) & 0xff)] & 0xff | (sbox[(word >> 8) & 0xff] & 0xff) << 8 | (sbox[(word >> 16) & 0xff] & 0xff) << 16 | sbox[(word >> 24) & 0xff] << 24;
    }

    /**
     * Builds the AES-style lookup tables and round keys used by {@link #decrypt(String)}.
     */
    private static final void initKeyTables() {
        // Powers of the generator in GF(2^8)
        int[] powTable = new int[256];
        // Each step computes x ^ 2x, which is multiplication by 3 in GF(2^8). XORing 0x11b when
        // bit 7 was set brings the doubled value back under 256. Powers of 3 visit all 255 nonzero
        // bytes, and powTable[255] wraps back to 1.
        for (int i = 0, x = 1; i < 256; i++) {
            powTable[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 0x11b;
        }

        // S-box
        byte[] sbox = new byte[256];
        sbox[0] = 0x63;

        // powTable[255 - i] is the multiplicative inverse of powTable[i]. The shifts then apply
        // the affine transform. For i = 0 the inverse of 1 is 1, x becomes 0x101, then 0x101 ^
        // 0x1e = 0x11f, then ^ 0x63 = 0x17c, so sbox[1] = 0x7c. Zero has no inverse, which is why
        // sbox[0] is set on its own above.
        for (int i = 0; i < 255; i++) {
            int x = powTable[255 - i];
            x |= x << 8;
            x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
            x ^= 0x63;
            sbox[powTable[i]] = (byte) x;
        }

        // Combined round tables and their rotations
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];

        // te0 packs 3·s in the top byte, s in the next two bytes and 2·s in the low byte. te1 to
        // te3 are the same word rotated left by 8, 16 and 24, because >>> -8 shifts by 24.
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            int r = s << 1 ^ (s >>> 7) * 0x11b;
            te0[i] = (((s ^ r) << 24) ^ (s << 16) ^ (s << 8) ^ r) & 0xffffffff;
            te1[i] = (te0[i] << 8) | (te0[i] >>> -8);
            te2[i] = (te0[i] << 16) | (te0[i] >>> -16);
            te3[i] = (te0[i] << 24) | (te0[i] >>> -24);
        }

        // Round constants
        int[] rcon = new int[30];
        // Successive doublings give 1, 2, 4, ..., 0x80, 0x1b and onward. With a 16-byte key the
        // schedule reads only indices 0 to 9, since i / nr runs from 1 to 10.
        for (int i = 0, x = 1; i < 30; i++) {
            rcon[i] = x;
            x = x << 1 ^ (x >>> 7) * 0x11b;
        }

        // Cipher key
        byte[] user = new byte[16];
        user[0] = (byte) 0x00;
        user[1] = (byte) 0x00;
        user[2] = (byte) 0x00;
        user[3] = (byte) 0x00;
        user[4] = (byte) 0x00;
        user[5] = (byte) 0x00;
        user[6] = (byte) 0x00;
        user[7] = (byte) 0x00;
        user[8] = (byte) 0x00;
        user[9] = (byte) 0x00;
        user[10] = (byte) 0x00;
        user[11] = (byte) 0x00;
        user[12] = (byte) 0x00;
        user[13] = (byte) 0x00;
        user[14] = (byte) 0x00;
        user[15] = (byte) 0x00;

        // A 16-byte key gives nr = 4 words and nrounds = 10, so key holds 44 round-key words.
        int nr = user.length / 4;
        int nrounds = nr + 6;
        int[] key = new int[4 * (nrounds + 1)];

        // Little-endian words of the cipher key
        for (int i = 0, r = 0, p = 0; i < nr; r++) {
            // Each word is built from four bytes, least significant first.
            key[r] = ((user[p++] & 0xff)) | ((user[p++] & 0xff) << 8) | ((user[p++] & 0xff) << 16) | (user[p++] << 24);
            i++;
        }

        // Key schedule expansion
        for (int i = nr; i < 4 * (nrounds + 1); i++) {
            int temp = key[i - 1];
            // Every fourth word is rotated, passed through the S-box and XORed with a round
            // constant. The nr > 6 branch is never taken here, because nr is always 4.
            if (i % nr == 0) {
                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[(i / nr) - 1];
            } else if (nr > 6 && i % nr == 4) {
                temp = substituteWord(sbox, temp);
            }
            key[i] = key[i - nr] ^ temp;
        }

        // These four words are XORed with the caller's hash in decrypt to form the first block
        // that gets encrypted.
        int[] iv = new int[4];
        iv[0] = 1141656465;
        iv[1] = -108454247;
        iv[2] = 1003740657;
        iv[3] = 32413362;

        // Slot 7 receives the caller's stack depth
        keyTables = new Object[]{ sbox, te0, te1, te2, te3, key, iv, null };

        // This call must come after keyTables is assigned, because it writes slot 7.
        findCallerIndex();
    }

    /**
     * Stores in slot 7 the stack depth of the frame whose class and method name hash to the expected value;
     * falls back to 3 on error.
     */
    private static final void findCallerIndex() {
        // The scan starts at frame 1 and builds class name plus method name for each frame,
        // stopping at the first frame whose hashCode matches alg_id. A failure reading one frame
        // records 4 but lets the scan continue, while a failure of the whole scan resets the value
        // to 3.
        keyTables[7] = 3; // the fallback depth, kept when no frame matches
        final int alg_id = -1533782671;

        try {
            for (int i = 1, n = Thread.currentThread().getStackTrace().length; i < n; i++) {
                StringBuilder k2 = new StringBuilder();
                try {
                    k2.append(Thread.currentThread().getStackTrace()[i].getClassName()).append(Thread.currentThread().getStackTrace()[i]
                            .getMethodName());
                } catch (Exception e) {
                    keyTables[7] = 4;
                } finally {
                    if (k2.toString().hashCode() == alg_id) {
                        keyTables[7] = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            keyTables[7] = 3;
        }
    }

    /**
     * Returns a string the same length as encoded, with each char XORed with 16 bits of keystream.
     * Because the keystream is seeded from the frame at depth keyTables[7], the same input gives
     * different output when decrypt is called from different methods.
     */
    static final String decrypt(String encoded) {
        if (keyTables == null) {
            initKeyTables();
        }

        // The calling frame's class and method name seed the keystream
        final int alg_id = (Thread.currentThread().getStackTrace()[(int) keyTables[7]].getClassName() + Thread.currentThread()
                .getStackTrace()[(int) keyTables[7]].getMethodName()).hashCode();

        final int[] iv = (int[]) keyTables[6];

        // The hash is XORed into each IV word, giving the 128-bit block that is encrypted first.
        int k03 = (alg_id ^ iv[0]);
        int k13 = (alg_id ^ iv[1]);
        int k23 = (alg_id ^ iv[2]);
        int k33 = (alg_id ^ iv[3]);

        final int[] key = (int[]) keyTables[5];
        final int[] te0 = (int[]) keyTables[1];
        final int[] te1 = (int[]) keyTables[2];
        final int[] te2 = (int[]) keyTables[3];
        final int[] te3 = (int[]) keyTables[4];
        final byte[] sbox = (byte[]) keyTables[0];

        char[] unscrambled = encoded.toCharArray();

        for (int i = 0, d = unscrambled.length; i < d; i++) {
            // Encrypt the previous block again to get keystream for the next eight characters
            if (i % 8 == 0) {
                // dummy and load hold the state between rounds. After key[0..3] is added, each
                // pass of the while loop does two rounds, and it runs while k takes the values 4,
                // 12, 20 and 28. That gives 8 rounds, then one more below with key[36..39], then
                // the final round with key[40..43], for 10 rounds in total.
                final int[] dummy = new int[8];
                final int[] load = new int[9];
                dummy[0] = k03 ^ key[0];
                dummy[1] = k13 ^ key[1];
                dummy[2] = k23 ^ key[2];
                dummy[3] = k33 ^ key[3];
                int k = 4;
                while (k < 36) {
                    load[0] = te0[dummy[0] & 0xff] ^ te1[(dummy[1] >> 8) & 0xff] ^ te2[(dummy[2] >> 16) & 0xff] ^ te3[dummy[3] >>> 24] ^ key[k];
                    load[1] = te0[dummy[1] & 0xff] ^ te1[(dummy[2] >> 8) & 0xff] ^ te2[(dummy[3] >> 16) & 0xff] ^ te3[dummy[0] >>> 24] ^ key[k + 1];
                    load[2] = te0[dummy[2] & 0xff] ^ te1[(dummy[3] >> 8) & 0xff] ^ te2[(dummy[0] >> 16) & 0xff] ^ te3[dummy[1] >>> 24] ^ key[k + 2];
                    load[3] = te0[dummy[3] & 0xff] ^ te1[(dummy[0] >> 8) & 0xff] ^ te2[(dummy[1] >> 16) & 0xff] ^ te3[dummy[2] >>> 24] ^ key[k + 3];
                    k += 4;
                    dummy[0] = te0[load[0] & 0xff] ^ te1[(load[1] >> 8) & 0xff] ^ te2[(load[2] >> 16) & 0xff] ^ te3[load[3] >>> 24] ^ key[k];
                    dummy[1] = te0[load[1] & 0xff] ^ te1[(load[2] >> 8) & 0xff] ^ te2[(load[3] >> 16) & 0xff] ^ te3[load[0] >>> 24] ^ key[k + 1];
                    dummy[2] = te0[load[2] & 0xff] ^ te1[(load[3] >> 8) & 0xff] ^ te2[(load[0] >> 16) & 0xff] ^ te3[load[1] >>> 24] ^ key[k + 2];
                    dummy[3] = te0[load[3] & 0xff] ^ te1[(load[0] >> 8) & 0xff] ^ te2[(load[1] >> 16) & 0xff] ^ te3[load[2] >>> 24] ^ key[k + 3];
                    k += 4;
                }
                load[0] = te0[dummy[0] & 0xff] ^ te1[(dummy[1] >> 8) & 0xff] ^ te2[(dummy[2] >> 16) & 0xff] ^ te3[dummy[3] >>> 24] ^ key[k];
                load[1] = te0[dummy[1] & 0xff] ^ te1[(dummy[2] >> 8) & 0xff] ^ te2[(dummy[3] >> 16) & 0xff] ^ te3[dummy[0] >>> 24] ^ key[k + 1];
                load[2] = te0[dummy[2] & 0xff] ^ te1[(dummy[3] >> 8) & 0xff] ^ te2[(dummy[0] >> 16) & 0xff] ^ te3[dummy[1] >>> 24] ^ key[k + 2];
                load[3] = te0[dummy[3] & 0xff] ^ te1[(dummy[0] >> 8) & 0xff] ^ te2[(dummy[1] >> 16) & 0xff] ^ te3[dummy[2] >>> 24] ^ key[k + 3];
                k += 4;

                // Final round: S-box only
                k03 = ((sbox[load[0] & 0xff]) & 0xff) ^ (((sbox[(load[1] >> 8) & 0xff])) & 0xff) << 8 ^ (((sbox[(load[2] >> 16)
                        & 0xff])) & 0xff) << 16 ^ sbox[load[3] >>> 24] << 24 ^ key[k + 0];
                k13 = ((sbox[load[1] & 0xff]) & 0xff) ^ (((sbox[(load[2] >> 8) & 0xff])) & 0xff) << 8 ^ (((sbox[(load[3] >> 16)
                        & 0xff])) & 0xff) << 16 ^ sbox[load[0] >>> 24] << 24 ^ key[k + 1];
                k23 = ((sbox[load[2] & 0xff]) & 0xff) ^ (((sbox[(load[3] >> 8) & 0xff])) & 0xff) << 8 ^ (((sbox[(load[0] >> 16)
                        & 0xff])) & 0xff) << 16 ^ sbox[load[1] >>> 24] << 24 ^ key[k + 2];
                k33 = ((sbox[load[3] & 0xff]) & 0xff) ^ (((sbox[(load[0] >> 8) & 0xff])) & 0xff) << 8 ^ (((sbox[(load[1] >> 16)
                        & 0xff])) & 0xff) << 16 ^ sbox[load[2] >>> 24] << 24 ^ key[k + 3];
            }

            // XOR each character with 16 bits of the keystream
            switch (i % 8) {
                case 0: {
                    int k = (i);
                    unscrambled[k] = (char) ((k03 >> 16) ^ unscrambled[i]);
                    break;
                }
                case 1: {
                    int k = (i);
                    unscrambled[k] = (char) (k03 ^ unscrambled[i]);
                    break;
                }
                case 2: {
                    int k = (i);
                    unscrambled[k] = (char) ((k13 >> 16) ^ unscrambled[i]);
                    break;
                }
                case 3: {
                    int k = (i);
                    unscrambled[k] = (char) (k13 ^ unscrambled[i]);
                    break;
                }
                case 4: {
                    int k = (i);
                    unscrambled[k] = (char) ((k23 >> 16) ^ unscrambled[i]);
                    break;
                }
                case 5: {
                    int k = (i);
                    unscrambled[k] = (char) (k23 ^ unscrambled[i]);
                    break;
                }
                case 6: {
                    int k = (i);
                    unscrambled[k] = (char) ((k33 >> 16) ^ unscrambled[i]);
                    break;
                }
                case 7: {
                    int k = (i);
                    unscrambled[k] = (char) (k33 ^ unscrambled[i]);
                    break;
                }
                default:
                    break;
            }
        }
        return new String(unscrambled);
    }
}
