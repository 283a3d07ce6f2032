/*
 * Carries a public started flag set by the constructor, plus a static string decoder whose
 * keystream comes from an AES-style block cipher. decryptString builds the shared cipherState on
 * its first call through initCipher. initCipher fills the s-box, the four round tables and a
 * 44-word key schedule, then calls locateCallerFrame to record a stack depth. Each decode hashes
 * the class and method name at that depth into the starting block, so the same input generally
 * decodes differently for different callers. Decoding is an XOR, so applying it twice from the
 * same caller restores the input.
 */
package com.dorbefen.locationmanager.event;

public class StartedEvent {
    public boolean started = false;

    // s-box, four round tables, key schedule, initial vector and caller frame index used by decryptString
    private static Object[] cipherState;

    public StartedEvent(boolean started) {
        this.started = started;
    }

    /**
     * Java masks int shift counts to five bits, so shifting left by -distance equals shifting by
     * 32 - distance; rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    // applies the s-box to each byte of a word
    private static final int substituteWord(byte[] sBox, int word) {
        int fallback = sBox[14] << 16;
        try {
            // The low three bytes are masked so they stay unsigned; the top byte needs no mask
            // because shifting it by 24 pushes any sign extension out. The fallback returns run
            // only if a lookup throws.
            return sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8
                    | (sBox[word >> 16 & 0xff] & 0xff) << 16 | sBox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sBox[word & 0x7f] >> 8;
            } catch (Exception e1) {
                return fallback;
            }
        }
    }

    private static final void initCipher() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        // powers holds successive powers of 3 modulo the polynomial 283 (0x11B). Multiplying by 3
        // is value ^ 2·value, with 283 folded in when bit 7 carries out, giving 1, 3, 5, 15 and so
        // on.
        int value = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly; the loop fills every
        // nonzero byte.
        sBox[0] = 99;
        try {
            for (int i = 0; i < 255; i++) {
                // Because 3^255 = 1, powers[255 - i] is the inverse of powers[i].
                int x = powers[255 - i];
                // Doubling the byte into 16 bits lets the right shifts by 4 to 7 act as left
                // rotations by 4 to 1 within the low byte, which the byte cast keeps.
                int doubled = x | x << 8;
                sBox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int x = sBox[i] & 0xff;
                // xt is 2x modulo the same polynomial.
                int xt = x << 1 ^ (x >>> 7) * 283;
                // t packs 3x, x, x and 2x from the high byte down; the other three tables hold t
                // rotated left by 8, 16 and 24 bits.
                int t = ((x ^ xt) << 24 ^ x << 16 ^ x << 8 ^ xt) & ~0;
                table0[i] = t;
                table1[i] = t << 8 | t >>> -8;
                table2[i] = t << 16 | t >>> -16;
                table3[i] = t << 24 | t >>> -24;
            }
            int r = 1;
            // Each entry doubles the previous one modulo the polynomial; a four-word key reads
            // only the first ten.
            for (int i = 0; i < 30; i++) {
                rcon[i] = r;
                r = r << 1 ^ (r >>> 7) * 283;
            }
        } catch (Exception ignored) {
        }

        // key bytes (placeholder values)
        byte[] key = new byte[16];

        // Four key words give ten rounds and a schedule of (10 + 1) * 4 = 44 words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] schedule = new int[(rounds + 1) * 4];
        try {
            // Key bytes are packed little-endian, four per word.
            for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
                schedule[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                        | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            }
            int total = rounds + 1 << 2;
            for (int i = keyWords; i < total; i++) {
                int t = schedule[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // Every fourth word is rotated, substituted and mixed with a round constant; the
                // second branch applies only when more than six key words are used.
                if (i % keyWords == 0) {
                    t = substituteWord(sBox, rotateRight(t, 8)) ^ rcon[i / keyWords - 1];
                } else if (keyWords > 6 && i % keyWords == 4) {
                    t = substituteWord(sBox, t);
                }
                // Each new word is the word keyWords positions back XORed with t.
                schedule[(i >> 2) * 4 + (i & 3)] = schedule[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ t;
            }
        } catch (Exception ignored) {
        }

        // These words, each XORed with the caller hash in decryptString, seed the first keystream
        // block.
        int[] iv = new int[4];
        iv[0] = -2037818757;
        iv[1] = -2078421835;
        iv[2] = 1892560139;
        iv[3] = 920148249;
        Object[] state = new Object[8];
        state[0] = sBox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = schedule;
        state[6] = iv;
        // cipherState must be assigned before locateCallerFrame runs, because that method writes
        // slot 7 into it.
        cipherState = state;
        locateCallerFrame();
    }

    // finds the stack frame whose class and method name hash to the expected value
    private static final void locateCallerFrame() {
        cipherState[7] = 3; // the fallback depth, kept when no frame matches
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int expectedHash = 1567110908;
            // The scan starts at index 1 and stops at the first frame whose class name plus method
            // name has the expected hash, storing that index. A frame whose names cannot be read
            // sets slot 7 to 4, but the scan continues.
            for (int index = 1; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[index].getClassName())
                            .append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    cipherState[7] = 4;
                } finally {
                    // If no frame matches and nothing throws, slot 7 keeps the fallback depth.
                    if (builder.toString().hashCode() == expectedHash) {
                        cipherState[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherState[7] = 3;
        }
    }

    static final String decryptString(String s) {
        // The first call builds every table; later calls reuse them.
        if (cipherState == null) {
            initCipher();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The class and method name at the stored depth give the hash that changes all four
        // starting words.
        int hashCode = (stackTrace[((Integer) cipherState[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherState[7]).intValue()].getMethodName()).hashCode();
        int[] iv = (int[]) cipherState[6];
        int s0 = hashCode ^ iv[0];
        int s1 = hashCode ^ iv[1];
        int s2 = hashCode ^ iv[2];
        int s3 = hashCode ^ iv[3];
        int[] schedule = (int[]) cipherState[5];
        int[] table0 = (int[]) cipherState[1];
        int[] table1 = (int[]) cipherState[2];
        int[] table2 = (int[]) cipherState[3];
        int[] table3 = (int[]) cipherState[4];
        byte[] sBox = (byte[]) cipherState[0];
        // A null argument throws here, outside the try; the result is written into this copy of
        // the characters.
        char[] chars = s.toCharArray();
        try {
            int length = chars.length;
            for (int i = 0; i < length; i++) {
                // every 8 characters the keystream block is encrypted again
                if (i % 8 == 0) {
                    // XORing with schedule words 0 to 3 applies the first round key.
                    int r0 = s0 ^ schedule[0];
                    int r1 = s1 ^ schedule[1];
                    int r2 = s2 ^ schedule[2];
                    int r3 = s3 ^ schedule[3];
                    int round;
                    int next;
                    // Each pass runs two table rounds, so round takes 4, 12, 20 and 28 for eight
                    // rounds and ends at 36.
                    for (round = 4; round < 36; round = next + 4) {
                        int u0 = table0[r0 & 0xff] ^ table1[r1 >> 8 & 0xff] ^ table2[r2 >> 16 & 0xff]
                                ^ table3[r3 >>> 24] ^ schedule[round];
                        int u1 = table0[r1 & 0xff] ^ table1[r2 >> 8 & 0xff] ^ table2[r3 >> 16 & 0xff]
                                ^ table3[r0 >>> 24] ^ schedule[round + 1];
                        int u2 = table0[r2 & 0xff] ^ table1[r3 >> 8 & 0xff] ^ table2[r0 >> 16 & 0xff]
                                ^ table3[r1 >>> 24] ^ schedule[round + 2];
                        int u3 = table0[r3 & 0xff] ^ table1[r0 >> 8 & 0xff] ^ table2[r1 >> 16 & 0xff]
                                ^ table3[r2 >>> 24] ^ schedule[round + 3];
                        next = round + 4;
                        r0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24]
                                ^ schedule[next];
                        r1 = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u0 >>> 24]
                                ^ schedule[next + 1];
                        r2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff] ^ table3[u1 >>> 24]
                                ^ schedule[next + 2];
                        r3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24]
                                ^ schedule[next + 3];
                    }
                    // The ninth round uses schedule words 36 to 39; the final round below replaces
                    // the tables with plain s-box lookups and uses words 40 to 43.
                    int u0 = table0[r0 & 0xff] ^ table1[r1 >> 8 & 0xff] ^ table2[r2 >> 16 & 0xff] ^ table3[r3 >>> 24]
                            ^ schedule[round];
                    int u1 = table0[r1 & 0xff] ^ table1[r2 >> 8 & 0xff] ^ table2[r3 >> 16 & 0xff] ^ table3[r0 >>> 24]
                            ^ schedule[round + 1];
                    int u2 = table0[r2 & 0xff] ^ table1[r3 >> 8 & 0xff] ^ table2[r0 >> 16 & 0xff] ^ table3[r1 >>> 24]
                            ^ schedule[round + 2];
                    int u3 = table0[r3 & 0xff] ^ table1[r0 >> 8 & 0xff] ^ table2[r1 >> 16 & 0xff] ^ table3[r2 >>> 24]
                            ^ schedule[round + 3];
                    int last = round + 4;
                    // The output replaces s0 to s3, so each new block is the encryption of the
                    // previous one.
                    s0 = sBox[u0 & 0xff] & 0xff ^ (sBox[u1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u3 >>> 24] << 24 ^ schedule[last + 0];
                    s1 = sBox[u1 & 0xff] & 0xff ^ (sBox[u2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u0 >>> 24] << 24 ^ schedule[last + 1];
                    s2 = sBox[u2 & 0xff] & 0xff ^ (sBox[u3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u1 >>> 24] << 24 ^ schedule[last + 2];
                    s3 = sBox[u3 & 0xff] & 0xff ^ (sBox[u0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u2 >>> 24] << 24 ^ schedule[last + 3];
                }
                // Each 32-bit word covers two characters, high half first, and the char cast keeps
                // only the low 16 bits; with s0 = 0x12345678, chars[0] is XORed with 0x1234 and
                // chars[1] with 0x5678.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (s0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (s0 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (s1 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (s1 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (s2 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (s2 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (s3 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (s3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ignored) {
        }
        // If anything in the loop throws, characters already processed stay decoded and the rest
        // keep their input values.
        return new String(chars);
    }
}
