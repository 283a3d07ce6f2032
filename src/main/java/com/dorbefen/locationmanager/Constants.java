/*
 * Turns stored strings into readable text by XORing each char with a keystream from an AES-128
 * block cipher run in output-feedback fashion. The machinery exists twice, and each copy has its
 * own table array (cryptoTables, cryptoTablesAlt) that is built on its first decrypt call. The
 * cipher's starting block mixes fixed constants with the hash of a caller's class and method name.
 * That caller sits at a stack depth chosen once during table setup, so the output depends on where
 * the call is made. Text applies the Alt pass and then the primary pass to each constant during
 * its class initialization.
 */
package com.dorbefen.locationmanager;

public class Constants {

    /**
     * Filled once by initTables. Slot 0 holds the byte S-box, slots 1 to 4 the four rotated round
     * tables, slot 5 the 44-word expanded key, slot 6 four starting constants and slot 7 a boxed
     * Integer stack index. Null means the tables are not built yet.
     */
    private static Object[] cryptoTables;

    /**
     * Rotates right by n bits. Byte 0 is stored in the low bits, so rotating right by 8 moves each
     * byte down one position, which is the key schedule's word rotation.
     */
    private static final int rotateWord(int x, int n) {
        return x >>> n | (x << (32 - n));
    }

    /**
     * Replaces each of the four bytes of n with its S-box entry, keeping byte positions. The masks
     * keep every index in 0..255.
     */
    private static final int substituteWord(byte[] s, int n) {
        int fallback = s[14] << 16;
        try {
            return s[n & 0xFF] & 0xFF | (s[(n >> 8) & 0xFF] & 0xFF) << 8 | (s[(n >> 16) & 0xFF] & 0xFF) << 16 | s[(n >> 24) & 0xFF] << 24;
        } catch (Exception ex) {
            try {
                return s[n & 0x7F] >> 8;
            } catch (Exception ex2) {
                return fallback;
            }
        }
    }

