package com.dorbefen.locationmanager.logger;

public class StringDecryptor
{
    private final static int rotateRight(int i, int distance)
    {
        // A negative distance works because Java uses only the low 5 bits of a shift count. So -8
        // acts as 24.
        return ((i >>> distance) | (i << -distance));
    }
    private final static int substituteWord(byte[] sbox, int i)
    {
        // The top byte needs no & 0xFF because << 24 shifts out any sign-extension bits.
        return ((sbox [(i >> 24) & 0xFF] <<24) | ((sbox [(i >> 16) & 0xFF] & 0xFF) <<16) | ((sbox [(i >> 8) & 0xFF] & 0xFF) <<8) | (sbox [i&0xFF] & 0xFF));
    }
    private final static void initializeTables()
    {
        byte[] sbox;
        int[] rcon;
        {
            int[] exp = new int[256];
            int i = 1;
            int next;
            int ictr;
            for (ictr = 0; ictr < 256; ictr++)
            {
                exp [ictr] = i;
                next = i << 1;
                // Multiplying by 3 in GF(2^8) as i ^ (i << 1), with 0x11b reducing any overflow
                // past bit 7. This gives the powers of 3 for exp.
                i = (i ^ next) ^ (((int)(i >>> 7)) * 0x11b);
            }
            sbox = new byte[256];
            sbox [0] = 0x63;
            ictr = 0;
            while (ictr < 255)
            {
                // exp[255 - ictr] is the multiplicative inverse of exp[ictr]. Zero has no inverse,
                // which is why sbox[0] is set directly above.
                i = exp [(255-ictr)];
                next = (i << 8) | i;
                // Affine step. Doubling the byte into next lets the right shifts act as 8-bit
                // rotations, and the cast to byte drops the upper bits.
                sbox [exp [ictr]] = (byte)((next ^ (next >> 4) ^ (next >> 5) ^ (next >> 6) ^ (next >> 7)) ^ 0x63);
                ictr ++;
            }
        }
        int[] table3 = new int [256];
        int[] table2 = new int [256];
        int[] table1 = new int [256];
        int[] table0 = new int [256];
        {
            int ictr, i;
            for (ictr = 0; ictr < 256; ictr++)
            {
                i = sbox [ictr] & 0xFF;
                int x2 = (i << 1) ^ (((int)(i >>> 7)) * 0x11b);
                // Packs the column multipliers 3, 1, 1, 2 for one sbox output. table1..table3 are
                // the same word rotated by 8, 16 and 24 bits.
                table0[ictr] = ((i ^ x2) << 24) ^ (i << 16) ^ (i << 8) ^ x2;
                table1[ictr] = (table0[ictr]<<8) | (table0[ictr]>>>-8);
                table2[ictr] = (table0[ictr]<<16) | (table0[ictr]>>>-16);
                table3[ictr] = (table0[ictr]<<24) | (table0[ictr]>>>-24);
            }
            rcon = new int[30];
            ictr = 1;
            for (i = 0; i < 30; i++)
            {
                rcon[i] = ictr;
                ictr = ((ictr << 1) ^ (((int)(ictr >>> 7)) * 0x11b));
            }
        }
        // Placeholder key bytes.
        byte[] key_data = new byte[] {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
        };
        // This counts the key in 32-bit words, which is 4 for a 16-byte key. It is not a round
        // count. numRowsE then becomes 10 rounds and intLength 44 words.
        int numRounds = key_data.length >> 2;
        int numRowsE = numRounds + 6;
        int intLength = (numRowsE + 1) << 2;
        int[] w = new int[intLength];
        // ((j >> 2) << 2) + (j & 3) equals j, so words are stored in order, little-endian from
        // key_data.
        for (int j = 0, byte_i = 0; byte_i < key_data.length; j++, byte_i += 4)
            w[((j >> 2) << 2) + (j & 3)] = (key_data[byte_i] & 0xFF) | ((key_data[byte_i + 1] & 0xFF) << 8) | ((key_data[byte_i + 2] & 0xFF) << 16) | (key_data[byte_i + 3] << 24);
        for (int i = numRounds; i < intLength; i++)
        {
            int tmp = w[(((i - 1) >> 2) << 2) + ((i - 1) & 3)];
            // Every numRounds words, the previous word is rotated, substituted and XORed with a
            // round constant. rcon holds 30 entries, more than the 10 used here.
            if (i % numRounds == 0)
            {
                tmp = substituteWord(sbox, rotateRight(tmp, 8));
                tmp ^= rcon[(i / numRounds) - 1];
            }
            else if (numRounds > 6 && i % numRounds == 4)
                tmp = substituteWord(sbox, tmp);
            w[((i >> 2) << 2) + (i & 3)] = w[(((i - numRounds) >> 2) << 2) + ((i - numRounds) & 3)] ^ tmp;
        }
        int[] config = new int[4];
        config[0] = 1522235320;
        config[1] = 1614426292;
        config[2] = 744675859;
        config[3] = 1125310370;
        tables = new Object[8];
        tables [0] = sbox;
        tables [1] = table0;
        tables [2] = table1;
        tables [3] = table2;
        tables [4] = table3;
        tables [5] = w;
        tables [6] = config;
        locateCallerIndex();
    }
    // Stores the stack depth of the frame whose class and method name hash to the expected value.
    private final static void locateCallerIndex()
    {
        tables[7] = 3; // the fallback depth, kept when no frame matches
        try
        {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            int length = ste.length;
            String callerName;
            for (int i = 1; i < length; i++)
            {
                callerName = "";
                try
                {
                    callerName = ste [i].getClassName() + ste [i].getMethodName();
                }
                catch (Exception e)
                {
                    // If the name lookup fails, tables[7] gets a fallback depth. A later frame
                    // that matches still overwrites it.
                    tables [7] = 4;
                }
                finally
                {
                    if (callerName.hashCode() == -484092040)
                    {
                        tables [7] = i;
                        return;
                    }
                }
            }
        }
        catch (Exception e)
        {
            tables [7] = 3;
        }
    }

