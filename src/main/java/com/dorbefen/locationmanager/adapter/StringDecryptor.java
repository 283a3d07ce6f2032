/*
 * Turns an encoded string into readable text by XOR-ing each character with 16-bit pieces of a
 * keystream made by repeated AES-128 block encryption. The first decrypt call runs initTables,
 * which fills the shared static array: slot 0 holds the S-box, slots 1 to 4 the round tables, slot
 * 5 the 44 expanded key words, slot 6 four seed words, and slot 7 a stack depth chosen by
 * locateCallerFrame. Later calls find the array built and only read it. The starting block mixes
 * the seed words with the hash of the class and method name found at the stored depth, so the same
 * input decodes differently when called from a different frame.
 */
package com.dorbefen.locationmanager.adapter;

/**
 * Decodes strings at runtime by XOR-ing them with an AES-128 keystream.
 * The keystream is seeded from the class and method name of a stack frame
 * located once when the tables are built.
 */
public class StringDecryptor {
    /**
     * Null until decrypt first runs; decrypt casts each slot back to its array type by position,
     * so the slot order here and in initTables must match.
     */
    private static Object[] tables;

    /***
     * Rotates a word right by the given number of bits
     */
    private static final int rotate(int val, int shift)
    {
         // A negative shift count uses only its low five bits, so -shift means 32 - shift; for
         // example rotate(0x11223344, 8) gives 0x44112233.
         final int rval = (val >>> shift) | (val << -shift);
         return rval;
    }
    /**
     * AES SubWord
     */
    private static final int subWord(byte[] sbox, int value)
    {
        int fallback = sbox[14] << 16;
        try {
            // Replaces each of the four bytes through the S-box; the top byte needs no mask
            // because shifting it left by 24 drops its sign-extension bits.
            return sbox[value & 0xFF] & 0xFF
                    | (sbox[(value >> 8) & 0xFF] & 0xFF) << 8
                    | (sbox[(value >> 16) & 0xFF] & 0xFF) << 16
                    | sbox[(value >> 24) & 0xFF] << 24;
        } catch (Exception e) {
            try {
                return sbox[value & 0x7F] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    /**
     * Builds the S-box, lookup tables, round constants and expanded key.
     */
    private static final void initTables() {
        int[] powTbl = new int[256];
        byte[] sBox = new byte[256];
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];
        int[] rcon = new int[30];

        // Powers of 3 in GF(2^8)
        int t = 1;
        for (int i = 0; i < 256; i++) {
            powTbl[i] = t;
            // Multiplies t by 3 in GF(2^8): t ^ (t << 1) is t times 3, and when bit 7 was set the
            // 0x11B term clears bit 8; starting from 1 the table runs 1, 3, 5, 15.
            t = t ^ (t << 1) ^ ((t >>> 7) * 0x11B);
        }

        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant.
        sBox[0] = 0x63;
        try {
            for (int i = 0; i < 255; i++) {
                // Because 3 has order 255, powTbl[255 - i] is the inverse of powTbl[i]; doubling p
                // into p | p << 8 lets the right shifts below act as byte rotations for the affine
                // step.
                int p = powTbl[255 - i];
                p |= p << 8;
                p ^= (p >> 4) ^ (p >> 5) ^ (p >> 6) ^ (p >> 7);
                p ^= 0x63;
                sBox[powTbl[i]] = (byte) p;
            }

            // Encryption table
            for (int i = 0; i < 256; i++) {
                int q = sBox[i] & 0xFF;
                int s2 = (q << 1) ^ ((q >>> 7) * 0x11B);
                int t3 = (s2 ^ q);

                // Packs the MixColumns column 2s, s, s, 3s with 2s in the low byte; decrypt takes
                // state bytes starting from the low end, so this order must match.
                int tValue = ((t3 << 24)) | ((q << 16)) | ((q << 8)) | (s2);

                int mask = -1;
                tValue &= mask;

                Te0[i] = tValue;

                // Rotated copies of the first table
                Te1[i] = (tValue << 8) | (tValue >>> -8);
                // Each copy is Te0 rotated left by 8, 16 or 24 bits, since a shift by -n equals 32
                // - n; decrypt can then take one byte from each state word without separate
                // rotations.
                Te2[i] = (tValue << 16) | (tValue >>> -16);
                Te3[i] = (tValue << 24) | (tValue >>> -24);
            }

            // RCon table
            int rc = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = rc;
                // Doubles rc in GF(2^8), giving 1, 2, 4, up to 0x80, then 0x1B; the key schedule
                // reads only the first ten entries.
                rc = (rc << 1) ^ ((rc >>> 7) * 0x11B);
            }
        } catch (Exception ignored) {
        }

        byte[] k = new byte[16];
        try {
            k[0] = (byte) 0x00;
            k[1] = (byte) 0x00;
            k[2] = (byte) 0x00;
            k[3] = (byte) 0x00;
            k[4] = (byte) 0x00;
            k[5] = (byte) 0x00;
            k[6] = (byte) 0x00;
            k[7] = (byte) 0x00;
        } finally {
            k[8] = (byte) 0x00;
            k[9] = (byte) 0x00;
            k[10] = (byte) 0x00;
            k[11] = (byte) 0x00;
            k[12] = (byte) 0x00;
            k[13] = (byte) 0x00;
            k[14] = (byte) 0x00;
            k[15] = (byte) 0x00;
        }
        int keyBits = 128;
        // A 128-bit key is four 32-bit words, which gives 10 rounds and (10 + 1) * 4 = 44
        // round-key words.
        int KC = keyBits >> 5;
        int t2;
        int rounds = KC + 6;
        int BC = 4;
        int[] roundKeys = new int[(rounds + 1) * BC];

        int i = 0, j = 0;
        try {
            while (i < KC) {
                // Packs four key bytes into each word, least significant byte first.
                roundKeys[(i >> 2) * BC + i & 0x3] = k[j++] & 0xFF
                        | ((k[j++] & 0xFF) << 8)
                        | ((k[j++] & 0xFF) << 16)
                        | (k[j++] << 24);
                i++;
            }

            t2 = KC;
            while (t2 < (BC * (rounds + 1))) {
                // With BC of 4, the index (n >> 2) * BC + (n & 3) equals n, so this reads the
                // previous word.
                int temp = roundKeys[(t2 - 1 >> 2) * BC + (t2 - 1 & 0x3)];
                // The first word of each round key is rotated, substituted and mixed with a round
                // constant; for t2 = 4 this uses rcon[0] = 1, and the branch for keys over six
                // words is not taken when KC is 4.
                if (t2 % KC == 0) {
                    temp = subWord(sBox, rotate(temp, 8)) ^ rcon[t2 / KC - 1];
                } else if ((KC > 6) && (t2 % KC == 4)) {
                    temp = subWord(sBox, temp);
                }
                roundKeys[(t2 >> 2) * BC + (t2 & 0x3)] = (roundKeys[(t2 - KC >> 2) * BC + (t2 - KC & 0x3)] ^ temp);
                ++t2;
            }
        } catch (Exception ignored) {
        }
        tables = new Object[]{sBox, Te0, Te1, Te2, Te3, roundKeys,
                new int[]{-1668298997, -1955313048, 2045156294, -1126736540},
                null};
        // Runs last because it writes into slot 7 of the array just created.
        locateCallerFrame();
    }

    /**
     * Find the index within StackTraceElement[] of the frame whose class and
     * method name hash to a fixed value, and store it in tables.
     */
    private static final void locateCallerFrame() {
        // Set before the scan so the slot holds a depth even if getStackTrace or the loop throws.
        tables[7] = 3; // the fallback depth, kept when no frame matches
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            int floor = elements.length;
            // Starts at 1 and returns on the first match, so the lowest matching depth wins; a
            // frame whose names cannot be read sets the depth to 4, but the scan goes on.
            for (int i = 1; i < floor; i++) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame.append(elements[i].getClassName()).append(elements[i].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                } finally {
                    // Runs in finally, so the hash check still happens for a frame whose append
                    // failed part way.
                    if (frame.toString().hashCode() == 324256944) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    /**
     * Decodes a string; the keystream depends on the class and method name
     * of the frame found by locateCallerFrame.
     */
    final static String decrypt(String encoded) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The stored depth is used as a fixed position in the trace taken on every call here, so
        // moving a call into another method or wrapper changes fp and the keystream; a depth past
        // the end of the trace throws ArrayIndexOutOfBoundsException.
        String fp = elements[(Integer)tables[7]].getClassName() + elements[(Integer)tables[7]].getMethodName();

        int[] key = (int[]) tables[6];
        int t = fp.hashCode() ^ key[0];
        int t2 = fp.hashCode() ^ key[1];
        int t3 = fp.hashCode() ^ key[2];
        int t4 = fp.hashCode() ^ key[3];
        int[] w = (int[]) tables[5];
        int[] Te0 = (int[]) tables[1];
        int[] Te1 = (int[]) tables[2];
        int[] Te2 = (int[]) tables[3];
        int[] Te3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];

        // toCharArray returns a new array, so XOR-ing in place leaves encoded unchanged; an empty
        // input skips the loop and returns an empty string.
        char[] data = encoded.toCharArray();

        for (int i = 0, chunkSize=8, bufferLen=data.length; i<bufferLen; ++i) {
            // Every eight characters the state is encrypted again, and the output serves as both
            // keystream and next input, so eight characters use one 128-bit block.
            if (i % chunkSize == 0) {
                int a0 = t;
                int a1 = t2;
                int a2 = t3;
                int a3 = t4;

                t = a0 ^ w[0];
                t2 = a1 ^ w[1];
                t3 = a2 ^ w[2];
                t4 = a3 ^ w[3];

                // Apply round transforms
                int tt, tt2, tt3, tt4;
                int offset = 4;
                // Each pass does two full rounds, so the four passes cover rounds 1 to 8 and leave
                // offset at 36.
                for (int r = 1; r < 5; r++) {
                    tt = Te0[t & 0xFF] ^ Te1[(t2 >> 8) & 0xFF] ^ Te2[(t3 >> 16) & 0xFF] ^ Te3[t4 >>> 24] ^ w[offset++];
                    tt2 = Te0[t2 & 0xFF] ^ Te1[(t3 >> 8) & 0xFF] ^ Te2[(t4 >> 16) & 0xFF] ^ Te3[t >>> 24] ^ w[offset++];
                    tt3 = Te0[t3 & 0xFF] ^ Te1[(t4 >> 8) & 0xFF] ^ Te2[(t >> 16) & 0xFF] ^ Te3[t2 >>> 24] ^ w[offset++];
                    tt4 = Te0[t4 & 0xFF] ^ Te1[(t >> 8) & 0xFF] ^ Te2[(t2 >> 16) & 0xFF] ^ Te3[t3 >>> 24] ^ w[offset++];
                    t = Te0[tt & 0xFF] ^ Te1[(tt2 >> 8) & 0xFF] ^ Te2[(tt3 >> 16) & 0xFF] ^ Te3[tt4 >>> 24] ^ w[offset++];
                    t2 = Te0[tt2 & 0xFF] ^ Te1[(tt3 >> 8) & 0xFF] ^ Te2[(tt4 >> 16) & 0xFF] ^ Te3[tt >>> 24] ^ w[offset++];
                    t3 = Te0[tt3 & 0xFF] ^ Te1[(tt4 >> 8) & 0xFF] ^ Te2[(tt >> 16) & 0xFF] ^ Te3[tt2 >>> 24] ^ w[offset++];
                    t4 = Te0[tt4 & 0xFF] ^ Te1[(tt >> 8) & 0xFF] ^ Te2[(tt2 >> 16) & 0xFF] ^ Te3[tt3 >>> 24] ^ w[offset++];
                }
                // Round 9 uses words 36 to 39; the last index has no increment, so the
                // pre-increments below read 40 to 43, the end of the 44-word schedule.
                tt = Te0[t & 0xFF] ^ Te1[(t2 >> 8) & 0xFF] ^ Te2[(t3 >> 16) & 0xFF] ^ Te3[t4 >>> 24] ^ w[offset++];
                tt2 = Te0[t2 & 0xFF] ^ Te1[(t3 >> 8) & 0xFF] ^ Te2[(t4 >> 16) & 0xFF] ^ Te3[t >>> 24] ^ w[offset++];
                tt3 = Te0[t3 & 0xFF] ^ Te1[(t4 >> 8) & 0xFF] ^ Te2[(t >> 16) & 0xFF] ^ Te3[t2 >>> 24] ^ w[offset++];
                tt4 = Te0[t4 & 0xFF] ^ Te1[(t >> 8) & 0xFF] ^ Te2[(t2 >> 16) & 0xFF] ^ Te3[t3 >>> 24] ^ w[offset];

                // The final round has no MixColumns, so it uses plain S-box bytes instead of the
                // round tables.
                t = ((sBox[tt & 0xFF] & 0xFF) ^ (sBox[(tt2 >> 8) & 0xFF] & 0xFF) << 8 ^ (sBox[(tt3 >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[tt4 >>> 24] << 24 ^ w[++offset]);
                t2 = ((sBox[tt2 & 0xFF] & 0xFF) ^ (sBox[(tt3 >> 8) & 0xFF] & 0xFF) << 8 ^ (sBox[(tt4 >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[tt >>> 24] << 24 ^ w[++offset]);
                t3 = ((sBox[tt3 & 0xFF] & 0xFF) ^ (sBox[(tt4 >> 8) & 0xFF] & 0xFF) << 8 ^ (sBox[(tt >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[tt2 >>> 24] << 24 ^ w[++offset]);
                t4 = ((sBox[tt4 & 0xFF] & 0xFF) ^ (sBox[(tt >> 8) & 0xFF] & 0xFF) << 8 ^ (sBox[(tt2 >> 16) & 0xFF] & 0xFF) << 16 ^ sBox[tt3 >>> 24] << 24 ^ w[++offset]);

            }
            // Each state word supplies two characters, high half first; ^= keeps only the low 16
            // bits, so for i = 5 the character is XOR-ed with the low half of t3, and applying the
            // same keystream again restores the input.
            switch (i % chunkSize) {
                case 0: data[i] ^= (t >> 16); break;
                case 1: data[i] ^= (t); break;
                case 2: data[i] ^= (t2 >> 16); break;
                case 3: data[i] ^= (t2); break;
                case 4: data[i] ^= (t3 >> 16); break;
                case 5: data[i] ^= (t3); break;
                case 6: data[i] ^= (t4 >> 16); break;
                case 7: data[i] ^= (t4); break;
            }
        }
        return new String(data);
    }
}
