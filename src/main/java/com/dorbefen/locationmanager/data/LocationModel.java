/*
 * Holds one stored location record (row id, uuid, timestamp and parsed JSON payload) and passes
 * unlock and destroy requests back to the LocationDAO it was built with. The constructor picks a
 * JSONObject or JSONArray parser from the payload's first character and logs any parse error,
 * leaving json null. Its exception and log messages come from two identical string transforms,
 * decrypt and decryptFallbackString, each with its own lazily built static state array. On first
 * use each transform builds AES-128 lookup tables and a 44-word key schedule and records a
 * stack-frame index. It then XORs the input characters with a keystream made by encrypting a block
 * derived from the hash of a calling frame's class and method names.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps the dao it was given for its whole life, and unlock and destroy pass the
 * instance itself back to that dao.
 */
public class LocationModel {

    public Integer id;
    /**
     * Holds a JSONObject when the payload starts with '{' and a JSONArray when it starts with '['.
     * It stays null for any other first character or a parse failure, so readers of json or
     * getJson must handle null and check the type.
     */
    public Object json;
    private String uuid;
    private String timestamp;
    /**
     * Set by destroy before the dao is asked to delete, so it reads true even when dao.destroy
     * reports failure.
     */
    public boolean destroyed = false;

    /**
     * Owner of persistence for this record; unlock and destroy do nothing beyond delegating here.
     */
    private LocationDAO dao;

