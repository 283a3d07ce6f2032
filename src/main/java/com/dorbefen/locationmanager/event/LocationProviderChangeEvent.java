/*
 * Takes a snapshot of whether a permission is granted and whether two location providers are
 * enabled, and turns that snapshot into JSON. The permission name, the provider names and the JSON
 * keys each come from decryptString, and that result is passed through StartedEvent.decryptString.
 * decryptString builds AES-128 tables and round keys once, on first use. It then XORs each
 * character with a keystream made by encrypting a seed mixed with the hash of one stack frame's
 * class and method names. locateCallerFrame picks that frame's depth during table setup, so
 * initTables runs before any keystream is made.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProviderChangeEvent {
    /**
     * These three fields are read once in the constructor and never refreshed, so a later provider
     * or permission change needs a new event.
     */
    private boolean gpsEnabled;
    private boolean networkEnabled;
    private int permissionStatus;

    /**
     * Status codes used by toJson: denied maps to 2, granted to 3, and any other permission result
     * to 0.
     */
    private static int grantedStatus = 3;
    private static int deniedStatus  = 2;

    // sbox, t1, t2, t3, t4, round keys, keystream seed, call-stack index
    private static Object[] tables;

    /**
     * Queries the permission first, then the two providers, through the given LocationManager and
     * Context.
     */
    public LocationProviderChangeEvent(LocationManager locationManager, Context context) {
        permissionStatus = ContextCompat.checkSelfPermission(context, StartedEvent.decryptString(decryptString("")));
        gpsEnabled = locationManager.isProviderEnabled(StartedEvent.decryptString(decryptString("")));
        networkEnabled = locationManager.isProviderEnabled(StartedEvent.decryptString(decryptString("")));
    }
    public boolean isGpsEnabled() {
        return gpsEnabled;
    }
    public boolean isNetworkEnabled() {
        return networkEnabled;
    }
    public boolean isLocationEnabled() {
        return gpsEnabled || networkEnabled;
    }
    public boolean hasPermission() {
        return (permissionStatus == PackageManager.PERMISSION_GRANTED);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        // For example, PERMISSION_DENIED (-1) gives 2 and PERMISSION_GRANTED (0) gives 3; the 0
        // default covers any other value.
        int status = 0;
        if (permissionStatus == PackageManager.PERMISSION_DENIED) {
            status = deniedStatus;
        } else if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            status = grantedStatus;
        }

        // If a put fails, the error is logged and the object is returned holding only the keys
        // added before the failure.
        try {
            json.put(StartedEvent.decryptString(decryptString("")), networkEnabled);
            json.put(StartedEvent.decryptString(decryptString("")), gpsEnabled);
            json.put(StartedEvent.decryptString(decryptString("")), isLocationEnabled());
            json.put(StartedEvent.decryptString(decryptString("")), status);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }

    /**
     * Java masks shift counts to five bits, so -shift acts as 32-shift; for example,
     * rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int v, int shift) {
        return (v >>> shift) | (v << (-shift));
    }

    // applies the S-box to each byte of the word
    private static final int subWord(byte[] sboxp, int v) {
        // The top byte needs no 0xff mask because shifting it left by 24 discards its
        // sign-extension bits.
        return (sboxp[v & 0xff] & 0xff) | ((sboxp[(v >> 8) & 0xff] & 0xff) << 8)
                | ((sboxp[(v >> 16) & 0xff] & 0xff) << 16) | (sboxp[(v >> 24) & 0xff] << 24);
    }

    private static final void initTables() {
        int[] alog = new int[256];
        byte[] sbox = new byte[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] t4 = new int[256];
        int[] rcon = new int[30];
        int j, tt;

        // compute exp table (powers of 3 in GF(2^8))
        for (j=0,tt=1;j<256;j++) {
            alog[j] = tt;
            // Multiplies by 3 in GF(2^8), reducing by 283 (0x11B) when bit 8 is set, so the
            // sequence runs 1, 3, 5, 15 and so on.
            tt = tt^((tt<<1) ^ ((tt>>>7) * 283));
        }

        // compute affine transform of the multiplicative inverse
        sbox[0] = 99;
        for (j=0;j<255;j++) {
            // 3^j times 3^(255-j) equals 3^255, which is 1, so this entry is the inverse of
            // alog[j].
            int inverse = alog[255-j];
            // Duplicating the byte makes the right shifts act as 8-bit rotations; the byte cast
            // then keeps only the low 8 bits.
            int x = inverse | (inverse << 8);
            sbox[alog[j]] = (byte)(x ^ ((x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 0x63);
        }

        // matrix multiplication in GF(2^8)
        // Rijndael specific - 2 1 1 3 matrix
        for (j=0;j<256;j++) {
            int s = sbox[j] & 0xff;
            // s2 is s times 2 in GF(2^8); s ^ s2 is s times 3.
            int s2 = (s << 1) ^ ((s >>> 7) * 283);
            int t = ((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2;
            t1[j] = t;
            // Each further table is the previous column rotated by one more byte, because a shift
            // of -8 acts as 24.
            t2[j] = (t << 8) | (t >>> -8);
            t3[j] = (t << 16) | (t >>> -16);
            t4[j] = (t << 24) | (t >>> -24);
        }

        for (j=0,tt=1;j<30;j++) {
            rcon[j] = tt;
            // Successive doublings in GF(2^8): 1, 2, 4 up to 0x80, then 0x1B and 0x36.
            tt = (tt << 1) ^ ((tt >>> 7) * 283);
        }

        // AES standard (Rijndael)
        byte[] key = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };

        // With Nr = 10 this holds 44 words, which is eleven 4-word round keys.
        int[] tk = new int[4*(Nr+1)];
        int i=0,k;
        for(j=0;j<16;) {
            // Bytes are packed little-endian, so key[j] lands in the low byte of the word.
            tk[i] = (0xFF & key[j]) | ((0xFF & key[j+1])<<8) | ((0xFF & key[j+2])<<16) | (key[j+3]<<24);
            i++;
            j+=4;
        }
        int temp;
        k = 4;
        for(j=k;j<tk.length;j++) {
            temp = tk[j-1];
            if((j % k) == 0) {
                // At the start of each 4-word group, the previous word is rotated, substituted and
                // XORed with that group's round constant.
                temp = (subWord(sbox, rotateRight(temp, 8))) ^ rcon[(j/k)-1];
            } else if((k>6) && (j%k)==4) {
                temp = subWord(sbox, temp);
            }
            tk[j] = tk[j-k] ^ temp;
        }
        int[] seed = new int[]{ 0, 0, 0, 0 };
        tables = new Object[]{ sbox, t1, t2, t3, t4, tk, seed, null };
        locateCallerFrame();
    }

    /**
     * Ten rounds: this sizes the round-key array and bounds the round loop in decryptString.
     */
    private static final int Nr = 10;

    // finds the stack frame whose class and method name hash to the expected value
    private static final void locateCallerFrame() {
        tables[7] = 3; // the fallback depth, kept when no frame matches
        try {
            final StackTraceElement[] e = Thread.currentThread().getStackTrace();
            // Index 0 is skipped; the loop stops at the first frame whose class name plus method
            // name hashes to the constant.
            for (int i = 1, imax = e.length; i < imax; i++) {
                final String testName = new StringBuilder().append(e[i].getClassName()).append(e[i].getMethodName()).toString();
                if (testName.hashCode()==1142816327) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception ex) {
            tables[7] = 3;
        }
    }

    /**
     * Characters are XORed with the keystream, so applying the same keystream twice gives back the
     * input.
     */
    static final String decryptString(String ciphertext) {
        // Table setup happens once, lazily, on the first call.
        if (tables==null) {
            initTables();
        }
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        final int index = ((Integer)tables[7]).intValue();
        // Keys the keystream to the class and method names of the frame at the stored depth, so
        // the output depends on which code sits at that depth in the call stack.
        final int hash = new StringBuilder().append(ste[index].getClassName()).append(ste[index].getMethodName()).toString().hashCode();
        final int[] k1 = (int[])tables[6], key = (int[])tables[5], t1 = (int[])tables[1], t2 = (int[])tables[2], t3 = (int[])tables[3], t4 = (int[])tables[4];
        final byte[] s = (byte[])tables[0];
        // The starting block is the seed with every word XORed with that hash.
        int k1a = hash^k1[0], k1b = hash^k1[1], k1c = hash^k1[2], k1d = hash^k1[3];
        final char[] b = ciphertext.toCharArray();
        for (int i=0,il=b.length; i<il; i++) {
            // Each 128-bit block gives four 32-bit words, and each word gives two 16-bit chars, so
            // each block serves 8 chars.
            final int j = i%8;
            if (j==0) {
                // next keystream block: the previous block encrypted again
                int t1i,t2i,t3i,t4i;
                // The first round key is XORed in before the rounds begin.
                t1i = k1a^key[0];
                t2i = k1b^key[1];
                t3i = k1c^key[2];
                t4i = k1d^key[3];
                int i2;
                // Nine full rounds use round keys 4 to 39; on exit i2 is 40, the offset of the
                // last round key.
                for (i2=4;i2<Nr*4;i2+=4){
                    k1a = t1[0xff&t1i]^t2[0xff&(t2i>>8)]^t3[0xff&(t3i>>16)]^t4[t4i>>>24]^key[i2+0];
                    k1b = t1[0xff&t2i]^t2[0xff&(t3i>>8)]^t3[0xff&(t4i>>16)]^t4[t1i>>>24]^key[i2+1];
                    k1c = t1[0xff&t3i]^t2[0xff&(t4i>>8)]^t3[0xff&(t1i>>16)]^t4[t2i>>>24]^key[i2+2];
                    k1d = t1[0xff&t4i]^t2[0xff&(t1i>>8)]^t3[0xff&(t2i>>16)]^t4[t3i>>>24]^key[i2+3];
                    t1i=k1a;
                    t2i=k1b;
                    t3i=k1c;
                    t4i=k1d;
                }
                // The last round uses the S-box alone, with no column mixing, then adds round keys
                // 40 to 43.
                k1a = (0xff&s[0xff&t1i]) ^ ((0xff&s[0xff&(t2i>>8)])<<8) ^ ((0xff&s[0xff&(t3i>>16)])<<16) ^ (s[t4i>>>24]<<24) ^ key[i2];
                k1b = (0xff&s[0xff&t2i]) ^ ((0xff&s[0xff&(t3i>>8)])<<8) ^ ((0xff&s[0xff&(t4i>>16)])<<16) ^ (s[t1i>>>24]<<24) ^ key[i2+1];
                k1c = (0xff&s[0xff&t3i]) ^ ((0xff&s[0xff&(t4i>>8)])<<8) ^ ((0xff&s[0xff&(t1i>>16)])<<16) ^ (s[t2i>>>24]<<24) ^ key[i2+2];
                k1d = (0xff&s[0xff&t4i]) ^ ((0xff&s[0xff&(t1i>>8)])<<8) ^ ((0xff&s[0xff&(t2i>>16)])<<16) ^ (s[t3i>>>24]<<24) ^ key[i2+3];
            }
            // Even positions take the high 16 bits of a word and odd positions the low 16 bits;
            // for example, i = 5 uses the low half of k1c.
            switch(j) {
                case 0:
                    b[i] = (char)((k1a>>16)^b[i]);
                    break;
                case 1:
                    b[i] = (char)(k1a^b[i]);
                    break;
                case 2:
                    b[i] = (char)((k1b>>16)^b[i]);
                    break;
                case 3:
                    b[i] = (char)(k1b^b[i]);
                    break;
                case 4:
                    b[i] = (char)((k1c>>16)^b[i]);
                    break;
                case 5:
                    b[i] = (char)(k1c^b[i]);
                    break;
                case 6:
                    b[i] = (char)((k1d>>16)^b[i]);
                    break;
                case 7:
                    b[i] = (char)(k1d^b[i]);
                    break;
                default:
                    break;
            }
        }
        return new String(b);
    }
}
