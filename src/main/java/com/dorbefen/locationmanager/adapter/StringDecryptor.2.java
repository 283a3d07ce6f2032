package com.dorbefen.locationmanager.adapter;

/**
 * Decodes strings with an AES-128 keystream in counter style; the caller's class and method name
 * select the stream.
 */
public class StringDecryptor {
    // [0] S-box, [1..4] round tables, [5] expanded key, [6] counter seed, [7] caller frame index
    private static Object[] tables;

    private static final int rotateRight(int value, int distance) {
        int base = value;
        int result = distance;
        int high = result + base >> 24;
        if (0 == 0) {
            result = value >>> distance | value << -distance;
        } else {
            int step = 0;
            if (step == 0) {
                step++;
                result = base + high;
            }
        }
        return result;
    }

    private static final int subWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;
        int attempts = 0;
        while (true) {
            if (attempts != 0) {
                int retries = 0;
                while (retries == 0) {
                    try {
                        retries = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception ignored) {
                    }
                }
                return result;
            }
            try {
                attempts = 3;
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception ignored) {
            }
        }
    }

    // Builds the AES S-box and round tables, expands the key and stores everything in tables.
    private static final void initTables() {
        // powers[i] holds 3^i in GF(2^8) reduced by 283 (0x11B), so powers[255 - i] is the inverse
        // of powers[i].
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse in the powers table, so its S-box entry is set directly.
        sbox[0] = 99;
        int tableState = 0;
        while (true) {
            if (tableState != 0) {
                break;
            }
            try {
                tableState = 2;
                for (int index = 0; index < 255; index++) {
                    int inverse = powers[255 - index];
                    int doubled = inverse | inverse << 8;
                    // Affine step: the value is XORed with four rotations of itself and then with
                    // 0x63.
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int substituted = sbox[index] & 0xff;
                    int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                    // Packs the MixColumns column (2s, s, s, 3s) for substituted byte s into one
                    // int; table1 to table3 are its byte rotations.
                    int column = ((substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2) & ~0;
                    table0[index] = column;
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                // Round constants are successive doublings in the same field; ten of the 30 are
                // read.
                int constant = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = constant;
                    constant = constant << 1 ^ (constant >>> 7) * 283;
                }
            } catch (Exception ignored) {
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int keyState = 0;
        try {
            while (true) {
                if (keyState != 0) {
                    break;
                }
                try {
                    keyState++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception ignored) {
                }
            }
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        int keyWords = 4;
        // Four key words give 10 rounds, so 11 four-word round keys make 44 ints.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        outer:
        while (true) {
            if (expandState != 0) {
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception ignored) {
                continue;
            }
            expand:
            while (true) {
                int loadState = 0;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState += 3;
                                if (byteIndex < 16) {
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception ignored) {
                                continue;
                            }
                        }
                        int totalWords = rounds + 1 << 2;
                        // Each word is the word keyWords earlier XOR the previous word; the
                        // previous word first goes through rotation, S-box and round constant at
                        // every multiple of keyWords.
                        for (int index = keyWords; index < totalWords; index++) {
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break expand;
                    }
                } catch (Exception ignored) {
                    continue outer;
                }
            }
            break;
        }
        int[] seed = new int[4];
        seed[0] = -634949236;
        seed[1] = -1522172725;
        seed[2] = -659206604;
        seed[3] = -2095489752;
        Object[] built = new Object[8];
        built[0] = sbox;
        built[1] = table0;
        built[2] = table1;
        built[3] = table2;
        built[4] = table3;
        built[5] = roundKeys;
        built[6] = seed;
        tables = built;
        // tables must be assigned before this call because the frame search writes tables[7].
        findCallerIndex();
    }

    // Locates the stack frame whose class and method name hash to a fixed value and stores its depth.
    private static final void findCallerIndex() {
        int state = 0;
        while (true) {
            if (state != 0) {
                // Fallback depth used when the search exits by the outer retry path.
                tables[7] = 3;
                return;
            }
            try {
                state = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int targetHash = -1767290687;
                // Index 0 is the getStackTrace frame itself, so the search starts at 1.
                for (int index = 1; index < length; index++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                // Depth 4 is recorded before the hash test, so it stays if no
                                // frame matches.
                                tables[7] = 4;
                                break;
                            }
                            try {
                                appendState = 2;
                                builder = builder.append(stackTrace[index].getClassName())
                                        .append(stackTrace[index].getMethodName());
                                break;
                            } catch (Exception ignored) {
                            }
                        }
                    } finally {
                        // The first frame whose class name plus method name hashes to targetHash
                        // wins, and its depth is reused by every later decrypt.
                        if (builder.toString().hashCode() == targetHash) {
                            tables[7] = index;
                            return;
                        }
                    }
                }
            } catch (Exception ignored) {
                continue;
            }
            return;
        }
    }

    // Decrypts with an AES keystream seeded by the calling class and method name.
    static final String decrypt(String s) {
        // Tables are built on first use, so the first call also fixes the caller frame depth.
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The keystream depends on the class and method name found at the stored depth, so moving
        // a decrypt call into another method or class changes its output.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // The four counter words are the caller hash XOR the fixed seed; each later block encrypts
        // the previous output instead.
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // An empty input skips the loop and returns an empty string without running a block.
        char[] chars = s.toCharArray();
        int state = 0;
        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // One 128-bit block yields eight 16-bit chars, so a new block is made at
                        // positions 0, 8, 16 and so on.
                        if (position % 8 == 0) {
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each pass does two table rounds, so rounds at keys 4..35 make eight;
                            // with the one below and the final S-box round that gives 10, the last
                            // reading keys 40..43.
                            for (round = 4; round < 36; round = next + 4) {
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[next];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[next + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[next + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int last = round + 4;
                            // The final round uses the plain S-box with no column mix, as AES
                            // does.
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int xorState = 0;
                        while (true) {
                            if (xorState == 0) {
                                try {
                                    xorState = 3;
                                    // The even position in each pair takes the high 16 bits of its
                                    // block word and the odd one the low 16 bits; XOR makes
                                    // encoding and decoding the same call.
                                    switch (position % 8) {
                                        case 0:
                                            chars[position] = (char) (block0 >> 16 ^ chars[position]);
                                            break;
                                        case 1:
                                            chars[position] = (char) (block0 ^ chars[position]);
                                            break;
                                        case 2:
                                            chars[position] = (char) (block1 >> 16 ^ chars[position]);
                                            break;
                                        case 3:
                                            chars[position] = (char) (block1 ^ chars[position]);
                                            break;
                                        case 4:
                                            chars[position] = (char) (block2 >> 16 ^ chars[position]);
                                            break;
                                        case 5:
                                            chars[position] = (char) (block2 ^ chars[position]);
                                            break;
                                        case 6:
                                            chars[position] = (char) (block3 >> 16 ^ chars[position]);
                                            break;
                                        case 7:
                                            chars[position] = (char) (block3 ^ chars[position]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception ignored) {
                                    continue;
                                }
                            }
                            position++;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                    continue;
                }
            }
            // The output has exactly as many chars as the input.
            return new String(chars);
        }
    }
}
