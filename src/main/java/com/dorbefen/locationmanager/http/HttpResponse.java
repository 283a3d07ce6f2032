/*
 * Holds an HTTP status code and body text, and also carries two separate static routines that
 * transform a string by XOR with an AES-128 keystream. Each routine lazily builds its own state on
 * its first call and keeps it in one eight-slot Object array (cipherState or cipherStateAlt): the
 * S-box, four round tables, the 44-word key schedule, four seed words and a stack depth. The init
 * method must publish that array and then run the stack scan that fills slot 7 before the decipher
 * method reads it. The keystream is applied by XOR, so the same call both encodes and decodes a
 * string under the same seed.
 */
package com.dorbefen.locationmanager.http;

public class HttpResponse {
    public int status;
    /**
     * Starts as an empty string so that the constructor can leave it non-null when it is given
     * null.
     */
    public String responseText = "";
    /**
     * Eight slots filled by initTables and storeCallerIndex: 0 is the S-box, 1 to 4 are the round
     * tables, 5 is the key schedule, 6 holds the seed words and 7 holds an Integer stack depth.
     * Stays null until the first decipherText call.
     */
    private static Object[] cipherState;
    /**
     * Uses the same eight-slot layout as cipherState, but only initTablesAlt, locateCallerFrame
     * and decipherTextAlt touch it.
     */
    private static Object[] cipherStateAlt;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        // A null body is not stored, so responseText stays the empty string and callers can read
        // it without a null check.
        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    /**
     * Only 200, 201 and 204 count as success. Other 2xx codes such as 202 give false. The result
     * is a boxed Boolean.
     */
    public Boolean isSuccess() {
        return ((this.status == 200) || (this.status == 201) || (this.status == 204));
    }

    /**
     * Java masks int shift counts to five bits, so a left shift by -8 is a left shift by 24. With
     * shift 8 this gives (v << 24) | (v >>> 8), a right rotation by eight bits. For example,
     * 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int input, int shift) {
        int value = input, offset = shift;
        int leftShift = -offset, result = ((value << leftShift) | (value >>> offset));
        return result;
    }

    /**
     * Runs each of the four bytes of value through the table and packs the results back into the
     * same byte positions. The lower three lookups are masked with 0xff so that sign extension
     * cannot spill into higher bits. The top byte needs no mask because the shift by 24 discards
     * those bits.
     */
    private static final int subWord(final byte[] table, final int value) {
        int offset = table[14], fallback = offset << 16, registered = 0;
        while (true) {
            if (registered != 0) {
                try {
                    return (int) (table[127 & value]) >> 8;
                } catch (Exception ignored) {
                    return fallback;
                }
            }
            try {
                registered = 3;
                offset = table[0xff & value];
                offset = offset & 0xff;
                offset |= (table[(value >> 8) & 0xff] & 0xff) << 8;
                offset |= (table[(value >> 16) & (0xff)] & 0xff) << 16;
                offset |= (table[(value >> 24) & 0xff]) << 24;
                return offset;
            } catch (Exception fatalError) {
                continue;
            }
        }
    }

