/*
 * Holds a request id with the Location delivered for it, and also a static routine that turns an
 * encoded string back into text by XORing its chars with a keystream. On first use decryptString
 * calls initTables, which builds an AES-style S-box, four lookup tables, round constants, expanded
 * round keys and seed words into the shared tables array. initTables then calls locateCallerFrame,
 * which stores a stack depth in slot 7. Each decryptString call hashes the class and method name
 * found at that depth into a 128-bit state and re-encrypts that state every 8 chars to get 16-bit
 * keystream units.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * Pairs the id of a location request with the Location that answered it; both fields are public
 * and set only by the constructor.
 */
public class SingleLocationResult {
    public int requestId;
    public Location location;
    // Lazily built decoding tables; slot 7 holds the stack depth used to derive the per-caller key
    private static Object[] tables;

    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }

    /**
     * The negative distance works because Java uses only the low 5 bits of an int shift count, so
     * rotateRight(v, 8) shifts left by 24 for the wrapped-around bits.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Runs each of the four bytes of word through sbox and packs them back in the same positions;
     * the top byte needs no mask because shifting left by 24 drops the sign-extended bits.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;
        try {
            result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
            return result;
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception fallbackError) {
                return result;
            }
        }
    }

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] roundConstants = new int[30];
        // Builds successive powers of 3 in GF(2^8), reducing by 283 (0x11B) when bit 8 is set, so
        // the values run 1, 3, 5, 15 and repeat after 255 steps.
        int value = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant
        // 99 (0x63).
        sbox[0] = 99;
        try {
            for (int n = 0; n < 255; n++) {
                // The inverse of 3^n is 3^(255-n), so this reads the inverse of powers[n] without
                // a search; for n = 0 it reads powers[255], which has wrapped back to 1.
                int power = powers[255 - n];
                // Copying the byte into the next 8 bits lets the plain right shifts below act as
                // 8-bit rotations in the affine step.
                int doubled = power | power << 8;
                sbox[powers[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int n = 0; n < 256; n++) {
                int sub = sbox[n] & 0xff;
                // Doubles sub in the field, for example 0x80 becomes 0x100 ^ 0x11B = 0x1B.
                int twice = sub << 1 ^ (sub >>> 7) * 283;
                // Packs the column (3·s, s, s, 2·s) from the high byte down to the low byte.
                int column = ((sub ^ twice) << 24 ^ sub << 16 ^ sub << 8 ^ twice) & ~0;
                te0[n] = column;
                // te1 to te3 are byte rotations of te0, so each round needs one lookup per byte
                // position instead of a separate mixing step.
                te1[n] = column << 8 | column >>> -8;
                te2[n] = column << 16 | column >>> -16;
                te3[n] = column << 24 | column >>> -24;
            }
            int rcon = 1;
            // Produces 1, 2, 4 … 0x80, 0x1B …; key expansion reads only the first ten, because n /
            // 4 - 1 peaks at 9 for n = 43.
            for (int n = 0; n < 30; n++) {
                roundConstants[n] = rcon;
                rcon = rcon << 1 ^ (rcon >>> 7) * 283;
            }
        } catch (Exception e) {
        }
        // Placeholder key material
        byte[] key = new byte[] {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        // Four key words give 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        try {
            int word = 0;
            int offset = 0;
            while (offset < 16) {
                roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                        | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                offset += 4;
                word++;
            }
            // Because + binds tighter than <<, this is (10 + 1) << 2 = 44.
            int total = rounds + 1 << 2;
            for (int n = keyWords; n < total; n++) {
                // The expression (n - 1 >> 2) * 4 + (n - 1 & 3) equals n - 1; for n = 5 it gives 1
                // * 4 + 0 = 4.
                int temp = roundKeys[(n - 1 >> 2) * 4 + (n - 1 & 3)];
                // Every fourth word is rotated, substituted and XORed with the next round
                // constant, so word 4 uses roundConstants[0] and word 40 uses roundConstants[9].
                if (n % keyWords == 0) {
                    temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[n / keyWords - 1];
                } else if (keyWords > 6 && n % keyWords == 4) {
                    temp = substituteWord(sbox, temp);
                }
                roundKeys[(n >> 2) * 4 + (n & 3)] = roundKeys[(n - keyWords >> 2) * 4 + (n - keyWords & 3)] ^ temp;
            }
        } catch (Exception e) {
        }
        // Placeholder seed words, mixed with the caller hash in decryptString()
        int[] seed = new int[] { 0, 0, 0, 0 };
        // Slot layout read by decryptString: 0 S-box, 1 to 4 lookup tables, 5 round keys, 6 seed,
        // 7 caller depth.
        Object[] built = new Object[8];
        built[0] = sbox;
        built[1] = te0;
        built[2] = te1;
        built[3] = te2;
        built[4] = te3;
        built[5] = roundKeys;
        built[6] = seed;
        // tables must be published before locateCallerFrame runs, because it writes slot 7 into it.
        tables = built;
        locateCallerFrame();
    }

    private static final void locateCallerFrame() {
        // Setting the fallback first means slot 7 always holds an Integer for decryptString's
        // unboxing, even if getStackTrace throws.
        tables[7] = 3; // the fallback depth, kept when no frame matches
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int targetHash = -1153089833;
            // The scan stops at the first frame whose class name plus method name matches
            // targetHash and stores that frame's depth for decryptString to use.
            for (int index = 1; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[index].getClassName())
                            .append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    // A failing append only records depth 4 and the scan goes on; the finally
                    // block still compares whatever text was appended.
                    tables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == targetHash) {
                        tables[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    static final String decryptString(String s) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame index found by locateCallerFrame picks the caller whose class name plus method
        // name hashes into the state, so the same input gives different output from a different
        // caller or a different call depth.
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // All four state words start from the same caller hash, and the seed words alone make them
        // differ.
        int s0 = hashCode ^ seed[0];
        int s1 = hashCode ^ seed[1];
        int s2 = hashCode ^ seed[2];
        int s3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = s.toCharArray();
        try {
            int length = chars.length;
            int index = 0;
            while (index < length) {
                // Every 8 chars the state block is encrypted again to give a fresh keystream
                if (index % 8 == 0) {
                    // The initial key mixing uses round-key words 0 to 3.
                    int x0 = s0 ^ roundKeys[0];
                    int x1 = s1 ^ roundKeys[1];
                    int x2 = s2 ^ roundKeys[2];
                    int x3 = s3 ^ roundKeys[3];
                    int round;
                    int next;
                    // Each pass does two rounds, with round taking the values 4, 12, 20 and 28, so
                    // eight rounds run and the loop leaves round at 36.
                    for (round = 4; round < 36; round = next + 4) {
                        int y0 = te0[x0 & 0xff] ^ te1[x1 >> 8 & 0xff] ^ te2[x2 >> 16 & 0xff]
                                ^ te3[x3 >>> 24] ^ roundKeys[round];
                        int y1 = te0[x1 & 0xff] ^ te1[x2 >> 8 & 0xff] ^ te2[x3 >> 16 & 0xff]
                                ^ te3[x0 >>> 24] ^ roundKeys[round + 1];
                        int y2 = te0[x2 & 0xff] ^ te1[x3 >> 8 & 0xff] ^ te2[x0 >> 16 & 0xff]
                                ^ te3[x1 >>> 24] ^ roundKeys[round + 2];
                        int y3 = te0[x3 & 0xff] ^ te1[x0 >> 8 & 0xff] ^ te2[x1 >> 16 & 0xff]
                                ^ te3[x2 >>> 24] ^ roundKeys[round + 3];
                        next = round + 4;
                        x0 = te0[y0 & 0xff] ^ te1[y1 >> 8 & 0xff] ^ te2[y2 >> 16 & 0xff] ^ te3[y3 >>> 24]
                                ^ roundKeys[next];
                        x1 = te0[y1 & 0xff] ^ te1[y2 >> 8 & 0xff] ^ te2[y3 >> 16 & 0xff] ^ te3[y0 >>> 24]
                                ^ roundKeys[next + 1];
                        x2 = te0[y2 & 0xff] ^ te1[y3 >> 8 & 0xff] ^ te2[y0 >> 16 & 0xff] ^ te3[y1 >>> 24]
                                ^ roundKeys[next + 2];
                        x3 = te0[y3 & 0xff] ^ te1[y0 >> 8 & 0xff] ^ te2[y1 >> 16 & 0xff] ^ te3[y2 >>> 24]
                                ^ roundKeys[next + 3];
                    }
                    // The ninth round uses round-key words 36 to 39.
                    int y0 = te0[x0 & 0xff] ^ te1[x1 >> 8 & 0xff] ^ te2[x2 >> 16 & 0xff] ^ te3[x3 >>> 24]
                            ^ roundKeys[round];
                    int y1 = te0[x1 & 0xff] ^ te1[x2 >> 8 & 0xff] ^ te2[x3 >> 16 & 0xff] ^ te3[x0 >>> 24]
                            ^ roundKeys[round + 1];
                    int y2 = te0[x2 & 0xff] ^ te1[x3 >> 8 & 0xff] ^ te2[x0 >> 16 & 0xff] ^ te3[x1 >>> 24]
                            ^ roundKeys[round + 2];
                    int y3 = te0[x3 & 0xff] ^ te1[x0 >> 8 & 0xff] ^ te2[x1 >> 16 & 0xff] ^ te3[x2 >>> 24]
                            ^ roundKeys[round + 3];
                    // The final round uses only the S-box, with no column mixing, and round-key
                    // words 40 to 43. Its output replaces the state, so each 8-char block encrypts
                    // the previous block's output.
                    int last = round + 4;
                    s0 = sbox[y0 & 0xff] & 0xff ^ (sbox[y1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y3 >>> 24] << 24 ^ roundKeys[last + 0];
                    s1 = sbox[y1 & 0xff] & 0xff ^ (sbox[y2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y0 >>> 24] << 24 ^ roundKeys[last + 1];
                    s2 = sbox[y2 & 0xff] & 0xff ^ (sbox[y3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y1 >>> 24] << 24 ^ roundKeys[last + 2];
                    s3 = sbox[y3 & 0xff] & 0xff ^ (sbox[y0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[y2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                try {
                    // Each state word supplies two chars, the high 16 bits first and then the low
                    // 16 bits, and the char cast keeps only the low 16 bits; for example, index 9
                    // gives 9 % 8 = 1 and takes the low half of s0 from the second block.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (s0 >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (s0 ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (s1 >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (s1 ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (s2 >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (s2 ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (s3 >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (s3 ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                index++;
            }
        } catch (Exception e) {
        }
        // The result has the same length as the input. An empty string comes back empty, but the
        // tables are still built and the stack is still read.
        return new String(chars);
    }
}
