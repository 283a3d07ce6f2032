/*
 * Builds, on first use, the lookup tables of an AES-style block cipher (S-box, four round tables
 * and round constants) and an expanded key schedule, then uses them to change a string by XOR with
 * a keystream. decrypt calls initTables when the shared tables array is still null, and initTables
 * ends by calling findCallerIndex. The stack depth that findCallerIndex records picks the frame
 * whose class and method name seed the keystream, so the output depends on who calls. Each
 * keystream block is the block function applied to the previous block, and each block covers eight
 * characters. Because XOR undoes itself, running decrypt again from the same caller gives back the
 * input.
 */
package com.dorbefen.locationmanager.logger;

public class CipherTables {
    /**
     * Layout once filled: 0 S-box, 1 to 4 round tables, 5 round keys, 6 initial vector, 7 boxed
     * stack depth; stays null until initTables runs.
     */
    private static Object[] tables;

    /**
     * Java uses only the low five bits of a shift count, so x << -y equals x << (32 - y) for y
     * from 1 to 31; for example rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int x, int y) {
        return (x >>> y) | (x << -y);
    }

    /**
     * Passes each of the four bytes of v through s and keeps each result in its byte position; the
     * top byte needs no mask because shifting left by 24 drops the sign bits.
     */
    private static final int substituteWord(byte[] s, int v) {
        try {
            return (s[v & 0xff] & 0xff)
                    | ((s[(v >> 8) & 0xff] & 0xff) << 8)
                    | ((s[(v >> 16) & 0xff] & 0xff) << 16)
                    | (s[(v >> 24) & 0xff] << 24);
        } catch (Exception e) {
            return 0;
        }
    }

    private static final void initTables() {
        int[] powerToVal = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];

        // Successive powers of 3 in GF(2^8).
        int power = 1;
        // Multiplies by 3 in the field as power*2 xor power, reducing by 0x11B once bit 8 is set:
        // 1, 3, 5, 15, 17 and so on, reaching 1 again at index 255.
        for (int i = 0; i < 256; i++) {
            powerToVal[i] = power;
            power ^= (power << 1) ^ ((power >>> 7) * 0x11B);
        }
        // Zero is not a power of 3 and has no inverse, so its entry is set here.
        sbox[0] = 0x63;

