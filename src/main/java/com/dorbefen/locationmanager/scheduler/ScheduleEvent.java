/*
 * Holds a nullable Boolean enabled flag and, beside it, two independent copies of a string
 * transform that XORs each char with a keystream. Each copy builds AES-128 tables (S-box, four
 * round tables and an expanded key) into its own static Object array on first use. It also records
 * a stack depth there, then seeds a 128-bit state from the class and method name of the frame at
 * that depth. The state is re-encrypted every eight chars and its 16-bit halves are XORed into the
 * chars, so running the same call on its output from the same caller restores the input.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Instances carry only the enabled flag; every other member is static and shared by all instances.
 */
public class ScheduleEvent {
    /**
     * Boxed, so it may be null; the constructor stores whatever is passed and getEnabled returns
     * it unchanged, with no default.
     */
    private Boolean enabled;

    public ScheduleEvent(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Rotates right by shift bits; Java masks shift counts to their low five bits, so value <<
     * -shift acts as value << (32 - shift). With shift 8, 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(final int value, final int shift) {
        return (value >>> shift) | (value << (-shift));
    }

    /**
     * Replaces each of the four bytes of value with its S-box entry and keeps byte positions; key
     * expansion uses it.
     */
    private static final int subWord(final byte[] s, final int value) {
        final int fallback = s[14] << 16;
        try {
            // Each index is masked into 0..255 to fit the 256-entry table; the top byte skips &
            // 0xFF because shifting it left by 24 discards its sign-extended bits.
            return ((s[value & 0xFF] & 0xFF))
                    | ((s[(value >> 8) & 0xFF] & 0xFF) << 8)
                    | ((s[(value >> 16) & 0xFF] & 0xFF) << 16)
                    | ((s[value >> 24 & 0xFF]) << 24);
        }
        catch (Exception e) {
            try {
                return s[value & 0x7F] >> 8;
            }
            catch (Exception e2) {
                return fallback;
            }
        }
    }

    // Builds the S-box, round tables and expanded key used by decryptString.
    private static final void initTables() {
        try {
            final int[] iRL = new int[256];
            final byte[] bS = new byte[256];
            final int[] iT0 = new int[256];
            final int[] iT1 = new int[256];
            final int[] iT2 = new int[256];
            final int[] iT3 = new int[256];
            final int[] jRC = new int[30];
            // Fills iRL with successive powers of 3 in GF(2^8) with reduction polynomial 0x11B. iT
            // ^= 2*iT multiplies by 3, and the 0x11B term clears bit 8 whenever bit 7 was set, so
            // iT stays below 256; the first values are 1, 3, 5, 15.
            for (int iI = 0, iT = 1; iI < 256; iI++) {
                iRL[iI] = iT;
                iT ^= (iT << 1) ^ (((iT >>> 7) & 1) * 0x11B);
            }
            // Zero has no multiplicative inverse, so its entry is set directly to the affine
            // constant.
            bS[0] = (byte) 0x63;
            for (int iI = 0; iI < 255; iI++) {
                // Since 3^255 = 1, iRL[255 - iI] is the inverse of iRL[iI]. Copying it into bits
                // 8..15 lets the plain right shifts below act as 8-bit rotations in the affine
                // step, and the final & 0xFF keeps the low byte.
                int iT = iRL[255 - iI];
                iT |= iT << 8;
                bS[iRL[iI]] = (byte) (((iT ^ (iT >> 4) ^ (iT >> 5) ^ (iT >> 6) ^
                                (iT >> 7)) ^ 0x63) & 0xFF);
            }
            // Each iT0 entry packs S-box output s with 2*s (doubled) and 3*s (iT ^ doubled), so
            // one lookup covers SubBytes and one MixColumns column. iT1..iT3 are iT0 rotated left
            // by 8, 16 and 24 bits, using the same masked-shift trick as rotateRight.
            for (int iI = 0; iI < 256; iI++) {
                final int iT = bS[iI] & 255;
                // Multiplication by 2 with reduction; the 0x11B term clears bit 8, so the result
                // stays within 8 bits.
                final int doubled = (iT << 1) ^ (((iT >>> 7) & 1) * 0x11B);
                iT0[iI] = ((iT ^ doubled) << 24) ^ (iT << 16) ^ (iT << 8) ^ doubled;
                iT1[iI] = iT0[iI] << 8 | iT0[iI] >>> -8;
                iT2[iI] = iT0[iI] << 16 | iT0[iI] >>> -16;
                iT3[iI] = iT0[iI] << 24 | iT0[iI] >>> -24;
            }
            // Round constants are successive doublings from 1; only the first ten are read, by key
            // expansion for a 16-byte key.
            for (int iI = 0, iT = 1; iI < 30; iI++) {
                jRC[iI] = iT;
                iT = (iT << 1) ^ (((iT >>> 7) & 1) * 0x11B);
            }
            // Only the key's length fixes the schedule: 16 bytes give iNK = 4 key words and iI =
            // 10 rounds.
            final byte[] bK = new byte[16];
            bK[0] = (byte) 0x00;
            bK[1] = (byte) 0x00;
            bK[2] = (byte) 0x00;
            bK[3] = (byte) 0x00;
            bK[4] = (byte) 0x00;
            bK[5] = (byte) 0x00;
            bK[6] = (byte) 0x00;
            bK[7] = (byte) 0x00;
            bK[8] = (byte) 0x00;
            bK[9] = (byte) 0x00;
            bK[10] = (byte) 0x00;
            bK[11] = (byte) 0x00;
            bK[12] = (byte) 0x00;
            bK[13] = (byte) 0x00;
            bK[14] = (byte) 0x00;
            bK[15] = (byte) 0x00;
            final int iNK = bK.length >> 2;
            final int iI = iNK + 6;
            // (10 + 1) * 4 = 44 round-key words, four for each round plus four for the initial key
            // addition.
            final int[] iKS = new int[(iI + 1) << 2];
            // Packs the key bytes little-endian into the first iNK words.
            for (int iJ = 0, j = 0; j < bK.length; iJ++, j += 4) {
                iKS[iJ] = (bK[j] & 0xFF) | ((bK[j + 1] & 0xFF) << 8)
                        | ((bK[j + 2] & 0xFF) << 16) | (bK[j + 3] << 24);
            }
            // Each new word is the word iNK positions back XORed with the previous word. At every
            // iNK-th position that previous word is first rotated, passed through subWord and
            // XORed with the next round constant. The iNK > 6 branch is not taken here, because
            // iNK is 4.
            for (int iJ = iNK, jT = (iI + 1) << 2; iJ < jT; iJ++) {
                int jT1 = iKS[iJ - 1];
                if (iJ % iNK == 0) {
                    // With iNK = 4, iJ = 4, 8, ..., 40 read jRC[0] through jRC[9].
                    jT1 = subWord(bS, rotateRight(jT1, 8)) ^ jRC[(iJ / iNK) - 1];
                }
                else if (iNK > 6 && iJ % iNK == 4) {
                    jT1 = subWord(bS, jT1);
                }
                iKS[iJ] = iKS[iJ - iNK] ^ jT1;
            }
            // The last slot holds the stack depth of the caller, filled in by locateCallerIndex().
            cipherTablesA = new Object[] { bS, iT0, iT1, iT2, iT3, iKS, new int[] {-872560839, -1289680836, -749508567, 532707649}, null };
            // Must run after the array is assigned, since it writes slot 7 of cipherTablesA.
            locateCallerIndex();
        }
        catch (Exception e) {
        }
    }

    /**
     * Layout: 0 the S-box, 1..4 the round tables, 5 the expanded key, 6 four words mixed with the
     * caller hash to seed the state, 7 the boxed stack index. Null until the first decryptString
     * call builds it.
     */
    private static Object[] cipherTablesA;

    /**
     * Walks the current stack from index 1 and stores in slot 7 the first index whose class name
     * plus method name has the hash held in hashCode. The index is counted on this method's own
     * stack, reached through decryptString and initTables, while decryptString later indexes its
     * own, shallower stack with it.
     */
    private static final void locateCallerIndex() {
        cipherTablesA[7] = 3; // the fallback depth, kept when no frame matches
        try {
            int hashCode = 1689823485;
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (int i = 1, n = elements.length; i < n; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(elements[i].getClassName())
                            .append(elements[i].getMethodName());
                }
                catch (Exception e) {
                    // If a name lookup throws, the fallback becomes 4 instead of 3; a later
                    // matching frame still overrides it.
                    cipherTablesA[7] = 4;
                }
                finally {
                    // Sits in finally so the comparison runs even when building the name failed;
                    // the return ends the search at the first matching frame.
                    if (builder.toString().hashCode() == hashCode) {
                        cipherTablesA[7] = i;
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure while walking the stack restores the default depth of 3.
            cipherTablesA[7] = 3;
        }
    }

    /**
     * XOR transform of dE whose keystream depends on the class and method of the stack frame at
     * the stored depth. The same input can give different output from different call sites, while
     * running it twice from the same site returns the original. An empty string comes back empty
     * without running the cipher.
     */
    static final String decryptString(final String dE) {
        // Lazy, unsynchronized setup; once cipherTablesA is set, later calls reuse its tables and
        // stored depth.
        if (cipherTablesA == null) {
            initTables();
        }
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Every state word below starts from this hash, so a different caller changes the whole
        // keystream.
        final int callerHash = (elements[(int) cipherTablesA[7]].getClassName() + elements[(int) cipherTablesA[7]].getMethodName()).hashCode();
        // Each of the four 32-bit words of the 128-bit state is the caller hash XORed with its own
        // fixed seed word.
        int state0 = callerHash ^ ((int[]) cipherTablesA[6])[0];
        int state1 = callerHash ^ ((int[]) cipherTablesA[6])[1];
        int state2 = callerHash ^ ((int[]) cipherTablesA[6])[2];
        int state3 = callerHash ^ ((int[]) cipherTablesA[6])[3];
        final int[] iP = (int[]) cipherTablesA[5];
        final int[] iT0 = (int[]) cipherTablesA[1];
        final int[] iT1 = (int[]) cipherTablesA[2];
        final int[] iT2 = (int[]) cipherTablesA[3];
        final int[] iT3 = (int[]) cipherTablesA[4];
        final byte[] bS = (byte[]) cipherTablesA[0];
        // Works on a new char array; dE itself is not changed.
        final char[] cC = dE.toCharArray();
        try {
            for (int i = 0, length = cC.length; i < length; i++) {
                // Every 8 chars the running state is encrypted again to produce the next keystream block.
                if (i % 8 == 0) {
                    // Initial key addition with key words 0..3.
                    int t0 = state0 ^ iP[0];
                    int t1 = state1 ^ iP[1];
                    int t2 = state2 ^ iP[2];
                    int t3 = state3 ^ iP[3];
                    int a, b, c, d;
                    int j;
                    // Each pass runs two full rounds (into a..d, then back into t0..t3), because j
                    // steps by 4 inside the body and by 4 in the header. Passes start at j = 4,
                    // 12, 20 and 28, using key words 4 through 35, and the loop exits with j = 36.
                    for (j = 4; j < 36; j += 4) {
                        // Byte k of each output word comes from byte k of a different input word.
                        // The rotating order t0,t1,t2,t3 then t1,t2,t3,t0 performs ShiftRows
                        // together with SubBytes and MixColumns.
                        a = iT0[t0 & 0xFF] ^ iT1[(t1 >> 8) & 0xFF] ^
                                iT2[(t2 >> 16) & 0xFF] ^ iT3[t3 >>> 24] ^ iP[j];
                        b = iT0[t1 & 0xFF] ^ iT1[(t2 >> 8) & 0xFF] ^
                                iT2[(t3 >> 16) & 0xFF] ^ iT3[t0 >>> 24] ^ iP[j + 1];
                        c = iT0[t2 & 0xFF] ^ iT1[(t3 >> 8) & 0xFF] ^
                                iT2[(t0 >> 16) & 0xFF] ^ iT3[t1 >>> 24] ^ iP[j + 2];
                        d = iT0[t3 & 0xFF] ^ iT1[(t0 >> 8) & 0xFF] ^
                                iT2[(t1 >> 16) & 0xFF] ^ iT3[t2 >>> 24] ^ iP[j + 3];
                        j += 4;
                        t0 = iT0[a & 0xFF] ^ iT1[(b >> 8) & 0xFF] ^
                                iT2[(c >> 16) & 0xFF] ^ iT3[d >>> 24] ^ iP[j];
                        t1 = iT0[b & 0xFF] ^ iT1[(c >> 8) & 0xFF] ^
                                iT2[(d >> 16) & 0xFF] ^ iT3[a >>> 24] ^ iP[j + 1];
                        t2 = iT0[c & 0xFF] ^ iT1[(d >> 8) & 0xFF] ^
                                iT2[(a >> 16) & 0xFF] ^ iT3[b >>> 24] ^ iP[j + 2];
                        t3 = iT0[d & 0xFF] ^ iT1[(a >> 8) & 0xFF] ^
                                iT2[(b >> 16) & 0xFF] ^ iT3[c >>> 24] ^ iP[j + 3];
                    }
                    // Ninth full round, using key words 36..39.
                    int a4 = iT0[t0 & 0xFF] ^ iT1[(t1 >> 8) & 0xFF] ^
                            iT2[(t2 >> 16) & 0xFF] ^ iT3[t3 >>> 24] ^ iP[j];
                    int b4 = iT0[t1 & 0xFF] ^ iT1[(t2 >> 8) & 0xFF] ^
                            iT2[(t3 >> 16) & 0xFF] ^ iT3[t0 >>> 24] ^ iP[j + 1];
                    int c4 = iT0[t2 & 0xFF] ^ iT1[(t3 >> 8) & 0xFF] ^
                            iT2[(t0 >> 16) & 0xFF] ^ iT3[t1 >>> 24] ^ iP[j + 2];
                    int d4 = iT0[t3 & 0xFF] ^ iT1[(t0 >> 8) & 0xFF] ^
                            iT2[(t1 >> 16) & 0xFF] ^ iT3[t2 >>> 24] ^ iP[j + 3];
                    j += 4;
                    // The final round skips MixColumns: plain S-box lookups, repositioned by the
                    // same word rotation and XORed with key words 40..43. The result becomes the
                    // new state, so the next block encrypts this output rather than a counter.
                    state0 = bS[a4 & 0xFF] & 0xFF ^
                            (bS[(b4 >> 8) & 0xFF] & 0xFF) << 8 ^
                            (bS[(c4 >> 16) & 0xFF] & 0xFF) << 16 ^
                            bS[d4 >>> 24] << 24 ^ iP[j + 0];
                    state1 = bS[b4 & 0xFF] & 0xFF ^
                            (bS[(c4 >> 8) & 0xFF] & 0xFF) << 8 ^
                            (bS[(d4 >> 16) & 0xFF] & 0xFF) << 16 ^
                            bS[a4 >>> 24] << 24 ^ iP[j + 1];
                    state2 = bS[c4 & 0xFF] & 0xFF ^
                            (bS[(d4 >> 8) & 0xFF] & 0xFF) << 8 ^
                            (bS[(a4 >> 16) & 0xFF] & 0xFF) << 16 ^
                            bS[b4 >>> 24] << 24 ^ iP[j + 2];
                    state3 = bS[d4 & 0xFF] & 0xFF ^
                            (bS[(a4 >> 8) & 0xFF] & 0xFF) << 8 ^
                            (bS[(b4 >> 16) & 0xFF] & 0xFF) << 16 ^
                            bS[c4 >>> 24] << 24 ^ iP[j + 3];
                }
                // Each 32-bit state word serves two chars: the even position takes its high 16
                // bits and the odd position its low 16 bits. For example, i = 10 gives i % 8 = 2,
                // so char 10 is XORed with the high half of state1 from the block made at i = 8.
                switch (i % 8) {
                    case 0:
                        // The compound XOR narrows to char, so the sign bits added by the
                        // arithmetic >> 16 land above bit 15 and are dropped.
                        cC[i] ^= state0 >> 16;
                        break;
                    case 1:
                        cC[i] ^= state0;
                        break;
                    case 2:
                        cC[i] ^= state1 >> 16;
                        break;
                    case 3:
                        cC[i] ^= state1;
                        break;
                    case 4:
                        cC[i] ^= state2 >> 16;
                        break;
                    case 5:
                        cC[i] ^= state2;
                        break;
                    case 6:
                        cC[i] ^= state3 >> 16;
                        break;
                    case 7:
                        cC[i] ^= state3;
                        break;
                }
            }
        }
        catch (Exception e) {
        }
        // Any exception inside the loop is swallowed, and the chars transformed so far are
        // returned.
        return new String(cC);
    }

    /**
     * Identical to rotateRight; only initTablesAlt's key expansion uses it.
     */
    private static final int rotateRightAlt(final int value, final int shift) {
        return (value >>> shift) | (value << (-shift));
    }

    /**
     * Identical to subWord: an S-box lookup on each byte of value with byte positions kept; only
     * initTablesAlt uses it.
     */
    private static final int subWordAlt(final byte[] s, final int value) {
        final int fallback = s[14] << 16;
        try {
            return ((s[value & 0xFF] & 0xFF))
                    | ((s[(value >> 8) & 0xFF] & 0xFF) << 8)
                    | ((s[(value >> 16) & 0xFF] & 0xFF) << 16)
                    | ((s[value >> 24 & 0xFF]) << 24);
        }
        catch (Exception e) {
            try {
                return s[value & 0x7F] >> 8;
            }
            catch (Exception e2) {
                return fallback;
            }
        }
    }

    // Builds the S-box, round tables and expanded key used by decryptStringAlt.
    private static final void initTablesAlt() {
        // Repeats every step of initTables; only the seed words and the stack name hash differ,
        // and the result goes into cipherTablesB.
        try {
            final int[] iRL = new int[256];
            final byte[] bS = new byte[256];
            final int[] iT0 = new int[256];
            final int[] iT1 = new int[256];
            final int[] iT2 = new int[256];
            final int[] iT3 = new int[256];
            final int[] jRC = new int[30];
            // Powers of 3 in GF(2^8), built as in initTables.
            for (int iI = 0, iT = 1; iI < 256; iI++) {
                iRL[iI] = iT;
                iT ^= (iT << 1) ^ (((iT >>> 7) & 1) * 0x11B);
            }
            bS[0] = (byte) 0x63;
            for (int iI = 0; iI < 255; iI++) {
                int iT = iRL[255 - iI];
                iT |= iT << 8;
                bS[iRL[iI]] = (byte) (((iT ^ (iT >> 4) ^ (iT >> 5) ^ (iT >> 6) ^
                                (iT >> 7)) ^ 0x63) & 0xFF);
            }
            for (int iI = 0; iI < 256; iI++) {
                final int iT = bS[iI] & 255;
                final int doubled = (iT << 1) ^ (((iT >>> 7) & 1) * 0x11B);
                iT0[iI] = ((iT ^ doubled) << 24) ^ (iT << 16) ^ (iT << 8) ^ doubled;
                iT1[iI] = iT0[iI] << 8 | iT0[iI] >>> -8;
                iT2[iI] = iT0[iI] << 16 | iT0[iI] >>> -16;
                iT3[iI] = iT0[iI] << 24 | iT0[iI] >>> -24;
            }
            for (int iI = 0, iT = 1; iI < 30; iI++) {
                jRC[iI] = iT;
                iT = (iT << 1) ^ (((iT >>> 7) & 1) * 0x11B);
            }
            // A 16-byte key, giving 4 key words and 10 rounds as in initTables.
            final byte[] bK = new byte[16];
            bK[0] = (byte) 0x00;
            bK[1] = (byte) 0x00;
            bK[2] = (byte) 0x00;
            bK[3] = (byte) 0x00;
            bK[4] = (byte) 0x00;
            bK[5] = (byte) 0x00;
            bK[6] = (byte) 0x00;
            bK[7] = (byte) 0x00;
            bK[8] = (byte) 0x00;
            bK[9] = (byte) 0x00;
            bK[10] = (byte) 0x00;
            bK[11] = (byte) 0x00;
            bK[12] = (byte) 0x00;
            bK[13] = (byte) 0x00;
            bK[14] = (byte) 0x00;
            bK[15] = (byte) 0x00;
            final int iNK = bK.length >> 2;
            final int iI = iNK + 6;
            final int[] iKS = new int[(iI + 1) << 2];
            for (int iJ = 0, j = 0; j < bK.length; iJ++, j += 4) {
                iKS[iJ] = (bK[j] & 0xFF) | ((bK[j + 1] & 0xFF) << 8)
                        | ((bK[j + 2] & 0xFF) << 16) | (bK[j + 3] << 24);
            }
            // Expands the key to 44 words; the iNK > 6 branch is not taken for a 16-byte key.
            for (int iJ = iNK, jT = (iI + 1) << 2; iJ < jT; iJ++) {
                int jT1 = iKS[iJ - 1];
                if (iJ % iNK == 0) {
                    jT1 = subWordAlt(bS, rotateRightAlt(jT1, 8)) ^ jRC[(iJ / iNK) - 1];
                }
                else if (iNK > 6 && iJ % iNK == 4) {
                    jT1 = subWordAlt(bS, jT1);
                }
                iKS[iJ] = iKS[iJ - iNK] ^ jT1;
            }
            // The last slot holds the stack depth of the caller, filled in by locateCallerIndexAlt().
            cipherTablesB = new Object[] { bS, iT0, iT1, iT2, iT3, iKS, new int[] {1879136901, 569492055, -918219561, 2092322303}, null };
            // Runs after cipherTablesB is assigned because it writes slot 7.
            locateCallerIndexAlt();
        }
        catch (Exception e) {
        }
    }

    /**
     * Same slot layout as cipherTablesA, kept separate so the two transforms hold their own
     * tables, seeds and caller depths.
     */
    private static Object[] cipherTablesB;

    /**
     * Same frame search as locateCallerIndex, matching a different hash and writing
     * cipherTablesB[7].
     */
    private static final void locateCallerIndexAlt() {
        cipherTablesB[7] = 3; // the fallback depth, kept when no frame matches
        try {
            int hashCode = -1945286700;
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (int i = 1, n = elements.length; i < n; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(elements[i].getClassName())
                            .append(elements[i].getMethodName());
                }
                catch (Exception e) {
                    cipherTablesB[7] = 4;
                }
                finally {
                    if (builder.toString().hashCode() == hashCode) {
                        cipherTablesB[7] = i;
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            cipherTablesB[7] = 3;
        }
    }

    /**
     * Mirrors decryptString step for step but reads every table, seed word and the stored depth
     * from cipherTablesB. Run twice from the same caller, it returns its input.
     */
    static final String decryptStringAlt(final String dE) {
        if (cipherTablesB == null) {
            initTablesAlt();
        }
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The hash of the frame at cipherTablesB's stored depth seeds all four state words.
        final int callerHash = (elements[(int) cipherTablesB[7]].getClassName() + elements[(int) cipherTablesB[7]].getMethodName()).hashCode();
        int state0 = callerHash ^ ((int[]) cipherTablesB[6])[0];
        int state1 = callerHash ^ ((int[]) cipherTablesB[6])[1];
        int state2 = callerHash ^ ((int[]) cipherTablesB[6])[2];
        int state3 = callerHash ^ ((int[]) cipherTablesB[6])[3];
        final int[] iP = (int[]) cipherTablesB[5];
        final int[] iT0 = (int[]) cipherTablesB[1];
        final int[] iT1 = (int[]) cipherTablesB[2];
        final int[] iT2 = (int[]) cipherTablesB[3];
        final int[] iT3 = (int[]) cipherTablesB[4];
        final byte[] bS = (byte[]) cipherTablesB[0];
        final char[] cC = dE.toCharArray();
        try {
            for (int i = 0, length = cC.length; i < length; i++) {
                // Every 8 chars the running state is encrypted again to produce the next keystream block.
                if (i % 8 == 0) {
                    int t0 = state0 ^ iP[0];
                    int t1 = state1 ^ iP[1];
                    int t2 = state2 ^ iP[2];
                    int t3 = state3 ^ iP[3];
                    int a, b, c, d;
                    int j;
                    // Two rounds per pass, as in decryptString; leaves j at 36.
                    for (j = 4; j < 36; j += 4) {
                        a = iT0[t0 & 0xFF] ^ iT1[(t1 >> 8) & 0xFF] ^
                                iT2[(t2 >> 16) & 0xFF] ^ iT3[t3 >>> 24] ^ iP[j];
                        b = iT0[t1 & 0xFF] ^ iT1[(t2 >> 8) & 0xFF] ^
                                iT2[(t3 >> 16) & 0xFF] ^ iT3[t0 >>> 24] ^ iP[j + 1];
                        c = iT0[t2 & 0xFF] ^ iT1[(t3 >> 8) & 0xFF] ^
                                iT2[(t0 >> 16) & 0xFF] ^ iT3[t1 >>> 24] ^ iP[j + 2];
                        d = iT0[t3 & 0xFF] ^ iT1[(t0 >> 8) & 0xFF] ^
                                iT2[(t1 >> 16) & 0xFF] ^ iT3[t2 >>> 24] ^ iP[j + 3];
                        j += 4;
                        t0 = iT0[a & 0xFF] ^ iT1[(b >> 8) & 0xFF] ^
                                iT2[(c >> 16) & 0xFF] ^ iT3[d >>> 24] ^ iP[j];
                        t1 = iT0[b & 0xFF] ^ iT1[(c >> 8) & 0xFF] ^
                                iT2[(d >> 16) & 0xFF] ^ iT3[a >>> 24] ^ iP[j + 1];
                        t2 = iT0[c & 0xFF] ^ iT1[(d >> 8) & 0xFF] ^
                                iT2[(a >> 16) & 0xFF] ^ iT3[b >>> 24] ^ iP[j + 2];
                        t3 = iT0[d & 0xFF] ^ iT1[(a >> 8) & 0xFF] ^
                                iT2[(b >> 16) & 0xFF] ^ iT3[c >>> 24] ^ iP[j + 3];
                    }
                    int a4 = iT0[t0 & 0xFF] ^ iT1[(t1 >> 8) & 0xFF] ^
                            iT2[(t2 >> 16) & 0xFF] ^ iT3[t3 >>> 24] ^ iP[j];
                    int b4 = iT0[t1 & 0xFF] ^ iT1[(t2 >> 8) & 0xFF] ^
                            iT2[(t3 >> 16) & 0xFF] ^ iT3[t0 >>> 24] ^ iP[j + 1];
                    int c4 = iT0[t2 & 0xFF] ^ iT1[(t3 >> 8) & 0xFF] ^
                            iT2[(t0 >> 16) & 0xFF] ^ iT3[t1 >>> 24] ^ iP[j + 2];
                    int d4 = iT0[t3 & 0xFF] ^ iT1[(t0 >> 8) & 0xFF] ^
                            iT2[(t1 >> 16) & 0xFF] ^ iT3[t2 >>> 24] ^ iP[j + 3];
                    j += 4;
                    // Final round without MixColumns, using key words 40..43; the output is fed
                    // back as the next state.
                    state0 = bS[a4 & 0xFF] & 0xFF ^
                            (bS[(b4 >> 8) & 0xFF] & 0xFF) << 8 ^
                            (bS[(c4 >> 16) & 0xFF] & 0xFF) << 16 ^
                            bS[d4 >>> 24] << 24 ^ iP[j + 0];
                    state1 = bS[b4 & 0xFF] & 0xFF ^
                            (bS[(c4 >> 8) & 0xFF] & 0xFF) << 8 ^
                            (bS[(d4 >> 16) & 0xFF] & 0xFF) << 16 ^
                            bS[a4 >>> 24] << 24 ^ iP[j + 1];
                    state2 = bS[c4 & 0xFF] & 0xFF ^
                            (bS[(d4 >> 8) & 0xFF] & 0xFF) << 8 ^
                            (bS[(a4 >> 16) & 0xFF] & 0xFF) << 16 ^
                            bS[b4 >>> 24] << 24 ^ iP[j + 2];
                    state3 = bS[d4 & 0xFF] & 0xFF ^
                            (bS[(a4 >> 8) & 0xFF] & 0xFF) << 8 ^
                            (bS[(b4 >> 16) & 0xFF] & 0xFF) << 16 ^
                            bS[c4 >>> 24] << 24 ^ iP[j + 3];
                }
                // Even positions use a state word's high half and odd positions its low half; i =
                // 15 uses the low 16 bits of state3.
                switch (i % 8) {
                    case 0:
                        cC[i] ^= state0 >> 16;
                        break;
                    case 1:
                        cC[i] ^= state0;
                        break;
                    case 2:
                        cC[i] ^= state1 >> 16;
                        break;
                    case 3:
                        cC[i] ^= state1;
                        break;
                    case 4:
                        cC[i] ^= state2 >> 16;
                        break;
                    case 5:
                        cC[i] ^= state2;
                        break;
                    case 6:
                        cC[i] ^= state3 >> 16;
                        break;
                    case 7:
                        cC[i] ^= state3;
                        break;
                }
            }
        }
        catch (Exception e) {
        }
        // Exceptions in the loop are swallowed, and the chars processed so far are returned.
        return new String(cC);
    }
}
