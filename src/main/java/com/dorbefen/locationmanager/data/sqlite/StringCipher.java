/*
 * Decodes strings by XORing their characters with a keystream from an AES-128 style block cipher
 * whose tables and round keys are built on first use. decryptString calls buildTables while the
 * static table array is null. buildTables fills the array, then calls locateCallerFrame to pick
 * the stack frame whose class and method name seed each decode. The hash of those names is mixed
 * into four fixed seed words, and that state is encrypted again for every eight characters.
 */
package com.dorbefen.locationmanager.data.sqlite;

/**
 * Tables are built lazily on the first decryption and kept in one static array. Slots 0-4 hold the
 * S-box and round tables, slot 5 the expanded key, slot 6 the seed words and slot 7 a caller stack
 * index.
 */
public class StringCipher {
    /**
     * Null until the first decode; being static, it is shared by every caller and built only once.
     */
    private static Object[] cipherTables;

    // Stores in slot 7 the stack index of the frame whose class and method name hash matches.
    private final static void locateCallerFrame() {
        cipherTables[7] = 3; // the fallback depth, kept when no frame matches
        int callerIndex = 1;
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int n = stackTrace.length;
            // The first frame whose class and method name hash to the fixed value wins; later
            // matches are ignored.
            for (int i = callerIndex; i < n; ++i) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // A failing frame only sets the index to 4; the finally block still tests the
                    // partial name and the scan continues.
                    cipherTables[7] = 4;
                } finally {
                    // Returning here ends the scan; with no match, slot 7 keeps 3, or 4 if a frame
                    // threw.
                    if (builder.toString().hashCode() == -127708636) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    private final static void buildTables() {
        int[] alog = new int[256];
        byte[] SBox = new byte[256];
        int[] T00 = new int[256];
        int[] T10 = new int[256];
        int[] T20 = new int[256];
        int[] T30 = new int[256];
        int[] Rcon = new int[30];
        // Antilog table for GF(2^8) with generator 3: d ^ 2d triples d, reducing by 0x11b on
        // overflow, so the values run 1, 3, 5, 15 and on.
        for (int i=0, d=1; i<256; i++) {
            alog[i] = d;
            d ^= d<<1 ^ (d>>>7)*0x11b;
        }
        SBox[0] = (byte)0x63;
        // alog[255-i] is the inverse of alog[i], so the 255 passes give every nonzero byte its
        // inverse, then the affine transform, then 0x63; zero has no inverse and is set above.
        for (int i = 0; i < 0xff; i++) {
            int x = alog[0xff - i];
            x |= x << 8;
            x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
            SBox[alog[i]] = (byte)(x ^ 0x63);
        }
        // Each entry packs S-box output s with 2s and 3s into one word, merging SubBytes and
        // MixColumns; the other three tables hold that word rotated by 8, 16 and 24 bits.
        for (int i=0; i<256; i++) {
            int s = 0xff & SBox[i];
            int Tx1 = s<<1 ^ (s>>>7)*0x11b;
            int Tx2 = (s^Tx1)<<24 ^ s<<16 ^ s<<8 ^ Tx1;
            int Tx1234 = Tx2 & 0xffffffff;
            T00[i] = (Tx1234);
            T10[i] = ((Tx1234<<8) | (Tx1234>>>(32-8)));
            T20[i] = ((Tx1234<<16) | (Tx1234>>>(32-16)));
            T30[i] = ((Tx1234<<24) | (Tx1234>>>(32-24)));
        }
        // Successive doublings in GF(2^8) give 1, 2, 4 up to 0x80, then 0x1b; ten are read for a
        // 16-byte key.
        for (int i=0, r=1; i<30; i++, r=r<<1 ^ (r>>>7)*0x11b) {
            Rcon[i] = r;
        }
        byte[] key = new byte[16];
        try {
            key[0] = 0; key[1] = 0; key[2] = 0; key[3] = 0;
            key[4] = 0; key[5] = 0; key[6] = 0; key[7] = 0;
        } finally {
            key[8] = 0; key[9] = 0; key[10] = 0; key[11] = 0;
            key[12] = 0; key[13] = 0; key[14] = 0; key[15] = 0;
        }
        int KC = key.length/4;
        int ROUNDS = KC + 6;
        int[] W = new int[(ROUNDS+1)*4];
        int i = 0;
        // Packs key bytes into little-endian words; with KC = 4 there are 10 rounds and 44
        // schedule words.
        for (int j=0; j<16; j+=4, i++) {
            W[(i>>2)*4+(i & 3)] = 0xff & key[j] | (0xff & key[j + 1])<<8 | (0xff & key[j + 2])<<16 | key[j + 3]<<24;
        }
        // Every fourth word is rotated, substituted and XORed with a round constant; the rotation
        // is right by 8 because bytes sit low-first, and the KC > 6 branch never runs at this key
        // length.
        for (int j=KC; j<W.length; j++) {
            int tmp = W[((j-1)>>2)*4+((j-1) & 3)];
            if (j % KC == 0) {
                tmp = subWord(SBox, rotateRight(tmp, 8)) ^ Rcon[(j/KC)-1];
            } else if (KC > 6 && j % KC == 4) {
                tmp = subWord(SBox, tmp);
            }
            W[(j>>2) * 4 + (j & 3)] = W[((j-KC)>>2) * 4 + ((j-KC) & 3)] ^ tmp;
        }
        int[] seed = new int[4];
        seed[0] = 48908821;
        seed[1] = 1986773390;
        seed[2] = 2122158832;
        seed[3] = -204174691;
        Object[] ciphers = new Object[8];
        ciphers[0] = SBox;
        ciphers[1] = T00;
        ciphers[2] = T10;
        ciphers[3] = T20;
        ciphers[4] = T30;
        ciphers[5] = W;
        ciphers[6] = seed;
        cipherTables = ciphers;
        locateCallerFrame();
    }

    private final static int rotateRight(int x, int i) {
        return (x >>> i) | x << (32 - i);
    }

    /**
     * The top byte is not masked because shifting left by 24 discards its sign-extended bits.
     */
    private final static int subWord(byte[] SBox, int word) {
        return 0xff & SBox[0xff & word]
                | (0xff & SBox[0xff & (word>>8)])<<8
                | (0xff & SBox[0xff & (word>>16)])<<16
                | SBox[0xff & (word>>24)]<<24;
    }

    // Decodes the string with a keystream derived from the calling class and method name.
    final static String decryptString(String ciphertext) {
        if (cipherTables == null) {
            buildTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The class and method name of the frame at the stored index are hashed and XORed into
        // each seed word, so the keystream differs from one such frame to another.
        final int seedval = (stackTrace[(int)cipherTables[7]].getClassName() + stackTrace[(int)cipherTables[7]].getMethodName()).hashCode();
        int[] seedWords = (int[]) cipherTables[6];
        int s0 = seedval ^ seedWords[0];
        int s1 = seedval ^ seedWords[1];
        int s2 = seedval ^ seedWords[2];
        int s3 = seedval ^ seedWords[3];
        int[] W = (int[])cipherTables[5];
        int[] T00 = (int[])cipherTables[1];
        int[] T10 = (int[])cipherTables[2];
        int[] T20 = (int[])cipherTables[3];
        int[] T30 = (int[])cipherTables[4];
        byte[] SBox = (byte[])cipherTables[0];
        char[] chars = ciphertext.toCharArray();
        try {
            for (int i = 0, length = chars.length; i < length; ++i) {
                // Every eight characters the state is encrypted again and replaced by the result,
                // so each block feeds the next as output feedback.
                if (i % 8 == 0) {
                    int t0 = s0 ^ W[0];
                    int t1 = s1 ^ W[1];
                    int t2 = s2 ^ W[2];
                    int t3 = s3 ^ W[3];
                    int a0, a1, a2, a3;
                    int r = 1;
                    // r also rises in the body, so each pass does two rounds: passes start at r =
                    // 1, 3, 5 and 7, use round keys 1 to 8, and leave r at 9.
                    for (r = 1; r < 8; ++r) {
                        a0 = T00[t0&0xff] ^ T10[(t1>>8)&0xff] ^ T20[(t2>>16)&0xff] ^ T30[t3>>>24] ^ W[r*4];
                        a1 = T00[t1&0xff] ^ T10[(t2>>8)&0xff] ^ T20[(t3>>16)&0xff] ^ T30[t0>>>24] ^ W[r*4+1];
                        a2 = T00[t2&0xff] ^ T10[(t3>>8)&0xff] ^ T20[(t0>>16)&0xff] ^ T30[t1>>>24] ^ W[r*4+2];
                        a3 = T00[t3&0xff] ^ T10[(t0>>8)&0xff] ^ T20[(t1>>16)&0xff] ^ T30[t2>>>24] ^ W[r*4+3];
                        ++r;
                        t0 = T00[a0&0xff] ^ T10[(a1>>8)&0xff] ^ T20[(a2>>16)&0xff] ^ T30[a3>>>24] ^ W[r*4];
                        t1 = T00[a1&0xff] ^ T10[(a2>>8)&0xff] ^ T20[(a3>>16)&0xff] ^ T30[a0>>>24] ^ W[r*4+1];
                        t2 = T00[a2&0xff] ^ T10[(a3>>8)&0xff] ^ T20[(a0>>16)&0xff] ^ T30[a1>>>24] ^ W[r*4+2];
                        t3 = T00[a3&0xff] ^ T10[(a0>>8)&0xff] ^ T20[(a1>>16)&0xff] ^ T30[a2>>>24] ^ W[r*4+3];
                    }
                    // Round 9 comes next, then a last round keyed by W[40..43] that uses the S-box
                    // alone, without the mixing tables.
                    a0 = T00[t0&0xff] ^ T10[(t1>>8)&0xff] ^ T20[(t2>>16)&0xff] ^ T30[t3>>>24] ^ W[r*4];
                    a1 = T00[t1&0xff] ^ T10[(t2>>8)&0xff] ^ T20[(t3>>16)&0xff] ^ T30[t0>>>24] ^ W[r*4+1];
                    a2 = T00[t2&0xff] ^ T10[(t3>>8)&0xff] ^ T20[(t0>>16)&0xff] ^ T30[t1>>>24] ^ W[r*4+2];
                    a3 = T00[t3&0xff] ^ T10[(t0>>8)&0xff] ^ T20[(t1>>16)&0xff] ^ T30[t2>>>24] ^ W[r*4+3];
                    ++r;
                    s0 = (0xff & SBox[a0&0xff]) ^ (0xff & SBox[(a1>>8)&0xff])<<8 ^ (0xff & SBox[(a2>>16)&0xff])<<16 ^ SBox[a3>>>24]<<24 ^ W[r*4];
                    s1 = (0xff & SBox[a1&0xff]) ^ (0xff & SBox[(a2>>8)&0xff])<<8 ^ (0xff & SBox[(a3>>16)&0xff])<<16 ^ SBox[a0>>>24]<<24 ^ W[r*4+1];
                    s2 = (0xff & SBox[a2&0xff]) ^ (0xff & SBox[(a3>>8)&0xff])<<8 ^ (0xff & SBox[(a0>>16)&0xff])<<16 ^ SBox[a1>>>24]<<24 ^ W[r*4+2];
                    s3 = (0xff & SBox[a3&0xff]) ^ (0xff & SBox[(a0>>8)&0xff])<<8 ^ (0xff & SBox[(a1>>16)&0xff])<<16 ^ SBox[a2>>>24]<<24 ^ W[r*4+3];
                }
                // Each state word gives two characters, its high 16 bits then its low 16. For
                // example, at i = 10 the character is XORed with the high half of s1 from the
                // second block.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char)(s0>>16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char)(s0 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char)(s1>>16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char)(s1 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char)(s2>>16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char)(s2 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char)(s3>>16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char)(s3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // the characters decoded so far are returned
        }
        return new String(chars);
    }

}