        try {
            for (int i = 0; i < 255; i++) {
                // The inverse of 3^i is 3^(255-i); the byte is doubled into t so the right shifts
                // act as 8-bit rotations, and the cast on the next store keeps only the low byte.
                int t = powerToVal[255 - i] | (powerToVal[255 - i] << 8);
                t = t ^ (t >> 4) ^ (t >> 5) ^ (t >> 6) ^ (t >> 7) ^ 0x63;
                sbox[powerToVal[i]] = (byte) t;
            }

            // Each te0 word holds 2b in the low byte, b in bytes 1 and 2 and 3b in the high byte;
            // te1 to te3 are the same word rotated so each round reads a column byte without
            // shifting at run time.
            for (int i = 0; i < 256; i++) {
                int b = sbox[i] & 0xff;

                int tb1 = b << 1;
                if ((b & 0x80) != 0) { tb1 ^= 0x11b; }
                int tb2 = tb1 ^ b;
                int tb = (tb2 << 24) ^ (b << 16) ^ (b << 8) ^ tb1;
                te0[i] = tb;
                te1[i] = (tb << 8) | (tb >>> (32-8)); // rotate left 8 bits
                te2[i] = (tb << 16) | (tb >>> (32-16)); // rotate left 16 bits
                te3[i] = (tb << 24) | (tb >>> (32-24)); // rotate left 24 bits
            }

            // Successive doublings of 1 in the field: 1, 2, 4, up to 0x80, then 0x1B and 0x36; key
            // expansion reads only indices 0 to 9.
            int tValue = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = tValue;
                int tb1 = tValue << 1;
                if ((tValue & 0x80) != 0) {
                    tb1 ^= 0x11b;
                }
                tValue = tb1;
            }
        } catch (Exception e) {}

        byte[] keyBytes = new byte[16];
        try {
            keyBytes[0] = (byte) 0x00;
            keyBytes[1] = (byte) 0x00;
            keyBytes[2] = (byte) 0x00;
            keyBytes[3] = (byte) 0x00;
            keyBytes[4] = (byte) 0x00;
            keyBytes[5] = (byte) 0x00;
            keyBytes[6] = (byte) 0x00;
            keyBytes[7] = (byte) 0x00;
        } finally {
            keyBytes[8] = (byte) 0x00;
            keyBytes[9] = (byte) 0x00;
            keyBytes[10] = (byte) 0x00;
            keyBytes[11] = (byte) 0x00;
            keyBytes[12] = (byte) 0x00;
            keyBytes[13] = (byte) 0x00;
            keyBytes[14] = (byte) 0x00;
            keyBytes[15] = (byte) 0x00;
        }

        // Key expansion only; the round keys feed the block function in decrypt.
        int BC = 4;
        // Four words per block, ten rounds and a four-word key give 44 round-key words: four for
        // the first key addition and four per round.
        int ROUNDS = 10;
        int KC = 4;

        int[] W = new int[BC * (ROUNDS + 1)];
        try {
            int i = 0;
            // Packs the 16 key bytes little-endian into W[0] to W[3]; the loop stops once all 16
            // bytes are used.
            for (int j = 0; (i < keyBytes.length) && (j < W.length); j++) {
                W[j] = (keyBytes[i] & 0xff)
                        | ((keyBytes[i + 1] & 0xff) << 8)
                        | ((keyBytes[i + 2] & 0xff) << 16)
                        | (keyBytes[i + 3] << 24);
                i += 4;
            }

            int t = KC;

            while (t < BC * (ROUNDS + 1)) {
                int tempWord = W[t - 1];

                if ((t % KC) == 0) {
                    // Every fourth word is rotated, substituted and mixed with a round constant;
                    // with little-endian packing a right rotation by 8 moves each byte down one
                    // position.
                    tempWord = substituteWord(sbox, rotateRight(tempWord, 8)) ^ rcon[(t / KC) - 1];
                } else {
                    if ((KC > 6) && (t % KC) == 4) {
                        tempWord = substituteWord(sbox, tempWord);
                    }
                }
                // Every new word is the word four places back xor the adjusted previous word,
                // filling W[4] to W[43].
                W[t] = W[t - KC] ^ tempWord;
                t++;
            }
        } catch (Exception e) {}

        // Fixed initial vector; decrypt mixes each word with the caller hash to form the first
        // state.
        int[] iv = new int[4];
        iv[0] = 1849414453;
        iv[1] = 1347301725;
        iv[2] = 461799099;
        iv[3] = -1755947521;

        // Slot 7 stays null here and findCallerIndex fills it next.
        tables = new Object[]{sbox, te0, te1, te2, te3, W, iv, null};
        findCallerIndex();
    }

    // Records the stack depth of the frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        tables[7] = 3; // the fallback depth, kept when no frame matches
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Scans outward from index 1, and the first frame that matches wins, so the shallowest
            // matching frame is the one recorded.
            for (int i = 1, len = stackTrace.length; i < len; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // If reading a frame's names throws, the depth becomes 4, but the finally
                    // block still tests whatever was appended.
                    tables[7] = 4;
                } finally {
                    // Hashes the class name joined directly to the method name, with no separator.
                    if (sb.toString().hashCode() == -1789587329) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    static final String decrypt(String string) {
        // Builds every table on the first call.
        if (tables == null) {
            initTables();
        }

        // The keystream is seeded from the class and method name of the frame found at the recorded depth.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Hash of the class name plus method name of the frame at the recorded depth.
        int ctr = (stackTrace[(int) tables[7]].getClassName() + stackTrace[(int) tables[7]].getMethodName()).hashCode();
        int[] iv = (int[]) tables[6];
        int state0 = ctr ^ iv[0];
        int state1 = ctr ^ iv[1];
        int state2 = ctr ^ iv[2];
        int state3 = ctr ^ iv[3];

        int[] W = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];

        // Works on a char copy; the new String is built from it at the end.
        char[] chars = string.toCharArray();
        int INPUT_SIZE = 8;
        int WOFF;
        try {
            for (int i = 0, len = chars.length; i < len; i++) {
                if (i % INPUT_SIZE == 0) {
                    // Every eight characters the state is run through the block function to give the next keystream block.

                    int t0 = state0 ^ W[0];
                    // Together with the line above, this mixes in the first round key W[0] to W[3]
                    // before the table rounds.
                    int t1 = state1 ^ W[1];
                    int t2 = state2 ^ W[2];
                    int t3 = state3 ^ W[3];
                    int r0, r1, r2, r3;

                    // Runs with WOFF at 4, 12, 20 and 28, two rounds per pass, so eight rounds use
                    // W[4] to W[35] and WOFF leaves the loop at 36.
                    for (WOFF = 4; WOFF < 36; WOFF += 8) {
                        r0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[(t3 >>> 24)] ^ W[WOFF];
                        r1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[(t0 >>> 24)] ^ W[WOFF + 1];
                        r2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[(t1 >>> 24)] ^ W[WOFF + 2];
                        r3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[(t2 >>> 24)] ^ W[WOFF + 3];

                        t0 = te0[r0 & 0xff] ^ te1[(r1 >> 8) & 0xff] ^ te2[(r2 >> 16) & 0xff] ^ te3[(r3 >>> 24)] ^ W[WOFF + 4];
                        t1 = te0[r1 & 0xff] ^ te1[(r2 >> 8) & 0xff] ^ te2[(r3 >> 16) & 0xff] ^ te3[(r0 >>> 24)] ^ W[WOFF + 5];
                        t2 = te0[r2 & 0xff] ^ te1[(r3 >> 8) & 0xff] ^ te2[(r0 >> 16) & 0xff] ^ te3[(r1 >>> 24)] ^ W[WOFF + 6];
                        t3 = te0[r3 & 0xff] ^ te1[(r0 >> 8) & 0xff] ^ te2[(r1 >> 16) & 0xff] ^ te3[(r2 >>> 24)] ^ W[WOFF + 7];
                    }

                    // Ninth round, using W[36] to W[39]; WOFF then moves to 40.
                    r0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[(t3 >>> 24)] ^ W[WOFF];
                    r1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[(t0 >>> 24)] ^ W[WOFF + 1];
                    r2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[(t1 >>> 24)] ^ W[WOFF + 2];
                    r3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[(t2 >>> 24)] ^ W[WOFF + 3];
                    WOFF += 4;

                    // Last round uses only the S-box, with no column mixing, and W[40] to W[43];
                    // its output replaces the state, so the next block encrypts this one.
                    state0 = ((sBox[r0 & 0xff] & 0xff)
                            ^ ((sBox[(r1 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sBox[(r2 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sBox[(r3 >>> 24)] << 24)
                            ^ W[WOFF]);
                    state1 = ((sBox[r1 & 0xff] & 0xff)
                            ^ ((sBox[(r2 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sBox[(r3 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sBox[(r0 >>> 24)] << 24)
                            ^ W[WOFF + 1]);
                    state2 = ((sBox[r2 & 0xff] & 0xff)
                            ^ ((sBox[(r3 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sBox[(r0 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sBox[(r1 >>> 24)] << 24)
                            ^ W[WOFF + 2]);
                    state3 = ((sBox[r3 & 0xff] & 0xff)
                            ^ ((sBox[(r0 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sBox[(r1 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sBox[(r2 >>> 24)] << 24)
                            ^ W[WOFF + 3]);

                }
                try {
                    // Each state word gives two characters, the high 16 bits and then the low 16
                    // bits, since the compound XOR narrows to char; i = 9 gives i % 8 = 1, so it
                    // uses the low half of state0 from the block made at i = 8.
                    switch (i % INPUT_SIZE) {
                        case 0:
                            chars[i] ^= state0 >> 16; break;
                        case 1:
                            chars[i] ^= state0; break;
                        case 2:
                            chars[i] ^= state1 >> 16; break;
                        case 3:
                            chars[i] ^= state1; break;
                        case 4:
                            chars[i] ^= state2 >> 16; break;
                        case 5:
                            chars[i] ^= state2; break;
                        case 6:
                            chars[i] ^= state3 >> 16; break;
                        case 7:
                            chars[i] ^= state3; break;
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return new String(chars);
    }
}