    /**
     * Builds the AES encryption tables and the key schedule, stores them with the seed words in a
     * new holder assigned to cipherState, and then calls storeCallerIndex. The assignment must
     * come before that call because storeCallerIndex writes into cipherState.
     */
    private static final void initTables() {
        int parity = 0, guard = 0;
        int[] roots = new int[0x100];
        byte[] sbox = new byte[0x100];
        int[] te0 = new int[0x100], te1 = new int[0x100], te2 = new int[0x100], te3 = new int[0x100];
        int[] rcon = new int[30];
        long sentinel = Long.MAX_VALUE;
        int fieldMarker = 0x01;
        // Each roots[i] is 3 to the power i in GF(2^8). Each step XORs x with 2x and reduces by
        // 0x11b when bit 7 was set, giving 1, 3, 5, 15, 17 and so on. Because 3 generates the
        // field's multiplicative group, the first 255 entries list every nonzero byte once.
        for (int i = 0; i < 0x100; ++i) {
            roots[i] = fieldMarker;
            fieldMarker ^= (fieldMarker << 1) ^ ((fieldMarker >>> 7) * 0x11b);
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly to the affine
        // constant.
        sbox[0] = 0x63;
        int index = 0;
        Exception poisoned = null;
        outer : while (true) {
            if (index != 0) {
                break;
            }
            try {
                index = 2;
                for (int i = 0; i < 0xff; i++) {
                    // roots[255 - i] is the inverse of roots[i], because their exponents add up to
                    // 255 and 3^255 = 1. Doubling the byte into 16 bits lets the right shifts by 4
                    // to 7 act as left rotations, which gives the AES affine transform once the
                    // result is cut to a byte.
                    int inverse = roots[0xff - i];
                    int affine = inverse | (inverse << 8);
                    affine = affine ^ (affine >> 4) ^ (affine >> 5) ^ (affine >> 6) ^ (affine >> 7);
                    sbox[roots[i]] = (byte) (affine ^ 0x63);
                }
                for (int i = 0; i < 256; i++) {
                    // Each te0 entry is the S-box byte s multiplied by the MixColumns column and
                    // packed little-endian. The low byte holds 2s, bytes 1 and 2 hold s, and the
                    // top byte holds 3s (s ^ 2s). For example, s = 0x63 gives 2s = 0xc6, 3s = 0xa5
                    // and te0 = 0xa56363c6.
                    int t = (0xff & sbox[i]);
                    int gm2 = (t << 1) ^ ((t >>> 7) * 0x11b);
                    int mix = ((t ^ gm2) << 24) ^ (t << 16) ^ (t << 8) ^ gm2;
                    mix &= 0xffffffff;
                    // An unsigned shift right by -8 is a shift by 24, so c1 is mix rotated left by
                    // 8 bits, and c2 and c3 are rotations by 16 and 24 bits. For example,
                    // 0xa56363c6 gives c1 = 0x6363c6a5. Each state byte position then has its own
                    // table.
                    int c1 = mix << 8;
                    int c2 = mix << 16;
                    int c3 = mix << 24;
                    c1 |= mix >>> -8;
                    c2 |= mix >>> -16;
                    c3 |= mix >>> -24;
                    te0[i] = mix;
                    te1[i] = c1;
                    te2[i] = c2;
                    te3[i] = c3;
                }
                // Each rcon[i] is 2^i in GF(2^8): 1, 2, 4, up to 0x80, then 0x1b and 0x36. The
                // AES-128 schedule reads only the first ten.
                int e = 0x01;
                for (int i = 0; i < 30; i++) {
                    rcon[i] = e;
                    e = (e << 1) ^ ((e >>> 7) * 0x11b);
                }
            } catch (Exception critical) {
                poisoned = critical;
                continue;
            }
            break outer;
        }
        // AES-128 key bytes (placeholder values)
        byte[] RAW_KEY = new byte[16];
        RAW_KEY[0] = (byte) 0x00;
        RAW_KEY[1] = (byte) 0x00;
        RAW_KEY[2] = (byte) 0x00;
        RAW_KEY[3] = (byte) 0x00;
        RAW_KEY[4] = (byte) 0x00;
        RAW_KEY[5] = (byte) 0x00;
        RAW_KEY[6] = (byte) 0x00;
        RAW_KEY[7] = (byte) 0x00;
        switch (0) {
            case 0: {
                RAW_KEY[8] = (byte) 0x00;
                RAW_KEY[9] = (byte) 0x00;
                RAW_KEY[10] = (byte) 0x00;
                RAW_KEY[11] = (byte) 0x00;
                RAW_KEY[12] = (byte) 0x00;
                RAW_KEY[13] = (byte) 0x00;
                RAW_KEY[14] = (byte) 0x00;
                RAW_KEY[15] = (byte) 0x00;
            }
        }
        // AES-128 sizes: nk = 4 key words and nr = 10 rounds, so the schedule holds (10 + 1) * 4 =
        // 44 words.
        final int keySize = 0x10;
        final int nk = keySize >> 2;
        final int nr = nk + 6;
        final int[] tabl = new int[(nr + 1) << 2];
        Exception caught = null;
        int mask = 0xff;
        int pos = 0, t = 0;
        while (true) {
            if (!(pos < keySize)) {
                break;
            }
            try {
                // The expression (t >> 2) * 4 + (t & 3) equals t for any non-negative t, so words
                // are stored in plain order. Each word packs four key bytes little-endian, with
                // byte 0 in the low eight bits and byte 3 on top.
                int position2 = (t >> 2) * 4 + (t & 3);
                tabl[position2] = (mask & RAW_KEY[pos++]) | ((mask & RAW_KEY[pos++]) << 8) | ((mask & RAW_KEY[pos++]) << 16)
                        | (RAW_KEY[pos++] << 24);
                t++;
            } catch (Exception e) {
                caught = e;
                break;
            }
        }
        // Expands words 4 to 43. Each new word is the word nk places back XORed with the previous
        // word, and at every index that is a multiple of 4 the previous word is transformed first.
        int len = (nr + 1) << 2;
        int ix = nk;
        while (caught == null) {
            if (!(ix < len)) {
                break;
            }
            t = tabl[((ix - 1) >> 2) * 4 + ((ix - 1) & 3)];
            if (ix % nk == 0) {
                // With this little-endian packing, a right rotation by 8 brings byte 1 to the
                // bottom, which is the AES RotWord step. SubWord and the round constant follow.
                // For ix = 4 this uses rcon[0] = 1, and for ix = 40 it uses rcon[9] = 0x36.
                int rotated = rotateRight(t, 8);
                int lookup = subWord(sbox, rotated);
                lookup ^= rcon[(ix / nk) - 1];
                t = lookup;
            } else if (nk > 6 && ix % nk == 4) {
                t = subWord(sbox, t);
            }
            int target = (ix >> 2) * 4 + (ix & 3);
            tabl[target] = tabl[(ix - nk >> 2) * 4 + (ix - nk & 3)] ^ t;
            ix++;
        }
        // decipherText XORs each of these words with the caller-derived hash to form the first
        // block fed to the cipher.
        int[] key = new int[4];
        key[0] = 787149717;
        key[1] = -1493296314;
        key[2] = -2041860118;
        key[3] = -547781484;
        // Slot 7 is left null here. The storeCallerIndex call below fills it.
        Object[] holder = new Object[8];
        holder[0] = sbox;
        holder[1] = te0;
        holder[2] = te1;
        holder[3] = te2;
        holder[4] = te3;
        holder[5] = tabl;
        holder[6] = key;
        cipherState = holder;
        storeCallerIndex();
    }

    // Finds the stack frame whose class and method name hash to a fixed value and stores its index.
    private static final void storeCallerIndex() {
        cipherState[7] = 3; // the fallback depth, kept when no frame matches
        int pipeline = 0;
        Exception captured = null;
        int sentinel = -1920803351;
        while (true) {
            // Reached only after the try below has thrown. The depth falls back to 3 and the
            // method returns instead of scanning again.
            if (pipeline != 0) {
                cipherState[7] = 3;
                return;
            }
            try {
                pipeline = 2;
                // The index found here counts frames in this method's own trace. decipherText
                // applies the same number to a trace taken inside decipherText, so there it reads
                // whichever frame sits at that depth.
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                int length = trace.length;
                // Starts at 1, skipping the first trace element. The first frame whose
                // concatenated class and method name has the sentinel String hash wins.
                for (int idx = 1; idx < length; idx++) {
                    StringBuilder builder = new StringBuilder();
                    try {
                        builder.append(trace[idx].getClassName()).append(trace[idx].getMethodName());
                    } catch (Exception e) {
                        // If reading the names fails, slot 7 becomes 4, but the scan still hashes
                        // whatever the builder holds. A later match replaces the 4; otherwise it
                        // stays.
                        cipherState[7] = 4;
                    }
                    int candidateHash = builder.toString().hashCode();
                    if (candidateHash == sentinel) {
                        cipherState[7] = idx;
                        return;
                    }
                }
            } catch (Exception ex) {
                captured = ex;
                continue;
            }
            // If no frame matches, slot 7 keeps the fallback depth.
            return;
        }
    }

    // Decrypts an obfuscated string with an AES keystream seeded from the calling class and method name.
    static final String decipherText(String source) {
        // State is built on the first call, and later calls reuse the same tables, schedule and
        // depth.
        if (cipherState == null) {
            initTables();
        }
        StackTraceElement[] aliasStack = Thread.currentThread().getStackTrace();
        // This unboxing needs slot 7 to hold an Integer. storeCallerIndex always writes that slot.
        int callerIndex = (Integer) cipherState[7];
        // The seed is the String hash of the class name plus the method name of the frame at the
        // stored depth, so the output depends on which method sits there. An index at or past the
        // trace length throws here, outside the try below, so the exception reaches the caller.
        int seedHash = (aliasStack[callerIndex].getClassName() + aliasStack[callerIndex].getMethodName()).hashCode();
        int[] xorMaterial = (int[]) cipherState[6];
        // These four words form the 128-bit block. They start as the seed XORed with the stored
        // seed words, and after each block they are replaced by that block's cipher output.
        int checksum = seedHash ^ xorMaterial[0];
        int modulo = seedHash ^ xorMaterial[1];
        int remainder = seedHash ^ xorMaterial[2];
        int accumulator = seedHash ^ xorMaterial[3];
        int[] roundKeys = (int[]) cipherState[5];
        int[] table0 = (int[]) cipherState[1];
        int[] table1 = (int[]) cipherState[2];
        int[] table2 = (int[]) cipherState[3];
        int[] table3 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];
        // A null source throws NullPointerException here. An empty source skips the loop and
        // returns an empty string. Changes go into this char copy.
        char[] secret = source.toCharArray();
        try {
            int limit = secret.length;
            for (int loopIndex = 0; loopIndex < limit; loopIndex++) {
                // One 128-bit block supplies eight 16-bit chars, so a new block is computed only
                // at multiples of 8. For a length of 10, blocks are computed at 0 and 8, and the
                // second block's first word alone covers chars 8 and 9.
                if (loopIndex % 8 == 0) {
                    // encrypt the previous block to get the keystream for the next eight chars
                    int s0 = checksum ^ roundKeys[0];
                    int s1 = modulo ^ roundKeys[1];
                    int s2 = remainder ^ roundKeys[2];
                    int s3 = accumulator ^ roundKeys[3];
                    int round;
                    // Each pass does two full rounds: first into t0 to t3 with words round to
                    // round+3, then back into s0 to s3 with round+4 to round+7. Passes start at 4,
                    // 12, 20 and 28, giving eight rounds and leaving round at 36 when the loop
                    // ends.
                    for (round = 4; round < 36; round += 8) {
                        // Each output word takes byte 0 of one state word, byte 1 of the next,
                        // byte 2 of the one after and byte 3 of the last, which folds ShiftRows
                        // into the table lookups. The unsigned shift by 24 yields an index from 0
                        // to 255 without a mask.
                        int t0 = table0[s0 & 0xff] ^ table1[(s1 >> 8) & 0xff] ^ table2[(s2 >> 16) & 0xff]
                                ^ table3[s3 >>> 24] ^ roundKeys[round];
                        int t1 = table0[s1 & 0xff] ^ table1[(s2 >> 8) & 0xff] ^ table2[(s3 >> 16) & 0xff]
                                ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                        int t2 = table0[s2 & 0xff] ^ table1[(s3 >> 8) & 0xff] ^ table2[(s0 >> 16) & 0xff]
                                ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                        int t3 = table0[s3 & 0xff] ^ table1[(s0 >> 8) & 0xff] ^ table2[(s1 >> 16) & 0xff]
                                ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                        s0 = table0[t0 & 0xff] ^ table1[(t1 >> 8) & 0xff] ^ table2[(t2 >> 16) & 0xff]
                                ^ table3[t3 >>> 24] ^ roundKeys[round + 4];
                        s1 = table0[t1 & 0xff] ^ table1[(t2 >> 8) & 0xff] ^ table2[(t3 >> 16) & 0xff]
                                ^ table3[t0 >>> 24] ^ roundKeys[round + 5];
                        s2 = table0[t2 & 0xff] ^ table1[(t3 >> 8) & 0xff] ^ table2[(t0 >> 16) & 0xff]
                                ^ table3[t1 >>> 24] ^ roundKeys[round + 6];
                        s3 = table0[t3 & 0xff] ^ table1[(t0 >> 8) & 0xff] ^ table2[(t1 >> 16) & 0xff]
                                ^ table3[t2 >>> 24] ^ roundKeys[round + 7];
                    }
                    // Ninth round, using words 36 to 39 through the value that round kept after
                    // the loop.
                    int t0 = table0[s0 & 0xff] ^ table1[(s1 >> 8) & 0xff] ^ table2[(s2 >> 16) & 0xff]
                            ^ table3[s3 >>> 24] ^ roundKeys[round];
                    int t1 = table0[s1 & 0xff] ^ table1[(s2 >> 8) & 0xff] ^ table2[(s3 >> 16) & 0xff]
                            ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                    int t2 = table0[s2 & 0xff] ^ table1[(s3 >> 8) & 0xff] ^ table2[(s0 >> 16) & 0xff]
                            ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                    int t3 = table0[s3 & 0xff] ^ table1[(s0 >> 8) & 0xff] ^ table2[(s1 >> 16) & 0xff]
                            ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                    // The tenth round has no MixColumns, so it uses plain S-box bytes and words 40
                    // to 43, the end of the 44-word schedule. The result is both this block's
                    // keystream and the next block's input.
                    int last = round + 4;
                    // The top byte is not masked because shifting a sign-extended byte left by 24
                    // discards the extra bits.
                    checksum = (sbox[t0 & 0xff] & 0xff) ^ ((sbox[(t1 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t3 >>> 24] << 24) ^ roundKeys[last];
                    modulo = (sbox[t1 & 0xff] & 0xff) ^ ((sbox[(t2 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t0 >>> 24] << 24) ^ roundKeys[last + 1];
                    remainder = (sbox[t2 & 0xff] & 0xff) ^ ((sbox[(t3 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t1 >>> 24] << 24) ^ roundKeys[last + 2];
                    accumulator = (sbox[t3 & 0xff] & 0xff) ^ ((sbox[(t0 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t2 >>> 24] << 24) ^ roundKeys[last + 3];
                }
                // Each block word gives two chars: even positions take its high 16 bits, odd
                // positions take its low 16 bits, and the char cast drops the rest. For loopIndex
                // 9, 9 % 8 = 1, so char 9 is XORed with the low half of the second block's first
                // word.
                switch (loopIndex % 8) {
                    case 0:
                        secret[loopIndex] = (char) (checksum >> 16 ^ secret[loopIndex]);
                        break;
                    case 1:
                        secret[loopIndex] = (char) (checksum ^ secret[loopIndex]);
                        break;
                    case 2:
                        secret[loopIndex] = (char) (modulo >> 16 ^ secret[loopIndex]);
                        break;
                    case 3:
                        secret[loopIndex] = (char) (modulo ^ secret[loopIndex]);
                        break;
                    case 4:
                        secret[loopIndex] = (char) (remainder >> 16 ^ secret[loopIndex]);
                        break;
                    case 5:
                        secret[loopIndex] = (char) (remainder ^ secret[loopIndex]);
                        break;
                    case 6:
                        secret[loopIndex] = (char) (accumulator >> 16 ^ secret[loopIndex]);
                        break;
                    case 7:
                        secret[loopIndex] = (char) (accumulator ^ secret[loopIndex]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception faultTrace) {
            // return whatever has been decrypted so far
        }
        // Builds the result from the edited copy, so the source string is left as it was.
        return new String(secret);
    }

    /**
     * Performs the same right rotation as rotateRight: with shift 8, 0xAABBCCDD becomes
     * 0xDDAABBCC.
     */
    private static final int rotateRightAlt(int input, int shift) {
        int value = input, offset = shift;
        int leftShift = -offset, result = ((value << leftShift) | (value >>> offset));
        return result;
    }

    /**
     * Per-byte S-box substitution for initTablesAlt's key expansion. The top byte needs no 0xff
     * mask because the shift by 24 discards the sign bits.
     */
    private static final int subWordAlt(final byte[] table, final int value) {
        int offset = table[14], fallback = offset << 16, registered = 0;
        while (true) {
            if (registered != 0) {
                try {
                    return (int) (table[127 & value]) >> 8;
                } catch (Exception ignored) {
                    return fallback;
                }
            }
            try {
                registered = 3;
                offset = table[0xff & value];
                offset = offset & 0xff;
                offset |= (table[(value >> 8) & 0xff] & 0xff) << 8;
                offset |= (table[(value >> 16) & (0xff)] & 0xff) << 16;
                offset |= (table[(value >> 24) & 0xff]) << 24;
                return offset;
            } catch (Exception fatalError) {
                continue;
            }
        }
    }

    /**
     * Builds a second, independent set of AES tables and a key schedule into cipherStateAlt. The
     * steps match initTables; only the seed words and the stack scan it calls differ. It never
     * touches cipherState.
     */
    private static final void initTablesAlt() {
        int parity = 0, guard = 0;
        int[] roots = new int[0x100];
        byte[] sbox = new byte[0x100];
        int[] te0 = new int[0x100], te1 = new int[0x100], te2 = new int[0x100], te3 = new int[0x100];
        int[] rcon = new int[30];
        long sentinel = Long.MAX_VALUE;
        int fieldMarker = 0x01;
        // Powers of 3 in GF(2^8), so that roots[255 - i] is the inverse of roots[i] for the S-box
        // below.
        for (int i = 0; i < 0x100; ++i) {
            roots[i] = fieldMarker;
            fieldMarker ^= (fieldMarker << 1) ^ ((fieldMarker >>> 7) * 0x11b);
        }
        sbox[0] = 0x63;
        int index = 0;
        Exception poisoned = null;
        outer : while (true) {
            if (index != 0) {
                break;
            }
            try {
                index = 2;
                // Fills every nonzero S-box entry. The loop stops at 254 because roots[0] to
                // roots[254] already list each nonzero byte once.
                for (int i = 0; i < 0xff; i++) {
                    int inverse = roots[0xff - i];
                    int affine = inverse | (inverse << 8);
                    affine = affine ^ (affine >> 4) ^ (affine >> 5) ^ (affine >> 6) ^ (affine >> 7);
                    sbox[roots[i]] = (byte) (affine ^ 0x63);
                }
                for (int i = 0; i < 256; i++) {
                    // Builds the same packed MixColumns column as te0 in initTables, so 0x63 gives
                    // 0xa56363c6. The three tables after it hold rotations by 8, 16 and 24 bits.
                    int t = (0xff & sbox[i]);
                    int gm2 = (t << 1) ^ ((t >>> 7) * 0x11b);
                    int mix = ((t ^ gm2) << 24) ^ (t << 16) ^ (t << 8) ^ gm2;
                    mix &= 0xffffffff;
                    int c1 = mix << 8;
                    int c2 = mix << 16;
                    int c3 = mix << 24;
                    c1 |= mix >>> -8;
                    c2 |= mix >>> -16;
                    c3 |= mix >>> -24;
                    te0[i] = mix;
                    te1[i] = c1;
                    te2[i] = c2;
                    te3[i] = c3;
                }
                int e = 0x01;
                // Thirty powers of 2 are built, but the 44-word schedule reads only rcon[0] to
                // rcon[9].
                for (int i = 0; i < 30; i++) {
                    rcon[i] = e;
                    e = (e << 1) ^ ((e >>> 7) * 0x11b);
                }
            } catch (Exception critical) {
                poisoned = critical;
                continue;
            }
            break outer;
        }
        // AES-128 key bytes (placeholder values)
        byte[] RAW_KEY = new byte[16];
        RAW_KEY[0] = (byte) 0x00;
        RAW_KEY[1] = (byte) 0x00;
        RAW_KEY[2] = (byte) 0x00;
        RAW_KEY[3] = (byte) 0x00;
        RAW_KEY[4] = (byte) 0x00;
        RAW_KEY[5] = (byte) 0x00;
        RAW_KEY[6] = (byte) 0x00;
        RAW_KEY[7] = (byte) 0x00;
        switch (0) {
            case 0: {
                RAW_KEY[8] = (byte) 0x00;
                RAW_KEY[9] = (byte) 0x00;
                RAW_KEY[10] = (byte) 0x00;
                RAW_KEY[11] = (byte) 0x00;
                RAW_KEY[12] = (byte) 0x00;
                RAW_KEY[13] = (byte) 0x00;
                RAW_KEY[14] = (byte) 0x00;
                RAW_KEY[15] = (byte) 0x00;
            }
        }
        // The AES-128 layout again: 4 key words, 10 rounds and 44 schedule words.
        final int keySize = 0x10;
        final int nk = keySize >> 2;
        final int nr = nk + 6;
        final int[] tabl = new int[(nr + 1) << 2];
        Exception caught = null;
        int mask = 0xff;
        int pos = 0, t = 0;
        while (true) {
            if (!(pos < keySize)) {
                break;
            }
            try {
                int position2 = (t >> 2) * 4 + (t & 3);
                // Packs each group of four key bytes little-endian into one word, byte 0 lowest.
                tabl[position2] = (mask & RAW_KEY[pos++]) | ((mask & RAW_KEY[pos++]) << 8) | ((mask & RAW_KEY[pos++]) << 16)
                        | (RAW_KEY[pos++] << 24);
                t++;
            } catch (Exception e) {
                caught = e;
                break;
            }
        }
        int len = (nr + 1) << 2;
        int ix = nk;
        while (caught == null) {
            if (!(ix < len)) {
                break;
            }
            // Word ix is word ix - 4 XORed with word ix - 1, which is first rotated, substituted
            // and given a round constant when ix is a multiple of 4.
            t = tabl[((ix - 1) >> 2) * 4 + ((ix - 1) & 3)];
            if (ix % nk == 0) {
                int rotated = rotateRightAlt(t, 8);
                int lookup = subWordAlt(sbox, rotated);
                lookup ^= rcon[(ix / nk) - 1];
                t = lookup;
            } else if (nk > 6 && ix % nk == 4) {
                t = subWordAlt(sbox, t);
            }
            int target = (ix >> 2) * 4 + (ix & 3);
            tabl[target] = tabl[(ix - nk >> 2) * 4 + (ix - nk & 3)] ^ t;
            ix++;
        }
        // Seed words for this routine. They differ from those in initTables, so the same caller
        // seeds a different first block in each routine.
        int[] key = new int[4];
        key[0] = -1197784544;
        key[1] = -735140764;
        key[2] = 151217927;
        key[3] = 1441021290;
        Object[] holder = new Object[8];
        holder[0] = sbox;
        holder[1] = te0;
        holder[2] = te1;
        holder[3] = te2;
        holder[4] = te3;
        holder[5] = tabl;
        holder[6] = key;
        // Published before locateCallerFrame runs, because that method writes slot 7 of this
        // array.
        cipherStateAlt = holder;
        locateCallerFrame();
    }

    // Finds the stack frame whose class and method name hash to a fixed value and stores its index.
    private static final void locateCallerFrame() {
        cipherStateAlt[7] = 3; // the fallback depth, kept when no frame matches
        int pipeline = 0;
        Exception captured = null;
        // The String hash that the wanted frame's concatenated class and method name must match.
        // It differs from the value in storeCallerIndex, so the two routines can settle on
        // different depths.
        int sentinel = -939792215;
        while (true) {
            // Reached only after the try has thrown, so the depth resets to 3 and no second scan
            // happens.
            if (pipeline != 0) {
                cipherStateAlt[7] = 3;
                return;
            }
            try {
                pipeline = 2;
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                int length = trace.length;
                // Scans from index 1 upward. The first matching frame decides the depth.
                for (int idx = 1; idx < length; idx++) {
                    StringBuilder builder = new StringBuilder();
                    try {
                        builder.append(trace[idx].getClassName()).append(trace[idx].getMethodName());
                    } catch (Exception e) {
                        // A failed name lookup sets 4, but hashing and scanning continue, and a
                        // later match overwrites it.
                        cipherStateAlt[7] = 4;
                    }
                    int candidateHash = builder.toString().hashCode();
                    if (candidateHash == sentinel) {
                        cipherStateAlt[7] = idx;
                        return;
                    }
                }
            } catch (Exception ex) {
                captured = ex;
                continue;
            }
            // If no frame matches, slot 7 keeps 3, or 4 if a name lookup failed earlier.
            return;
        }
    }

    // Decrypts an obfuscated string with the second AES keystream seeded from the calling class and method name.
    static final String decipherTextAlt(String source) {
        // Runs setup on the first call, separate from decipherText's state.
        if (cipherStateAlt == null) {
            initTablesAlt();
        }
        StackTraceElement[] aliasStack = Thread.currentThread().getStackTrace();
        // Once locateCallerFrame has returned, slot 7 holds an Integer, so this unboxing reads a
        // number.
        int callerIndex = (Integer) cipherStateAlt[7];
        // The seed is the hash of the class and method name found at the stored depth in this
        // call's own trace. An index past the end throws outside the try.
        int seedHash = (aliasStack[callerIndex].getClassName() + aliasStack[callerIndex].getMethodName()).hashCode();
        int[] xorMaterial = (int[]) cipherStateAlt[6];
        // The block starts as the seed XORed with this routine's own seed words. Each later block
        // replaces it with the previous cipher output.
        int checksum = seedHash ^ xorMaterial[0];
        int modulo = seedHash ^ xorMaterial[1];
        int remainder = seedHash ^ xorMaterial[2];
        int accumulator = seedHash ^ xorMaterial[3];
        int[] roundKeys = (int[]) cipherStateAlt[5];
        int[] table0 = (int[]) cipherStateAlt[1];
        int[] table1 = (int[]) cipherStateAlt[2];
        int[] table2 = (int[]) cipherStateAlt[3];
        int[] table3 = (int[]) cipherStateAlt[4];
        byte[] sbox = (byte[]) cipherStateAlt[0];
        // A null source throws NullPointerException. An empty source returns an empty string
        // unchanged.
        char[] secret = source.toCharArray();
        try {
            int limit = secret.length;
            for (int loopIndex = 0; loopIndex < limit; loopIndex++) {
                // A block is computed at positions 0, 8, 16 and so on. For a length of 20, the
                // third block covers only chars 16 to 19.
                if (loopIndex % 8 == 0) {
                    // encrypt the previous block to get the keystream for the next eight chars
                    int s0 = checksum ^ roundKeys[0];
                    int s1 = modulo ^ roundKeys[1];
                    int s2 = remainder ^ roundKeys[2];
                    int s3 = accumulator ^ roundKeys[3];
                    int round;
                    // Passes start at 4, 12, 20 and 28, two rounds each, leaving round at 36 for
                    // the ninth round below.
                    for (round = 4; round < 36; round += 8) {
                        int t0 = table0[s0 & 0xff] ^ table1[(s1 >> 8) & 0xff] ^ table2[(s2 >> 16) & 0xff]
                                ^ table3[s3 >>> 24] ^ roundKeys[round];
                        int t1 = table0[s1 & 0xff] ^ table1[(s2 >> 8) & 0xff] ^ table2[(s3 >> 16) & 0xff]
                                ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                        int t2 = table0[s2 & 0xff] ^ table1[(s3 >> 8) & 0xff] ^ table2[(s0 >> 16) & 0xff]
                                ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                        int t3 = table0[s3 & 0xff] ^ table1[(s0 >> 8) & 0xff] ^ table2[(s1 >> 16) & 0xff]
                                ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                        s0 = table0[t0 & 0xff] ^ table1[(t1 >> 8) & 0xff] ^ table2[(t2 >> 16) & 0xff]
                                ^ table3[t3 >>> 24] ^ roundKeys[round + 4];
                        s1 = table0[t1 & 0xff] ^ table1[(t2 >> 8) & 0xff] ^ table2[(t3 >> 16) & 0xff]
                                ^ table3[t0 >>> 24] ^ roundKeys[round + 5];
                        s2 = table0[t2 & 0xff] ^ table1[(t3 >> 8) & 0xff] ^ table2[(t0 >> 16) & 0xff]
                                ^ table3[t1 >>> 24] ^ roundKeys[round + 6];
                        s3 = table0[t3 & 0xff] ^ table1[(t0 >> 8) & 0xff] ^ table2[(t1 >> 16) & 0xff]
                                ^ table3[t2 >>> 24] ^ roundKeys[round + 7];
                    }
                    // Ninth round, with schedule words 36 to 39.
                    int t0 = table0[s0 & 0xff] ^ table1[(s1 >> 8) & 0xff] ^ table2[(s2 >> 16) & 0xff]
                            ^ table3[s3 >>> 24] ^ roundKeys[round];
                    int t1 = table0[s1 & 0xff] ^ table1[(s2 >> 8) & 0xff] ^ table2[(s3 >> 16) & 0xff]
                            ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                    int t2 = table0[s2 & 0xff] ^ table1[(s3 >> 8) & 0xff] ^ table2[(s0 >> 16) & 0xff]
                            ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                    int t3 = table0[s3 & 0xff] ^ table1[(s0 >> 8) & 0xff] ^ table2[(s1 >> 16) & 0xff]
                            ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                    // The last round uses S-box bytes without MixColumns and words 40 to 43. Its
                    // output becomes the keystream and the next input block.
                    int last = round + 4;
                    checksum = (sbox[t0 & 0xff] & 0xff) ^ ((sbox[(t1 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t3 >>> 24] << 24) ^ roundKeys[last];
                    modulo = (sbox[t1 & 0xff] & 0xff) ^ ((sbox[(t2 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t0 >>> 24] << 24) ^ roundKeys[last + 1];
                    remainder = (sbox[t2 & 0xff] & 0xff) ^ ((sbox[(t3 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t1 >>> 24] << 24) ^ roundKeys[last + 2];
                    accumulator = (sbox[t3 & 0xff] & 0xff) ^ ((sbox[(t0 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t2 >>> 24] << 24) ^ roundKeys[last + 3];
                }
                // Even positions use a word's high 16 bits and odd positions its low 16 bits. For
                // loopIndex 6, char 6 takes the high half of the block's fourth word.
                switch (loopIndex % 8) {
                    case 0:
                        secret[loopIndex] = (char) (checksum >> 16 ^ secret[loopIndex]);
                        break;
                    case 1:
                        secret[loopIndex] = (char) (checksum ^ secret[loopIndex]);
                        break;
                    case 2:
                        secret[loopIndex] = (char) (modulo >> 16 ^ secret[loopIndex]);
                        break;
                    case 3:
                        secret[loopIndex] = (char) (modulo ^ secret[loopIndex]);
                        break;
                    case 4:
                        secret[loopIndex] = (char) (remainder >> 16 ^ secret[loopIndex]);
                        break;
                    case 5:
                        secret[loopIndex] = (char) (remainder ^ secret[loopIndex]);
                        break;
                    case 6:
                        secret[loopIndex] = (char) (accumulator >> 16 ^ secret[loopIndex]);
                        break;
                    case 7:
                        secret[loopIndex] = (char) (accumulator ^ secret[loopIndex]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception faultTrace) {
            // return whatever has been decrypted so far
        }
        // Returns the edited copy. If a step threw, the chars from that point on were never XORed.
        return new String(secret);
    }
}