    // The key stream is the AES encryption of a block seeded from the calling frame's class and method name.
    static final String decrypt(String cipherText)
    {
        // Tables are built lazily on the first call. locateCallerIndex runs at that first call's
        // depth, which fixes tables[7] for all later calls.
        if (tables == null)
            initializeTables();
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // The frame index found at initialization is reused here, so decrypt must be reached
        // through the same call depth every time. If the depth differs, a different frame's name
        // seeds the key stream and the output changes.
        int hashCode = (ste [(int)tables [7]].getClassName() + ste [(int)tables [7]].getMethodName()).hashCode();
        int k0 = hashCode ^ (((int[])tables [6]) [0]);
        int k1 = hashCode ^ (((int[])tables [6]) [1]);
        int k2 = hashCode ^ (((int[])tables [6]) [2]);
        int k3 = hashCode ^ (((int[])tables [6]) [3]);
        int[] w = ((int[])tables [5]);
        int[] table0 = ((int[])tables [1]);
        int[] table1 = ((int[])tables [2]);
        int[] table2 = ((int[])tables [3]);
        int[] table3 = ((int[])tables [4]);
        byte[] sbox = ((byte[])tables [0]);
        // An empty string skips the loop and returns an empty string, without ever running the
        // block step.
        char[] plainText = cipherText.toCharArray();
        {
            int intLength = plainText.length;
            for (int i = 0; i < intLength; i ++) {
                // A new 128-bit block is produced every 8 chars. The previous block's output,
                // k0..k3, is fed back as the next input, so a char's result depends on its
                // position in the string.
                if (i % 8 == 0) {
                    int a0 = k0 ^ w [0];
                    int a1 = k1 ^ w [1];
                    int a2 = k2 ^ w [2];
                    int a3 = k3 ^ w [3];
                    int b0 = 0;
                    int b1 = 0;
                    int b2 = 0;
                    int t = 4;
                    // Each pass runs two full rounds, one into b0..b2 and a3 and one back into
                    // a0..a3. Four passes give 8 rounds, and the round after the loop makes 9,
                    // followed by the final round.
                    for (int round = 1; round < 5; round++) {
                        b0 = table0 [a0 & 255] ^ table1 [(a1 >> 8) & 255] ^ table2 [(a2 >> 16) & 255] ^ table3 [(a3 >>> 24)] ^ w [t++];
                        b1 = table0 [a1 & 255] ^ table1 [(a2 >> 8) & 255] ^ table2 [(a3 >> 16) & 255] ^ table3 [(a0 >>> 24)] ^ w [t++];
                        b2 = table0 [a2 & 255] ^ table1 [(a3 >> 8) & 255] ^ table2 [(a0 >> 16) & 255] ^ table3 [(a1 >>> 24)] ^ w [t++];
                        a3 = table0 [a3 & 255] ^ table1 [(a0 >> 8) & 255] ^ table2 [(a1 >> 16) & 255] ^ table3 [(a2 >>> 24)] ^ w [t++];
                        a0 = table0 [b0 & 255] ^ table1 [(b1 >> 8) & 255] ^ table2 [(b2 >> 16) & 255] ^ table3 [(a3 >>> 24)] ^ w [t++];
                        a1 = table0 [b1 & 255] ^ table1 [(b2 >> 8) & 255] ^ table2 [(a3 >> 16) & 255] ^ table3 [(b0 >>> 24)] ^ w [t++];
                        a2 = table0 [b2 & 255] ^ table1 [(a3 >> 8) & 255] ^ table2 [(b0 >> 16) & 255] ^ table3 [(b1 >>> 24)] ^ w [t++];
                        a3 = table0 [a3 & 255] ^ table1 [(b0 >> 8) & 255] ^ table2 [(b1 >> 16) & 255] ^ table3 [(b2 >>> 24)] ^ w [t++];
                    }
                    b0 = table0 [a0 & 255] ^ table1 [(a1 >> 8) & 255] ^ table2 [(a2 >> 16) & 255] ^ table3 [(a3 >>> 24)] ^ w [t++];
                    b1 = table0 [a1 & 255] ^ table1 [(a2 >> 8) & 255] ^ table2 [(a3 >> 16) & 255] ^ table3 [(a0 >>> 24)] ^ w [t++];
                    b2 = table0 [a2 & 255] ^ table1 [(a3 >> 8) & 255] ^ table2 [(a0 >> 16) & 255] ^ table3 [(a1 >>> 24)] ^ w [t++];
                    a3 = table0 [a3 & 255] ^ table1 [(a0 >> 8) & 255] ^ table2 [(a1 >> 16) & 255] ^ table3 [(a2 >>> 24)] ^ w [t++];
                    // The final round uses the plain sbox with no column mixing. It consumes
                    // w[40..43], so t ends at 44, exactly the schedule length.
                    k0 = w [t++] ^ ((sbox [b0 & 255] & 255) | ((sbox [(b1 >> 8) & 255] & 255) << 8) | ((sbox [(b2 >> 16) & 255] & 255) << 16) | (sbox [(a3 >>> 24)] << 24));
                    k1 = w [t++] ^ ((sbox [b1 & 255] & 255) | ((sbox [(b2 >> 8) & 255] & 255) << 8) | ((sbox [(a3 >> 16) & 255] & 255) << 16) | (sbox [(b0 >>> 24)] << 24));
                    k2 = w [t++] ^ ((sbox [b2 & 255] & 255) | ((sbox [(a3 >> 8) & 255] & 255) << 8) | ((sbox [(b0 >> 16) & 255] & 255) << 16) | (sbox [(b1 >>> 24)] << 24));
                    k3 = w [t++] ^ ((sbox [a3 & 255] & 255) | ((sbox [(b0 >> 8) & 255] & 255) << 8) | ((sbox [(b1 >> 16) & 255] & 255) << 16) | (sbox [(b2 >>> 24)] << 24));
                }
                switch (i % 8) {
                    case 0:
                        // Each 32-bit word yields two chars, the high 16 bits for even slots and
                        // the low 16 bits for odd slots. For i = 8, a fresh block is made and slot
                        // 0 uses k0 >> 16.
                        plainText[i] = (char)(k0 >> 16 ^ plainText[i]); break;
                    case 1:
                        plainText[i] = (char)(k0 ^ plainText[i]); break;
                    case 2:
                        plainText[i] = (char)(k1 >> 16 ^ plainText[i]); break;
                    case 3:
                        plainText[i] = (char)(k1 ^ plainText[i]); break;
                    case 4:
                        plainText[i] = (char)(k2 >> 16 ^ plainText[i]); break;
                    case 5:
                        plainText[i] = (char)(k2 ^ plainText[i]); break;
                    case 6:
                        plainText[i] = (char)(k3 >> 16 ^ plainText[i]); break;
                    case 7:
                        plainText[i] = (char)(k3 ^ plainText[i]); break;
                }
            }
        }
        return new String(plainText);
    }
    private static Object[] tables;
}