    /**
     * An empty or null locationJson is not caught here: charAt(0) throws out of the constructor
     * before the JSONException handler applies.
     */
    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String locationJson) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        // Set to null first so that every failure path below leaves json null rather than partly
        // built.
        this.json = null;
        try {
            // Only the very first character picks the parser, so a payload with leading whitespace
            // falls into the rejection branch.
            char jsonType = locationJson.charAt(0);
            if (jsonType == '{') {
                this.json = new JSONObject(locationJson);
            } else if (jsonType == '[') {
                this.json = new JSONArray(locationJson);
            } else {
                // A rejected payload is raised as a JSONException so the same catch block logs it
                // the way it logs parser errors.
                throw new JSONException(decrypt(decryptFallbackString("")));
            }
        } catch (JSONException e) {
            // The error is logged and swallowed, so construction still succeeds and the record is
            // returned with json null.
            TSLog.logger.error(TSLog.error(decrypt(decryptFallbackString("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever the dao reports for unlocking this record; this class keeps no lock state
     * of its own.
     */
    public Boolean unlock() {
        return dao.unlock(this);
    }

    /**
     * Marks the record destroyed before delegating, and does not reset the flag if the dao returns
     * false.
     */
    public Boolean destroy() {
        destroyed = true;
        return dao.destroy(this);
    }

    public Integer getId() {
        return id;
    }
    public Object getJson() {
        return json;
    }
    public String getUUID() {
        return uuid;
    }
    public String getTimestamp() { return timestamp; }

    /**
     * Layout: [0] S-box bytes, [1]-[4] the four round lookup tables, [5] the 44 round-key words,
     * [6] four mask words, [7] the stack-frame index as an Integer. Stays null until decrypt first
     * runs initCipherTables.
     */
    private static Object[] cipherState;

    /**
     * Rotates right: Java takes a negative shift count mod 32, so with shift 8 the left shift is
     * by 24, and rotWord(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotWord(int value, int shift) {
        return (value << (-shift)) | (value >>> shift);
    }

    /**
     * Applies the S-box to each byte of the word in place. The top byte needs no mask because
     * shifting the sign-extended value left by 24 drops the extended bits.
     */
    private static final int subWord(byte[] sbox, int word) {
        try {
            return ((sbox[word & 0xFF] & 0x000000FF)
                    | (((int) (sbox[(word >> 8) & 0xFF]) & 0x000000FF) << 8)
                    | (((int) (sbox[(word >> 16) & 0xFF]) & 0x000000FF) << 16)
                    | (sbox[(word >> 24) & 0xFF] << 24));
        } catch (Exception e) {
            return sbox[word & 0x7F] >> 8;
        }
    }

    /**
     * Builds every table the decrypt round function reads and stores them in cipherState. It runs
     * only when cipherState is null, and ends by fixing the stack-frame index.
     */
    private static final void initCipherTables() {
        int rounds = 0;

        // Variable tables
        int exp[] = new int[256];
        byte[] sbox = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] rcon = new int[30];

        // Powers of the generator 3 in GF(2^8)
        int expX = 1;
        // Each step multiplies by 3 in GF(2^8): s is expX times 2 reduced by 0x11B, and the XOR
        // adds expX back. So exp runs 1, 3, 5, 15, ... and exp[255] wraps back to 1.
        for (int i = 0; i < 256; i++) {
            exp[i] = expX;
            int s = (expX << 1) ^ ((expX >>> 7) * 0x11B);
            expX ^= s;
        }

        // Generate the S-Box; 0x00 is not reached by the loop and maps to 0x63
        sbox[0] = 0x63;
        for (int i = 0; i < 255; i++) {
            // exp[255 - i] is the multiplicative inverse of exp[i], since their exponents sum to
            // 255.
            int srcVal = exp[255 - i];
            // Copying the byte into bits 8 to 15 lets the plain right shifts below act as 8-bit
            // rotations.
            srcVal |= (srcVal << 8);

            // Worked case i = 0: exp[0] = 1, its inverse 1 becomes 0x101, the XOR of shifts gives
            // 0x11F, adding 0x63 gives 0x17C, and masking leaves 0x7C, so sbox[1] = 0x7C.
            int destVal = srcVal ^ (srcVal >> 4) ^ (srcVal >> 5) ^ (srcVal >> 6) ^ (srcVal >> 7);
            destVal ^= 0x63;
            destVal &= 0xFF;
            sbox[exp[i]] = (byte) destVal;
        }

        // Fill the Ti[] tables with round-independent transformations for 32-bit configurations
        for (int i = 0; i < 256; i++) {
            // Masking undoes the sign extension of bytes above 0x7F, so x stays in 0..255.
            int x = (sbox[i] & 0x000000FF);

            int x2 = x << 1;
            // A doubled value that passes 8 bits is reduced by the field polynomial 0x11B, keeping
            // x2 in 0..255.
            if (x2 >= 0x100)    /* field multiplication in GF(2^8) */
                x2 ^= 0x11B;

            int x3 = x2 ^ x;

            // Packs 3*s, s, s and 2*s from the high byte to the low byte; for i = 0, s = 0x63
            // gives 0xA56363C6. The final mask changes nothing on a 32-bit int.
            T0[i] = ((x3 << 24) | (x << 16) | (x << 8) | x2) & 0xFFFFFFFF;

            // T1, T2 and T3 are T0 rotated left by 8, 16 and 24 bits, so one byte lookup per table
            // covers a column of a round without separate field multiplications.
            T1[i] = (T0[i] << 8) | ((T0[i] >>> 24) & 0xFF);
            T2[i] = (T0[i] << 16) | ((T0[i] >>> 16) & 0xFFFF);
            T3[i] = (T0[i] << 24) | ((T0[i] >>> 8) & 0xFFFFFF);
        }
        // Round constants
        int roundConst = 1;
        // rcon[i] is 2^i in GF(2^8). Only rcon[0] to rcon[9] are read, since the schedule index t
        // / 4 - 1 ranges from 0 to 9.
        for (int i = 0; i < 30; i++) {
            rcon[i] = roundConst;

            roundConst = (roundConst << 1) ^ (0x11B * (roundConst >>> 7));
        }

        byte[] keyBytes = new byte[16];

        try {
            keyBytes[0] = 0x00;
            keyBytes[1] = 0x00;
            keyBytes[2] = 0x00;
            keyBytes[3] = 0x00;
            keyBytes[4] = 0x00;
            keyBytes[5] = 0x00;
            keyBytes[6] = 0x00;
            keyBytes[7] = 0x00;
        } finally {
            keyBytes[8] = 0x00;
            keyBytes[9] = 0x00;
            keyBytes[10] = 0x00;
            keyBytes[11] = 0x00;
            keyBytes[12] = 0x00;
            keyBytes[13] = 0x00;
            keyBytes[14] = 0x00;
            keyBytes[15] = 0x00;
        }

        // Byte array length
        int KEY_LENGTH = keyBytes.length;

        // A 16-byte key gives 4 + 6 = 10 rounds and (10 + 1) * 4 = 44 round-key words, which is
        // exactly the range wr[0] to wr[43] that decrypt reads.
        rounds = KEY_LENGTH / 4 + 6;
        int w[] = new int[(rounds + 1) * 4];

// Load the key as little-endian words
        for (int k = 0, t = 0; t < KEY_LENGTH; k++, t += 4) {
            // Bytes are packed little-endian, matching the low-byte-first lookups in decrypt. The
            // top byte needs no mask because its sign bits shift out.
            int tmp = (keyBytes[t] & 0x000000FF) | ((keyBytes[t + 1] & 0x000000FF) << 8)
                    | ((keyBytes[t + 2] & 0x000000FF) << 16) | (keyBytes[t + 3] << 24);
            // The index ((k >> 2) * 4) + (k & 3) equals k, so the words land in order.
            w[((k >> 2) * 4) + (k & 3)] = tmp;
        }

// Create roundkeys
        int t = 0;
        int X = 0, Y = 0;
        // For t = 4 to 43, each word is the word four places back XOR the previous word. Every
        // fourth word first has its bytes rotated, substituted and XORed with rcon[t / 4 - 1]; for
        // example, t = 4 uses rcon[0] = 1.
        for (t = KEY_LENGTH / 4; t < 4 * (rounds + 1); t++) {
            X = w[((((t - 1) >> 2) * 4) + ((t - 1) & 3))];

            if (t % (KEY_LENGTH / 4) == 0) {
                X = subWord(sbox, rotWord(X, 8)) ^ rcon[t / (KEY_LENGTH / 4) - 1];
            } else if ((KEY_LENGTH / 4) > 6 && t % (KEY_LENGTH / 4) == 4) {
                X = subWord(sbox, X);
            }

            Y = w[(((t - (KEY_LENGTH / 4)) >> 2) * 4) + ((t - (KEY_LENGTH / 4)) & 3)];
            w[((t >> 2) * 4) + (t & 3)] = Y ^ X;
        }

// Mask combined with the caller hash to form the first block
        int[] key_mask = new int[4];
        key_mask[0] = 0x00000000;
        key_mask[1] = 0x00000000;
        key_mask[2] = 0x00000000;
        key_mask[3] = 0x00000000;

        // Slot 7 starts null and is filled by recordCallerIndex right after this assignment.
        cipherState = new Object[]{
                sbox,
                T0,
                T1,
                T2,
                T3,
                w,
                key_mask,
                null
        };

        recordCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void recordCallerIndex() {
        // Frames are scanned from index 1 and the first matching frame's index is stored. If
        // reading one frame's names throws, the index is set to 4 but the scan continues, so a
        // later match still overrides it; any other failure resets it to 3.
        cipherState[7] = 3; // the fallback depth, kept when no frame matches
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int callerHash = -2080286928;
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    cipherState[7] = 4;
                } finally {
                    // The comparison sits in finally, so a frame whose names threw is still
                    // compared using whatever text was appended before the failure.
                    if (sb.toString().hashCode() == callerHash) {
                        cipherState[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherState[7] = 3;
        }
    }

    // XORs the characters with a keystream made by repeatedly encrypting a block seeded from a stack frame hash
    final static String decrypt(String cipherText) {
        int i, j, k, l, x, y;
        // Lazy initialization: the first call builds all tables and the frame index.
        if (cipherState == null) initCipherTables();

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Reads the frame at the stored index of this call's own stack, so the keystream depends
        // on which method sits at that depth when decrypt runs.
        int hashCode = (stackTrace[(int) cipherState[7]].getClassName() + stackTrace[(int) cipherState[7]].getMethodName()).hashCode();

        // All four state words start from the same hash, each XORed with its own mask word.
        k = hashCode ^ ((int[]) cipherState[6])[0];
        l = hashCode ^ ((int[]) cipherState[6])[1];
        x = hashCode ^ ((int[]) cipherState[6])[2];
        y = hashCode ^ ((int[]) cipherState[6])[3];

        int[] wr = (int[]) cipherState[5];
        int[] T0 = (int[]) cipherState[1];
        int[] T1 = (int[]) cipherState[2];
        int[] T2 = (int[]) cipherState[3];
        int[] T3 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];

        char[] chars = cipherText.toCharArray();
        for (i = 0, j = chars.length; i < j; i++) {
            // A new 128-bit keystream block is produced before characters 0, 8, 16 and so on. Each
            // block is the encryption of the previous one, so the state carries from block to
            // block.
            if (i % 8 == 0) {
                int kp = 0, lp = 0, xp = 0, yp = 0;
                // Initial round-key addition with the first four schedule words.
                k ^= wr[0];
                l ^= wr[1];
                x ^= wr[2];
                y ^= wr[3];
                // r takes the values 4, 12, 20 and 28. Each pass does two full rounds with
                // wr[r..r+3] and wr[r+4..r+7], giving rounds 1 to 8 over words 4 to 35.
                for (int r = 4; r < 4 + 16 * 2; r += 8) {
                    // Byte lanes come from successive words, which gives the row shift. The >>> 24
                    // lookups need no mask because an unsigned shift already yields 0..255, while
                    // the >> shifts are masked to drop sign bits.
                    kp = T0[k & 0xFF] ^ T1[(l >> 8) & 0xFF] ^ T2[(x >> 16) & 0xFF] ^ T3[(y >>> 24)] ^ wr[r];
                    lp = T0[l & 0xFF] ^ T1[(x >> 8) & 0xFF] ^ T2[(y >> 16) & 0xFF] ^ T3[(k >>> 24)] ^ wr[r + 1];
                    xp = T0[x & 0xFF] ^ T1[(y >> 8) & 0xFF] ^ T2[(k >> 16) & 0xFF] ^ T3[(l >>> 24)] ^ wr[r + 2];
                    yp = T0[y & 0xFF] ^ T1[(k >> 8) & 0xFF] ^ T2[(l >> 16) & 0xFF] ^ T3[(x >>> 24)] ^ wr[r + 3];

                    k = T0[kp & 0xFF] ^ T1[(lp >> 8) & 0xFF] ^ T2[(xp >> 16) & 0xFF] ^ T3[(yp >>> 24)] ^ wr[r + 4];
                    l = T0[lp & 0xFF] ^ T1[(xp >> 8) & 0xFF] ^ T2[(yp >> 16) & 0xFF] ^ T3[(kp >>> 24)] ^ wr[r + 5];
                    x = T0[xp & 0xFF] ^ T1[(yp >> 8) & 0xFF] ^ T2[(kp >> 16) & 0xFF] ^ T3[(lp >>> 24)] ^ wr[r + 6];
                    y = T0[yp & 0xFF] ^ T1[(kp >> 8) & 0xFF] ^ T2[(lp >> 16) & 0xFF] ^ T3[(xp >>> 24)] ^ wr[r + 7];
                }
                // Round 9, using words 36 to 39.
                kp = T0[k & 0xFF] ^ T1[(l >> 8) & 0xFF] ^ T2[(x >> 16) & 0xFF] ^ T3[(y >>> 24)] ^ wr[36];
                lp = T0[l & 0xFF] ^ T1[(x >> 8) & 0xFF] ^ T2[(y >> 16) & 0xFF] ^ T3[(k >>> 24)] ^ wr[37];
                xp = T0[x & 0xFF] ^ T1[(y >> 8) & 0xFF] ^ T2[(k >> 16) & 0xFF] ^ T3[(l >>> 24)] ^ wr[38];
                yp = T0[y & 0xFF] ^ T1[(k >> 8) & 0xFF] ^ T2[(l >> 16) & 0xFF] ^ T3[(x >>> 24)] ^ wr[39];

                // The last round uses S-box bytes alone, with no column mixing, and adds words 40
                // to 43. The result in k, l, x and y is this block's keystream and the next
                // block's input.
                k = ((sbox[(kp & 0xFF)] & 0x000000FF) ^ (((sbox[(lp >> 8) & 0xFF] & 0x000000FF)) << 8) ^ (((sbox[(xp >> 16) & 0xFF] & 0x000000FF)) << 16)
                        ^ (sbox[(yp >>> 24)] << 24)) ^ wr[40];
                l = ((sbox[(lp & 0xFF)] & 0x000000FF) ^ (((sbox[(xp >> 8) & 0xFF] & 0x000000FF)) << 8) ^ (((sbox[(yp >> 16) & 0xFF] & 0x000000FF)) << 16)
                        ^ (sbox[(kp >>> 24)] << 24)) ^ wr[41];
                x = ((sbox[(xp & 0xFF)] & 0x000000FF) ^ (((sbox[(yp >> 8) & 0xFF] & 0x000000FF)) << 8) ^ (((sbox[(kp >> 16) & 0xFF] & 0x000000FF)) << 16)
                        ^ (sbox[(lp >>> 24)] << 24)) ^ wr[42];
                y = ((sbox[(yp & 0xFF)] & 0x000000FF) ^ (((sbox[(kp >> 8) & 0xFF] & 0x000000FF)) << 8) ^ (((sbox[(lp >> 16) & 0xFF] & 0x000000FF)) << 16)
                        ^ (sbox[(xp >>> 24)] << 24)) ^ wr[43];
            }

            char v;
            // Each 32-bit word yields two characters: even positions take the high 16 bits and odd
            // positions the low 16 bits, because the char cast keeps only the low 16 bits of the
            // shifted value. For example, i = 3 uses the low half of l, and i = 8 uses the high
            // half of k from the second block.
            switch (i % 8) {
                default:
                    break;
                case 0:
                    v = chars[i];
                    chars[i] = (char) (v ^ (k >> 16));
                    break;
                case 1:
                    v = chars[i];
                    chars[i] = (char) (v ^ k);
                    break;
                case 2:
                    v = chars[i];
                    chars[i] = (char) (v ^ (l >> 16));
                    break;
                case 3:
                    v = chars[i];
                    chars[i] = (char) (v ^ l);
                    break;
                case 4:
                    v = chars[i];
                    chars[i] = (char) (v ^ (x >> 16));
                    break;
                case 5:
                    v = chars[i];
                    chars[i] = (char) (v ^ x);
                    break;
                case 6:
                    v = chars[i];
                    chars[i] = (char) (v ^ (y >> 16));
                    break;
                case 7:
                    v = chars[i];
                    chars[i] = (char) (v ^ y);
                    break;
            }
        }
        // Returns a new String and leaves the argument untouched, because toCharArray works on a
        // fresh array.
        return new String(chars);
    }


    /**
     * Same layout as cipherState, kept separate so decryptFallbackString builds and holds its own
     * tables and frame index.
     */
    private static Object[] fallbackCipherState;

    /**
     * Same right rotation as rotWord; with shift 8 it moves the low byte to the top.
     */
    private static final int rotateRightBits(int value, int shift) {
        return (value << (-shift)) | (value >>> shift);
    }

    /**
     * Byte-wise S-box substitution, identical to subWord.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        try {
            return ((sbox[word & 0xFF] & 0x000000FF)
                    | (((int) (sbox[(word >> 8) & 0xFF]) & 0x000000FF) << 8)
                    | (((int) (sbox[(word >> 16) & 0xFF]) & 0x000000FF) << 16)
                    | (sbox[(word >> 24) & 0xFF] << 24));
        } catch (Exception e) {
            return sbox[word & 0x7F] >> 8;
        }
    }

    /**
     * Same table and key-schedule construction as initCipherTables, written to
     * fallbackCipherState. It runs only when that field is null.
     */
    private static final void initFallbackCipherTables() {
        int rounds = 0;

        // Variable tables
        int exp[] = new int[256];
        byte[] sbox = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] rcon = new int[30];

        // Powers of the generator 3 in GF(2^8)
        int expX = 1;
        // Powers of 3 as above; for example, exp[4] = 15 * 3 = 15 ^ 30 = 17.
        for (int i = 0; i < 256; i++) {
            exp[i] = expX;
            int s = (expX << 1) ^ ((expX >>> 7) * 0x11B);
            expX ^= s;
        }

        // Generate the S-Box; 0x00 is not reached by the loop and maps to 0x63
        sbox[0] = 0x63;
        // Same inverse-and-affine step; index 0 has no inverse, so it is set by hand above.
        for (int i = 0; i < 255; i++) {
            int srcVal = exp[255 - i];
            srcVal |= (srcVal << 8);

            int destVal = srcVal ^ (srcVal >> 4) ^ (srcVal >> 5) ^ (srcVal >> 6) ^ (srcVal >> 7);
            destVal ^= 0x63;
            destVal &= 0xFF;
            sbox[exp[i]] = (byte) destVal;
        }

        // Fill the Ti[] tables with round-independent transformations for 32-bit configurations
        for (int i = 0; i < 256; i++) {
            int x = (sbox[i] & 0x000000FF);

            int x2 = x << 1;
            if (x2 >= 0x100)    /* field multiplication in GF(2^8) */
                x2 ^= 0x11B;

            int x3 = x2 ^ x;

            // Same packing; for s = 0x7C (sbox[1]), x2 = 0xF8 and x3 = 0x84, so T0[1] =
            // 0x847C7CF8.
            T0[i] = ((x3 << 24) | (x << 16) | (x << 8) | x2) & 0xFFFFFFFF;

            T1[i] = (T0[i] << 8) | ((T0[i] >>> 24) & 0xFF);
            T2[i] = (T0[i] << 16) | ((T0[i] >>> 16) & 0xFFFF);
            T3[i] = (T0[i] << 24) | ((T0[i] >>> 8) & 0xFFFFFF);
        }
        // Round constants
        int roundConst = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = roundConst;

            roundConst = (roundConst << 1) ^ (0x11B * (roundConst >>> 7));
        }

        byte[] keyBytes = new byte[16];

        try {
            keyBytes[0] = 0x00;
            keyBytes[1] = 0x00;
            keyBytes[2] = 0x00;
            keyBytes[3] = 0x00;
            keyBytes[4] = 0x00;
            keyBytes[5] = 0x00;
            keyBytes[6] = 0x00;
            keyBytes[7] = 0x00;
        } finally {
            keyBytes[8] = 0x00;
            keyBytes[9] = 0x00;
            keyBytes[10] = 0x00;
            keyBytes[11] = 0x00;
            keyBytes[12] = 0x00;
            keyBytes[13] = 0x00;
            keyBytes[14] = 0x00;
            keyBytes[15] = 0x00;
        }

        // Byte array length
        int KEY_LENGTH = keyBytes.length;

        // Again 10 rounds and 44 schedule words.
        rounds = KEY_LENGTH / 4 + 6;
        int w[] = new int[(rounds + 1) * 4];

// Load the key as little-endian words
        for (int k = 0, t = 0; t < KEY_LENGTH; k++, t += 4) {
            int tmp = (keyBytes[t] & 0x000000FF) | ((keyBytes[t + 1] & 0x000000FF) << 8)
                    | ((keyBytes[t + 2] & 0x000000FF) << 16) | (keyBytes[t + 3] << 24);
            w[((k >> 2) * 4) + (k & 3)] = tmp;
        }

// Create roundkeys
        int t = 0;
        int X = 0, Y = 0;
        // Same expansion; t = 8 takes word 7, rotates and substitutes it, XORs rcon[1] = 2, then
        // XORs word 4.
        for (t = (KEY_LENGTH / 4); t < 4 * (rounds + 1); t++) {
            X = w[((((t - 1) >> 2) * 4) + ((t - 1) & 3))];

            if (t % (KEY_LENGTH / 4) == 0) {
                X = substituteWord(sbox, rotateRightBits(X, 8)) ^ rcon[t / (KEY_LENGTH / 4) - 1];
            } else if ((KEY_LENGTH / 4) > 6 && t % (KEY_LENGTH / 4) == 4) {
                X = substituteWord(sbox, X);
            }

            Y = w[(((t - (KEY_LENGTH / 4)) >> 2) * 4) + ((t - (KEY_LENGTH / 4)) & 3)];
            w[((t >> 2) * 4) + (t & 3)] = Y ^ X;
        }

// Mask combined with the caller hash to form the first block
        int[] key_mask = new int[4];
        key_mask[0] = 0x00000000;
        key_mask[1] = 0x00000000;
        key_mask[2] = 0x00000000;
        key_mask[3] = 0x00000000;

        // Stored only after every table is built; slot 7 is set next by recordFallbackCallerIndex.
        fallbackCipherState = new Object[]{
                sbox,
                T0,
                T1,
                T2,
                T3,
                w,
                key_mask,
                null
        };

        recordFallbackCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void recordFallbackCallerIndex() {
        // Same scan as recordCallerIndex but matched against its own hash constant, so the two
        // helpers can settle on different depths.
        fallbackCipherState[7] = 3; // the fallback depth, kept when no frame matches
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int callerHash = -388718990;
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    fallbackCipherState[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == callerHash) {
                        fallbackCipherState[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            fallbackCipherState[7] = 3;
        }
    }

    // XORs the characters with a keystream made by repeatedly encrypting a block seeded from a stack frame hash
    final static String decryptFallbackString(String cipherText) {
        int i, j, k, l, x, y;
        // The first call builds fallbackCipherState, and later calls reuse it.
        if (fallbackCipherState == null) initFallbackCipherTables();

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The seed comes from the frame at this helper's own stored index, independent of the
        // index decrypt uses.
        int hashCode = (stackTrace[(int) fallbackCipherState[7]].getClassName() + stackTrace[(int) fallbackCipherState[7]].getMethodName()).hashCode();

        k = hashCode ^ ((int[]) fallbackCipherState[6])[0];
        l = hashCode ^ ((int[]) fallbackCipherState[6])[1];
        x = hashCode ^ ((int[]) fallbackCipherState[6])[2];
        y = hashCode ^ ((int[]) fallbackCipherState[6])[3];

        int[] wr = (int[]) fallbackCipherState[5];
        int[] T0 = (int[]) fallbackCipherState[1];
        int[] T1 = (int[]) fallbackCipherState[2];
        int[] T2 = (int[]) fallbackCipherState[3];
        int[] T3 = (int[]) fallbackCipherState[4];
        byte[] sbox = (byte[]) fallbackCipherState[0];

        char[] chars = cipherText.toCharArray();
        for (i = 0, j = chars.length; i < j; i++) {
            // A new block every eight characters, chained from the previous block as in decrypt.
            if (i % 8 == 0) {
                int kp = 0, lp = 0, xp = 0, yp = 0;
                k ^= wr[0];
                l ^= wr[1];
                x ^= wr[2];
                y ^= wr[3];
                // Rounds 1 to 8 run in pairs here, followed by round 9 and the S-box-only final
                // round below.
                for (int r = 4; r < 4 + 16 * 2; r += 8) {
                    kp = T0[k & 0xFF] ^ T1[(l >> 8) & 0xFF] ^ T2[(x >> 16) & 0xFF] ^ T3[(y >>> 24)] ^ wr[r];
                    lp = T0[l & 0xFF] ^ T1[(x >> 8) & 0xFF] ^ T2[(y >> 16) & 0xFF] ^ T3[(k >>> 24)] ^ wr[r + 1];
                    xp = T0[x & 0xFF] ^ T1[(y >> 8) & 0xFF] ^ T2[(k >> 16) & 0xFF] ^ T3[(l >>> 24)] ^ wr[r + 2];
                    yp = T0[y & 0xFF] ^ T1[(k >> 8) & 0xFF] ^ T2[(l >> 16) & 0xFF] ^ T3[(x >>> 24)] ^ wr[r + 3];

                    k = T0[kp & 0xFF] ^ T1[(lp >> 8) & 0xFF] ^ T2[(xp >> 16) & 0xFF] ^ T3[(yp >>> 24)] ^ wr[r + 4];
                    l = T0[lp & 0xFF] ^ T1[(xp >> 8) & 0xFF] ^ T2[(yp >> 16) & 0xFF] ^ T3[(kp >>> 24)] ^ wr[r + 5];
                    x = T0[xp & 0xFF] ^ T1[(yp >> 8) & 0xFF] ^ T2[(kp >> 16) & 0xFF] ^ T3[(lp >>> 24)] ^ wr[r + 6];
                    y = T0[yp & 0xFF] ^ T1[(kp >> 8) & 0xFF] ^ T2[(lp >> 16) & 0xFF] ^ T3[(xp >>> 24)] ^ wr[r + 7];
                }
                kp = T0[k & 0xFF] ^ T1[(l >> 8) & 0xFF] ^ T2[(x >> 16) & 0xFF] ^ T3[(y >>> 24)] ^ wr[36];
                lp = T0[l & 0xFF] ^ T1[(x >> 8) & 0xFF] ^ T2[(y >> 16) & 0xFF] ^ T3[(k >>> 24)] ^ wr[37];
                xp = T0[x & 0xFF] ^ T1[(y >> 8) & 0xFF] ^ T2[(k >> 16) & 0xFF] ^ T3[(l >>> 24)] ^ wr[38];
                yp = T0[y & 0xFF] ^ T1[(k >> 8) & 0xFF] ^ T2[(l >> 16) & 0xFF] ^ T3[(x >>> 24)] ^ wr[39];

                k = ((sbox[(kp & 0xFF)] & 0x000000FF) ^ (((sbox[(lp >> 8) & 0xFF] & 0x000000FF)) << 8) ^ (((sbox[(xp >> 16) & 0xFF] & 0x000000FF)) << 16)
                        ^ (sbox[(yp >>> 24)] << 24)) ^ wr[40];
                l = ((sbox[(lp & 0xFF)] & 0x000000FF) ^ (((sbox[(xp >> 8) & 0xFF] & 0x000000FF)) << 8) ^ (((sbox[(yp >> 16) & 0xFF] & 0x000000FF)) << 16)
                        ^ (sbox[(kp >>> 24)] << 24)) ^ wr[41];
                x = ((sbox[(xp & 0xFF)] & 0x000000FF) ^ (((sbox[(yp >> 8) & 0xFF] & 0x000000FF)) << 8) ^ (((sbox[(kp >> 16) & 0xFF] & 0x000000FF)) << 16)
                        ^ (sbox[(lp >>> 24)] << 24)) ^ wr[42];
                y = ((sbox[(yp & 0xFF)] & 0x000000FF) ^ (((sbox[(kp >> 8) & 0xFF] & 0x000000FF)) << 8) ^ (((sbox[(lp >> 16) & 0xFF] & 0x000000FF)) << 16)
                        ^ (sbox[(xp >>> 24)] << 24)) ^ wr[43];
            }

            char v;
            // Same mapping of block halves to character positions as in decrypt.
            switch (i % 8) {
                default:
                    break;
                case 0:
                    v = chars[i];
                    chars[i] = (char) (v ^ (k >> 16));
                    break;
                case 1:
                    v = chars[i];
                    chars[i] = (char) (v ^ k);
                    break;
                case 2:
                    v = chars[i];
                    chars[i] = (char) (v ^ (l >> 16));
                    break;
                case 3:
                    v = chars[i];
                    chars[i] = (char) (v ^ l);
                    break;
                case 4:
                    v = chars[i];
                    chars[i] = (char) (v ^ (x >> 16));
                    break;
                case 5:
                    v = chars[i];
                    chars[i] = (char) (v ^ x);
                    break;
                case 6:
                    v = chars[i];
                    chars[i] = (char) (v ^ (y >> 16));
                    break;
                case 7:
                    v = chars[i];
                    chars[i] = (char) (v ^ y);
                    break;
            }
        }
        // Returns the transformed copy; calling it again on the result from the same stack
        // position restores the input.
        return new String(chars);
    }

}