    // Builds the S-box, round tables and expanded key used by decryptString.
    private static final void initTables() {
        int i = 0;
        int[] t = new int[256];
        byte[] s = new byte[256];
        int[] wT = new int[256];
        int[] wT1 = new int[256];
        int[] wT2 = new int[256];
        int[] wT3 = new int[256];
        int[] rcon = new int[30];
        int c;
        long msk = 0x7fffffffffffffffL;

        // Fills t with successive powers of 3 in GF(2^8), where c ^= 2c with reduction by 0x11b.
        // For example, 1 gives 3, and 3 gives 3^6 = 5. Since 3 has order 255, t[255-i] is the
        // inverse of t[i].
        c = 1;
        for (i = 0; i < 256; i++) {
            t[i] = c;
            c ^= c << 1 ^ ((c >>> 7) * 0x11b);
        }

        // Zero has no inverse, so its S-box entry is set directly. Every other entry applies the
        // affine map to the inverse, using c | c<<8 so the shifts act as 8-bit rotations, and the
        // byte cast keeps the low 8 bits.
        s[0] = 0x63;
        for (i = 0; i < 255; i++) {
            c = t[255 - i] | t[255 - i] << 8;
            s[t[i]] = (byte) (c ^ (c >> 4 ^ c >> 5 ^ c >> 6 ^ c >> 7) ^ 0x63);
        }
        // Each wT entry packs 3·S, S, S, 2·S for one substituted byte, which is one MixColumns
        // column, so a round needs only four lookups per word. wT1 to wT3 are the same word
        // rotated left by 8, 16 and 24 bits, since >>> -8 equals >>> 24.
        for (i = 0; i < 256; i++) {
            c = s[i] & 0xff;
            int dbl = c << 1 ^ ((c >>> 7) * 0x11b);
            wT[i] = (c ^ dbl) << 24 ^ c << 16 ^ c << 8 ^ dbl;
            wT1[i] = wT[i] << 8 | wT[i] >>> -8;
            wT2[i] = wT[i] << 16 | wT[i] >>> -16;
            wT3[i] = wT[i] << 24 | wT[i] >>> -24;
        }

        // Builds the round constants by repeated doubling in GF(2^8): 1, 2, 4 up to 0x80, then
        // 0x80 doubles to 0x100 ^ 0x11b = 0x1b. Only rcon[0..9] are read for a 16-byte key.
        c = 1;
        for (i = 0; i < 30; i++) {
            rcon[i] = c;
            c = c << 1 ^ ((c >>> 7) * 0x11b);
        }

        // Key bytes
        byte[] kB = new byte[16];

        try {
            kB[0] = 0x00;
            kB[1] = 0x00;
            kB[2] = 0x00;
            kB[3] = 0x00;
            kB[4] = 0x00;
            kB[5] = 0x00;
            kB[6] = 0x00;
            kB[7] = 0x00;
        } finally {
            kB[8] = 0x00;
            kB[9] = 0x00;
            kB[10] = 0x00;
            kB[11] = 0x00;
            kB[12] = 0x00;
            kB[13] = 0x00;
            kB[14] = 0x00;
            kB[15] = 0x00;
        }

        // Four key words give 10 rounds and 11 round keys, so w holds 44 words. The index
        // expressions below reduce to plain i and i-1, and each starting word is packed
        // little-endian from kB.
        int kW;
        int nkW = 4;
        int nrk = nkW + 6;
        int w[] = new int[(nrk + 1) * 4];

        for (i = 0; i < nkW; i++)
            w[i] = (kB[i << 2] & 0xff) | (kB[(i << 2) + 1] & 0xff) << 8 | (kB[(i << 2) + 2] & 0xff) << 16 | kB[(i << 2) + 3] << 24;

        // Performs key expansion: w[i] = w[i-4] ^ w[i-1], where every fourth word is first
        // rotated, substituted and XORed with rcon[i/4 - 1].
        for (i = nkW; i < ((nrk + 1) << 2); i++) {
            kW = w[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % nkW == 0) {
                kW = substituteWord(s, rotateWord(kW, 8)) ^ rcon[(i / nkW) - 1];
            } else if (nkW > 6 && (i % nkW) == 4)
                kW = substituteWord(s, kW);
            w[(i >> 2) * 4 + (i & 3)] = w[((i - nkW) >> 2) * 4 + ((i - nkW) & 3)] ^ kW;
        }

        // decryptString XORs these constants with the caller hash to form the first cipher input
        // block.
        int[] cT = {-1215823733, 1285223029, -1277275386, 306336142};
        // The last slot holds the stack index of the caller, set by detectCallerIndex.
        cryptoTables = new Object[]{s, wT, wT1, wT2, wT3, w, cT, null};

        // Must run after cryptoTables is assigned, since it writes slot 7 of that array.
        detectCallerIndex();
    }

    /**
     * Walks the current stack for the first frame whose class name plus method name has a fixed
     * String hash. It records that frame's index, which decryptString then uses to pick the frame
     * it hashes.
     */
    private static final void detectCallerIndex() {
        cryptoTables[7] = 3; // the fallback depth, kept when no frame matches
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int nCount = stackTrace.length;
            // Index 0 is skipped. If building a frame's name throws, the slot becomes 4 and the
            // scan continues, and a later match still overwrites it. Any failure of the whole scan
            // resets the slot to 3.
            for(int iIdx=1; iIdx < nCount; iIdx++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[iIdx].getClassName()).append(stackTrace[iIdx].getMethodName());
                } catch (Exception ex) {
                    cryptoTables[7] = 4;
                }
                if(builder.toString().hashCode() == -514546478) {
                    cryptoTables[7] = iIdx;
                    break;
                }
            }
        } catch (Exception ex) {
            cryptoTables[7] = 3;
        }
    }

    // XORs the input with a keystream derived from the caller's class and method name.
    static final String decryptString(String input) {

        // The tables are built on the first call only, so the stack index in slot 7 is fixed by
        // the stack seen during that first call.
        if(cryptoTables == null){
            initTables();
        }

        // The frame at the stored index supplies the class and method names whose hash keys this
        // call. Calling from a different method or class therefore changes the keystream and the
        // result.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int dCu = (stackTrace[(int)cryptoTables[7]].getClassName() + stackTrace[(int)cryptoTables[7]].getMethodName()).hashCode();
        int dX1 = 0, dX2 = 0, dX3 = 0, dX4 = 0, i1, i2, i3, i4, r1, r2, r3, r4, i = 0, j;


        int[] k = (int[]) (cryptoTables[5]), cR = (int[]) cryptoTables[6], t = (int[]) cryptoTables[1], t1 = (int[]) cryptoTables[2], t2 = (int[]) cryptoTables[3],
                t3 = (int[]) cryptoTables[4];
        byte[] s = (byte[]) cryptoTables[0];
        char[] outCharArray = input.toCharArray();

        // Forms the first cipher input by XORing the caller hash into each of the four constants.
        // After this, dX4 to dX1 hold the current keystream block.
        dX4 = dCu ^ cR[0];
        dX3 = dCu ^ cR[1];
        dX2 = dCu ^ cR[2];
        dX1 = dCu ^ cR[3];

        // Each 128-bit block yields eight 16-bit values, so a new block is made whenever i is a
        // multiple of 8, by encrypting the previous block. XOR cancels, so the same caller
        // applying this twice gets the input back.
        for (i = 0, j = 0; i < outCharArray.length; i++) {
            if (i % 8 == 0) {
                i1 = 0; i2 = 0; i3 = 0; i4 = 0;
                i1 = dX4 ^ k[0];
                i2 = dX3 ^ k[1];
                i3 = dX2 ^ k[2];
                i4 = dX1 ^ k[3];

                // j starts at 4 and steps by 8 per pass, once in the header and once inside. Four
                // passes therefore run rounds 1 to 8 with round keys k[4..35], and on exit j is
                // 36.
                for (j = 4; j < 36; j += 4) {
                    r1 = t[i1 & 0xFF] ^ t1[i2 >> 8 & 0xFF] ^ t2[i3 >> 16 & 0xFF] ^ t3[i4 >>> 24] ^ k[j];
                    r2 = t[i2 & 0xFF] ^ t1[i3 >> 8 & 0xFF] ^ t2[i4 >> 16 & 0xFF] ^ t3[i1 >>> 24] ^ k[j + 1];
                    r3 = t[i3 & 0xFF] ^ t1[i4 >> 8 & 0xFF] ^ t2[i1 >> 16 & 0xFF] ^ t3[i2 >>> 24] ^ k[j + 2];
                    r4 = t[i4 & 0xFF] ^ t1[i1 >> 8 & 0xFF] ^ t2[i2 >> 16 & 0xFF] ^ t3[i3 >>> 24] ^ k[j + 3];
                    j += 4;
                    i1 = t[r1 & 0xFF] ^ t1[r2 >> 8 & 0xFF] ^ t2[r3 >> 16 & 0xFF] ^ t3[r4 >>> 24] ^ k[j];
                    i2 = t[r2 & 0xFF] ^ t1[r3 >> 8 & 0xFF] ^ t2[r4 >> 16 & 0xFF] ^ t3[r1 >>> 24] ^ k[j + 1];
                    i3 = t[r3 & 0xFF] ^ t1[r4 >> 8 & 0xFF] ^ t2[r1 >> 16 & 0xFF] ^ t3[r2 >>> 24] ^ k[j + 2];
                    i4 = t[r4 & 0xFF] ^ t1[r1 >> 8 & 0xFF] ^ t2[r2 >> 16 & 0xFF] ^ t3[r3 >>> 24] ^ k[j + 3];
                }

                // Runs round 9 with k[36..39], after which j becomes 40 for the last round.
                r1 = t[i1 & 0xFF] ^ t1[i2 >> 8 & 0xFF] ^ t2[i3 >> 16 & 0xFF] ^ t3[i4 >>> 24] ^ k[j];
                r2 = t[i2 & 0xFF] ^ t1[i3 >> 8 & 0xFF] ^ t2[i4 >> 16 & 0xFF] ^ t3[i1 >>> 24] ^ k[j + 1];
                r3 = t[i3 & 0xFF] ^ t1[i4 >> 8 & 0xFF] ^ t2[i1 >> 16 & 0xFF] ^ t3[i2 >>> 24] ^ k[j + 2];
                r4 = t[i4 & 0xFF] ^ t1[i1 >> 8 & 0xFF] ^ t2[i2 >> 16 & 0xFF] ^ t3[i3 >>> 24] ^ k[j + 3];
                j += 4;
                // The final round uses the plain S-box without MixColumns, with round key
                // k[40..43].
                dX4 = (s[r1 & 0xFF] & 0xFF) ^ ((s[r2 >> 8 & 0xFF] & 0xFF) << 8) ^ ((s[r3 >> 16 & 0xFF] & 0xFF) << 16) ^ (s[r4 >>> 24] << 24) ^ k[j + 0];

                dX3 = (s[r2 & 0xFF] & 0xFF) ^ ((s[r3 >> 8 & 0xFF] & 0xFF) << 8) ^ ((s[r4 >> 16 & 0xFF] & 0xFF) << 16) ^ (s[r1 >>> 24] << 24) ^ k[j + 1];
                dX2 = (s[r3 & 0xFF] & 0xFF) ^ ((s[r4 >> 8 & 0xFF] & 0xFF) << 8) ^ ((s[r1 >> 16 & 0xFF] & 0xFF) << 16) ^ (s[r2 >>> 24] << 24) ^ k[j + 2];
                dX1 = (s[r4 & 0xFF] & 0xFF) ^ ((s[r1 >> 8 & 0xFF] & 0xFF) << 8) ^ ((s[r2 >> 16 & 0xFF] & 0xFF) << 16) ^ (s[r3 >>> 24] << 24) ^ k[j + 3];
            }
            // Chars take the high half and then the low half of dX4, dX3, dX2 and dX1 in turn, and
            // the compound XOR keeps only the low 16 bits. For example, i = 9 falls in the second
            // block under case 1, so it is XORed with the low half of that block's dX4.
            switch (i % 8) {
                case 0:
                    outCharArray[i] ^= dX4 >> 16;
                    break;
                case 1:
                    outCharArray[i] ^= dX4;
                    break;
                case 2:
                    outCharArray[i] ^= dX3 >> 16;
                    break;
                case 3:
                    outCharArray[i] ^= dX3;
                    break;
                case 4:
                    outCharArray[i] ^= dX2 >> 16;
                    break;
                case 5:
                    outCharArray[i] ^= dX2;
                    break;
                case 6:
                    outCharArray[i] ^= dX1 >> 16;
                    break;
                case 7:
                    outCharArray[i] ^= dX1;
                    break;
            }
        }
        return new String(outCharArray);
    }

    /**
     * Holds independent state for the Alt pass, laid out like cryptoTables. The Alt methods repeat
     * the primary ones step for step and differ only in the starting constants and the frame hash
     * searched for. The two passes therefore share tables and key but use separate caller indices
     * and starting blocks.
     */
    private static Object[] cryptoTablesAlt;

    /**
     * Same rotation as rotateWord.
     */
    private static final int rotateWordAlt(int x, int n) {
        return x >>> n | (x << (32 - n));
    }

    /**
     * Same byte-wise S-box substitution as substituteWord.
     */
    private static final int substituteWordAlt(byte[] s, int n) {
        int fallback = s[14] << 16;
        try {
            return s[n & 0xFF] & 0xFF | (s[(n >> 8) & 0xFF] & 0xFF) << 8 | (s[(n >> 16) & 0xFF] & 0xFF) << 16 | s[(n >> 24) & 0xFF] << 24;
        } catch (Exception ex) {
            try {
                return s[n & 0x7F] >> 8;
            } catch (Exception ex2) {
                return fallback;
            }
        }
    }

    // Builds the S-box, round tables and expanded key used by decryptStringAlt.
    private static final void initTablesAlt() {
        int i = 0;
        int[] t = new int[256];
        byte[] s = new byte[256];
        int[] wT = new int[256];
        int[] wT1 = new int[256];
        int[] wT2 = new int[256];
        int[] wT3 = new int[256];
        int[] rcon = new int[30];
        int c;
        long msk = 0x7fffffffffffffffL;

        c = 1;
        for (i = 0; i < 256; i++) {
            t[i] = c;
            c ^= c << 1 ^ ((c >>> 7) * 0x11b);
        }

        s[0] = 0x63;
        for (i = 0; i < 255; i++) {
            c = t[255 - i] | t[255 - i] << 8;
            s[t[i]] = (byte) (c ^ (c >> 4 ^ c >> 5 ^ c >> 6 ^ c >> 7) ^ 0x63);
        }
        for (i = 0; i < 256; i++) {
            c = s[i] & 0xff;
            int dbl = c << 1 ^ ((c >>> 7) * 0x11b);
            wT[i] = (c ^ dbl) << 24 ^ c << 16 ^ c << 8 ^ dbl;
            wT1[i] = wT[i] << 8 | wT[i] >>> -8;
            wT2[i] = wT[i] << 16 | wT[i] >>> -16;
            wT3[i] = wT[i] << 24 | wT[i] >>> -24;
        }

        c = 1;
        for (i = 0; i < 30; i++) {
            rcon[i] = c;
            c = c << 1 ^ ((c >>> 7) * 0x11b);
        }

        // Key bytes
        byte[] kB = new byte[16];

        try {
            kB[0] = 0x00;
            kB[1] = 0x00;
            kB[2] = 0x00;
            kB[3] = 0x00;
            kB[4] = 0x00;
            kB[5] = 0x00;
            kB[6] = 0x00;
            kB[7] = 0x00;
        } finally {
            kB[8] = 0x00;
            kB[9] = 0x00;
            kB[10] = 0x00;
            kB[11] = 0x00;
            kB[12] = 0x00;
            kB[13] = 0x00;
            kB[14] = 0x00;
            kB[15] = 0x00;
        }

        int kW;
        int nkW = 4;
        int nrk = nkW + 6;
        int w[] = new int[(nrk + 1) * 4];

        for (i = 0; i < nkW; i++)
            w[i] = (kB[i << 2] & 0xff) | (kB[(i << 2) + 1] & 0xff) << 8 | (kB[(i << 2) + 2] & 0xff) << 16 | kB[(i << 2) + 3] << 24;

        for (i = nkW; i < ((nrk + 1) << 2); i++) {
            kW = w[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % nkW == 0) {
                kW = substituteWordAlt(s, rotateWordAlt(kW, 8)) ^ rcon[(i / nkW) - 1];
            } else if (nkW > 6 && (i % nkW) == 4)
                kW = substituteWordAlt(s, kW);
            w[(i >> 2) * 4 + (i & 3)] = w[((i - nkW) >> 2) * 4 + ((i - nkW) & 3)] ^ kW;
        }

        // Starting constants for the Alt pass, different from those in initTables.
        int[] cT = {2005195950, -1197426426, -1737496259, 74230274};
        // The last slot holds the stack index of the caller, set by detectCallerIndexAlt.
        cryptoTablesAlt = new Object[]{s, wT, wT1, wT2, wT3, w, cT, null};

        // Must follow the assignment of cryptoTablesAlt, whose slot 7 it writes.
        detectCallerIndexAlt();
    }

    private static final void detectCallerIndexAlt() {
        cryptoTablesAlt[7] = 3; // the fallback depth, kept when no frame matches
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int nCount = stackTrace.length;
            for(int iIdx=1; iIdx < nCount; iIdx++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[iIdx].getClassName()).append(stackTrace[iIdx].getMethodName());
                } catch (Exception ex) {
                    cryptoTablesAlt[7] = 4;
                }
                // Same scan as detectCallerIndex but matching a different hash, so the Alt pass
                // can select a different frame.
                if(builder.toString().hashCode() == +167153866) {
                    cryptoTablesAlt[7] = iIdx;
                    break;
                }
            }
        } catch (Exception ex) {
            cryptoTablesAlt[7] = 3;
        }
    }

    // XORs the input with a keystream derived from the caller's class and method name.
    static final String decryptStringAlt(String input) {

        // As in decryptString, slot 7 is fixed by the stack of the first call.
        if(cryptoTablesAlt == null){
            initTablesAlt();
        }

        // The result depends on the calling class and method here too, through the hash of this
        // frame.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int dCu = (stackTrace[(int)cryptoTablesAlt[7]].getClassName() + stackTrace[(int)cryptoTablesAlt[7]].getMethodName()).hashCode();
        int dX1 = 0, dX2 = 0, dX3 = 0, dX4 = 0, i1, i2, i3, i4, r1, r2, r3, r4, i = 0, j;


        int[] k = (int[]) (cryptoTablesAlt[5]), cR = (int[]) cryptoTablesAlt[6], t = (int[]) cryptoTablesAlt[1], t1 = (int[]) cryptoTablesAlt[2], t2 = (int[]) cryptoTablesAlt[3],
                t3 = (int[]) cryptoTablesAlt[4];
        byte[] s = (byte[]) cryptoTablesAlt[0];
        char[] outCharArray = input.toCharArray();

        dX4 = dCu ^ cR[0];
        dX3 = dCu ^ cR[1];
        dX2 = dCu ^ cR[2];
        dX1 = dCu ^ cR[3];

        // Generates the keystream block by block and applies it exactly as in decryptString.
        for (i = 0, j = 0; i < outCharArray.length; i++) {
            if (i % 8 == 0) {
                i1 = 0; i2 = 0; i3 = 0; i4 = 0;
                i1 = dX4 ^ k[0];
                i2 = dX3 ^ k[1];
                i3 = dX2 ^ k[2];
                i4 = dX1 ^ k[3];

                for (j = 4; j < 36; j += 4) {
                    r1 = t[i1 & 0xFF] ^ t1[i2 >> 8 & 0xFF] ^ t2[i3 >> 16 & 0xFF] ^ t3[i4 >>> 24] ^ k[j];
                    r2 = t[i2 & 0xFF] ^ t1[i3 >> 8 & 0xFF] ^ t2[i4 >> 16 & 0xFF] ^ t3[i1 >>> 24] ^ k[j + 1];
                    r3 = t[i3 & 0xFF] ^ t1[i4 >> 8 & 0xFF] ^ t2[i1 >> 16 & 0xFF] ^ t3[i2 >>> 24] ^ k[j + 2];
                    r4 = t[i4 & 0xFF] ^ t1[i1 >> 8 & 0xFF] ^ t2[i2 >> 16 & 0xFF] ^ t3[i3 >>> 24] ^ k[j + 3];
                    j += 4;
                    i1 = t[r1 & 0xFF] ^ t1[r2 >> 8 & 0xFF] ^ t2[r3 >> 16 & 0xFF] ^ t3[r4 >>> 24] ^ k[j];
                    i2 = t[r2 & 0xFF] ^ t1[r3 >> 8 & 0xFF] ^ t2[r4 >> 16 & 0xFF] ^ t3[r1 >>> 24] ^ k[j + 1];
                    i3 = t[r3 & 0xFF] ^ t1[r4 >> 8 & 0xFF] ^ t2[r1 >> 16 & 0xFF] ^ t3[r2 >>> 24] ^ k[j + 2];
                    i4 = t[r4 & 0xFF] ^ t1[r1 >> 8 & 0xFF] ^ t2[r2 >> 16 & 0xFF] ^ t3[r3 >>> 24] ^ k[j + 3];
                }

                r1 = t[i1 & 0xFF] ^ t1[i2 >> 8 & 0xFF] ^ t2[i3 >> 16 & 0xFF] ^ t3[i4 >>> 24] ^ k[j];
                r2 = t[i2 & 0xFF] ^ t1[i3 >> 8 & 0xFF] ^ t2[i4 >> 16 & 0xFF] ^ t3[i1 >>> 24] ^ k[j + 1];
                r3 = t[i3 & 0xFF] ^ t1[i4 >> 8 & 0xFF] ^ t2[i1 >> 16 & 0xFF] ^ t3[i2 >>> 24] ^ k[j + 2];
                r4 = t[i4 & 0xFF] ^ t1[i1 >> 8 & 0xFF] ^ t2[i2 >> 16 & 0xFF] ^ t3[i3 >>> 24] ^ k[j + 3];
                j += 4;
                dX4 = (s[r1 & 0xFF] & 0xFF) ^ ((s[r2 >> 8 & 0xFF] & 0xFF) << 8) ^ ((s[r3 >> 16 & 0xFF] & 0xFF) << 16) ^ (s[r4 >>> 24] << 24) ^ k[j + 0];

                dX3 = (s[r2 & 0xFF] & 0xFF) ^ ((s[r3 >> 8 & 0xFF] & 0xFF) << 8) ^ ((s[r4 >> 16 & 0xFF] & 0xFF) << 16) ^ (s[r1 >>> 24] << 24) ^ k[j + 1];
                dX2 = (s[r3 & 0xFF] & 0xFF) ^ ((s[r4 >> 8 & 0xFF] & 0xFF) << 8) ^ ((s[r1 >> 16 & 0xFF] & 0xFF) << 16) ^ (s[r2 >>> 24] << 24) ^ k[j + 2];
                dX1 = (s[r4 & 0xFF] & 0xFF) ^ ((s[r1 >> 8 & 0xFF] & 0xFF) << 8) ^ ((s[r2 >> 16 & 0xFF] & 0xFF) << 16) ^ (s[r3 >>> 24] << 24) ^ k[j + 3];
            }
            switch (i % 8) {
                case 0:
                    outCharArray[i] ^= dX4 >> 16;
                    break;
                case 1:
                    outCharArray[i] ^= dX4;
                    break;
                case 2:
                    outCharArray[i] ^= dX3 >> 16;
                    break;
                case 3:
                    outCharArray[i] ^= dX3;
                    break;
                case 4:
                    outCharArray[i] ^= dX2 >> 16;
                    break;
                case 5:
                    outCharArray[i] ^= dX2;
                    break;
                case 6:
                    outCharArray[i] ^= dX1 >> 16;
                    break;
                case 7:
                    outCharArray[i] ^= dX1;
                    break;
            }
        }
        return new String(outCharArray);
    }


    /**
     * Holds four constants, each computed once during class initialization by two decrypt passes.
     */
    public static class Text {
        /**
         * The inner call runs first, so the Alt tables are built before the primary ones. Both
         * passes hash frames of the stack at this point, so moving these expressions to another
         * method or class can change the resulting text.
         */
        public static final String textOne = decryptString(decryptStringAlt(""));
        public static final String textTwo = decryptString(decryptStringAlt(""));
        public static final String textThree = decryptString(decryptStringAlt(""));
        public static final String textFour = decryptString(decryptStringAlt(""));
    }
}
