package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

class StringCipher {
    public static final int CODE_NONE       = 0;
    public static final int CODE_START      = 1;
    public static final int CODE_STOP       = 2;
    public static final int CODE_PAUSE      = 3;
    public static final int CODE_RESUME     = 4;
    public static final int CODE_UPDATE     = 5;
    public static final int CODE_RESET      = 6;

    public String name;
    public int type;
    public Object value;
    public Object extra;
    public Object payload;

    public String url = null;
    public Boolean persist = false;
    public Boolean forced = false;

    public StringCipher(String name, int type, Object value) {
        init(name, type, value);
    }

    public StringCipher(String name, int type, Object value, @Nullable Object extra, @Nullable String url, @Nullable Boolean persist, @Nullable Boolean forced) {
        init(name, type, value);
        this.url = url;
        // The persist, forced and extra arguments replace the field values only when they are not
        // null. A null argument keeps the default: false for persist and forced, and null for
        // extra.
        if (persist != null) {
            this.persist = persist;
        }
        if (forced != null) {
            this.forced = forced;
        }
        if (extra != null) {
            this.extra = extra;
        }
    }

    private void init(String name, int type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
        // The payload starts as the value, and setPayload can replace it later without changing
        // value.
        this.payload = this.value;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return this.payload;
    }

    // AES-128 block encryption run in output-feedback mode; each block yields the keystream for eight chars.
    private static final int rotateRight( int x, int bits ) {return x >>> bits | x << -bits;}
    private static final int substituteWord( byte[] sbox, int w ) {
        // rv is returned only when both lookups below throw.
        int rv = sbox[14] << 16;
        try{
            return (
                    sbox[ w & 0xff] & 0xff |
                    (sbox[ w >>  8 & 0xff] & 0xff) << 8 |
                    (sbox[ w >> 16 & 0xff] & 0xff) << 16 |
                    sbox[ w >> 24 & 0xff] << 24 );
        } catch(Exception e) {
            try {
                return (sbox[w & 0x7f] >> 8);
            } catch (Exception e2) {
                return rv;
            }
        }
    }

    private static Object[] tables;

    private static final void initTablesA() {
        int[] pow = new int[256];

        // pow[i] holds the i-th power of 3 in GF(2^8), reduced by the AES polynomial 0x11b. For
        // example pow[1] = 3 and pow[2] = 5.
        for (int i = 0, x = 1; i < 256; i++) {
            pow[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 0x11b;
        }

        byte[] sbox = new byte[256];
        sbox[0] = 0x63;
        // pow[255 - i] is the inverse of pow[i]. The x |= x << 8 and the shifts then perform the
        // affine step as a rotate inside 8 bits. Zero has no inverse, so sbox[0] is set to 0x63 on
        // its own.
        for (int i = 0; i < 255; i++) {
            int x = pow[255 - i];
            try {
                x |= x << 8;
            } finally {
                x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
                x ^= 0x63;
                sbox[pow[i]] = (byte)x;
            }
        }
        int[] te0 = new int[256], te1 = new int[256], te2 = new int[256], te3 = new int[256];

        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 255;
            int x = s<<1 ^ (s>>>7) * 0x11b;
            // Each entry packs the sbox value s times the MixColumns factors 3, 1, 1 and 2 into
            // one word. te1 to te3 hold the same word rotated by 8, 16 and 24 bits, so one lookup
            // per byte performs both SubBytes and MixColumns.
            int w = (s ^ x) << 24 | s << 16 | s << 8 | x;
            te0[i] = w;
            te1[i] = w<<8 | w>>>-8;
            te2[i] = w<<16 | w>>>-16;
            te3[i] = w<<24 | w>>>-24;
        }

        int rcon[] = new int[30];

        for (int i = 0, x = 1; i < 30; i++ ) {
            try {
                rcon[i] = x;
            } finally {
                // The xtime step, doubling in GF(2^8): 0x80 becomes 0x100 ^ 0x11b = 0x1b.
                x = x<<1 ^ (x>>>7) * 0x11b;
            }
        }

        byte[] keydata = new byte[]{
                (byte)0, (byte)0, (byte)0, (byte)0,
                (byte)0, (byte)0, (byte)0, (byte)0,
                (byte)0, (byte)0, (byte)0, (byte)0,
                (byte)0, (byte)0, (byte)0, (byte)0};
        int keySize = 4;
        // For a 128-bit key, keySize is 4 words, which gives 10 rounds. The schedule holds (4 + 6
        // + 1) * 4 = 44 words.
        int[] rounds = new int[(keySize + 6 + 1) * 4], W = rounds;
        for (int i = 0, ofs = 0; i < keydata.length; i += 4) {
            // Key bytes are packed little-endian into each word, which matches how the round code
            // reads bytes from the low end.
            W[(ofs >> 2) * 4 + ofs & 3] = keydata[i    ]     & 255 |
                    (keydata[i + 1] & 255) << 8 |
                    (keydata[i + 2] & 255) << 16 |
                    keydata[i + 3] << 24;

            ofs++;
        }

        for (int i = keySize, to = W.length; i < to; i++ ) {
            int tmp = W[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if(i % keySize == 0) {
                // Every fourth word is rotated, run through the sbox and XORed with a round
                // constant. The keySize > 6 branch applies only to 256-bit keys and never runs
                // when keySize is 4.
                tmp = substituteWord(sbox, rotateRight(tmp, 8)) ^ rcon[i / keySize - 1];
            } else if (keySize > 6 && i % keySize == 4) {
                tmp = substituteWord( sbox, tmp );
            }
            W[(i >> 2) * 4 + (i & 3)] = W[(i - keySize >> 2) * 4 + (i - keySize & 3)] ^ tmp;
        }

        int[] iv = new int[]{ 0, 0, 0, 0 };
        tables = new Object[]{
                sbox,
                te0,
                te1,
                te2,
                te3,
                rounds,
                iv,
                null
        };

        locateCallerFrameA();
    }

    // Stores the stack depth of the frame whose class and method name hash to the expected value.
    private static final void locateCallerFrameA(){
        tables[7] = 3; // the fallback depth, kept when no frame matches
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // The search starts at 1 to step over the getStackTrace frame itself. The first frame
            // whose class name plus method name has the expected hash sets the depth. When no
            // frame matches, tables[7] keeps the fallback depth.
            for (int i = 1, l = trace.length; i < l; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(trace[i].getClassName())
                            .append(trace[i].getMethodName());
                } catch (Exception e) {
                    // This only sets a fallback depth. The search goes on, and a later match can
                    // still overwrite it.
                    tables[7] = 4;
                }
                String r = builder.toString();

                // The match is by String.hashCode, so different frames with an equal hash are
                // taken as the same frame.
                if( r.hashCode() == 1519682887 ) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    static final String decryptA(String data) {
        // The tables are built once, on the first call, and reused by every later call.
        if (tables == null) initTablesA();

        // The key for this call is the hash of the class and method name of the stack frame at the
        // depth recorded in tables[7]. The same encoded string therefore decodes differently
        // depending on where it is called from, so moving the call to another method or changing
        // the call depth changes the result.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        // The depth is fixed by the first call, through locateCallerFrameA, and later calls assume
        // the same stack shape.
        int rndIdx = (int)tables[7];
        int a =
                (trace[ rndIdx ].getClassName() +
                        trace[ rndIdx ].getMethodName()).hashCode();

        int[] iv = (int[]) tables[6];
        // The one hash is spread over all four words of the starting block. With the all-zero iv,
        // every word starts equal to the hash.
        int a0 = a ^ iv[0], a1 = a ^ iv[1], a2 = a ^ iv[2], a3 = a ^ iv[3];

        int[] rounds = (int[]) tables[5];

        int[]
                te0 = (int[]) tables[1],
                te1 = (int[]) tables[2],
                te2 = (int[]) tables[3],
                te3 = (int[]) tables[4];

        byte[] sbox = (byte[]) tables[0];

        char[]
                text = data.toCharArray();

        try {
            // Each pass of the block code encrypts the previous block and keeps the result in
            // a0..a3. This is output feedback, so each new keystream block depends on all earlier
            // ones and decoding has to start at index 0.
            for(int i = 0, len = text.length; i < len;){
                // One 128-bit block covers eight chars of 16 bits each, so a new block is computed
                // only when i is a multiple of 8.
                if ((i % 8) == 0) {
                    int
                            b0 = a0 ^ rounds[0],
                            b1 = a1 ^ rounds[1],
                            b2 = a2 ^ rounds[2],
                            b3 = a3 ^ rounds[3],
                            ctr = 4;

                    // The loop runs two rounds per pass. Starting with ctr at 4 and stopping at
                    // 36, it does rounds 1 to 8. Round 9 follows below, and the last round uses
                    // rounds[40..43], the end of the 44-word schedule.
                    while (ctr < 36) {
                        int t0 = te0[b0 & 255] ^ te1[b1 >>  8 & 255] ^ te2[b2 >> 16 & 255] ^ te3[b3 >>> 24] ^ rounds[ctr];
                        int t1 = te0[b1 & 255] ^ te1[b2 >>  8 & 255] ^ te2[b3 >> 16 & 255] ^ te3[b0 >>> 24] ^ rounds[ctr + 1];
                        int t2 = te0[b2 & 255] ^ te1[b3 >>  8 & 255] ^ te2[b0 >> 16 & 255] ^ te3[b1 >>> 24] ^ rounds[ctr + 2];
                        int t3 = te0[b3 & 255] ^ te1[b0 >>  8 & 255] ^ te2[b1 >> 16 & 255] ^ te3[b2 >>> 24] ^ rounds[ctr + 3];
                        ctr += 4;
                        b0 = te0[t0 & 255] ^ te1[t1 >>  8 & 255] ^ te2[t2 >> 16 & 255] ^ te3[t3 >>> 24] ^ rounds[ctr];
                        b1 = te0[t1 & 255] ^ te1[t2 >>  8 & 255] ^ te2[t3 >> 16 & 255] ^ te3[t0 >>> 24] ^ rounds[ctr + 1];
                        b2 = te0[t2 & 255] ^ te1[t3 >>  8 & 255] ^ te2[t0 >> 16 & 255] ^ te3[t1 >>> 24] ^ rounds[ctr + 2];
                        b3 = te0[t3 & 255] ^ te1[t0 >>  8 & 255] ^ te2[t1 >> 16 & 255] ^ te3[t2 >>> 24] ^ rounds[ctr + 3];
                        ctr += 4;
                    }

                    int t0 = te0[b0 & 255] ^ te1[b1 >>  8 & 255] ^ te2[b2 >> 16 & 255] ^ te3[b3 >>> 24] ^ rounds[ctr];
                    int t1 = te0[b1 & 255] ^ te1[b2 >>  8 & 255] ^ te2[b3 >> 16 & 255] ^ te3[b0 >>> 24] ^ rounds[ctr + 1];
                    int t2 = te0[b2 & 255] ^ te1[b3 >>  8 & 255] ^ te2[b0 >> 16 & 255] ^ te3[b1 >>> 24] ^ rounds[ctr + 2];
                    int t3 = te0[b3 & 255] ^ te1[b0 >>  8 & 255] ^ te2[b1 >> 16 & 255] ^ te3[b2 >>> 24] ^ rounds[ctr + 3];
                    ctr += 4;

                    // The last round uses only the sbox, with no column mixing, so the te tables
                    // are not used here.
                    a0 = sbox[t0 & 255] & 255 ^ (sbox[t1 >>  8 & 255] & 255) << 8 ^ (sbox[t2 >> 16 & 255] & 255) << 16 ^ sbox[t3 >>> 24] << 24 ^ rounds[ctr + 0];
                    a1 = sbox[t1 & 255] & 255 ^ (sbox[t2 >>  8 & 255] & 255) << 8 ^ (sbox[t3 >> 16 & 255] & 255) << 16 ^ sbox[t0 >>> 24] << 24 ^ rounds[ctr + 1];
                    a2 = sbox[t2 & 255] & 255 ^ (sbox[t3 >>  8 & 255] & 255) << 8 ^ (sbox[t0 >> 16 & 255] & 255) << 16 ^ sbox[t1 >>> 24] << 24 ^ rounds[ctr + 2];
                    a3 = sbox[t3 & 255] & 255 ^ (sbox[t0 >>  8 & 255] & 255) << 8 ^ (sbox[t1 >> 16 & 255] & 255) << 16 ^ sbox[t2 >>> 24] << 24 ^ rounds[ctr + 3];
                }

                try {
                  // Word a0 supplies chars 0 and 1 (high half, then low half), a1 supplies chars 2
                  // and 3, and so on. The cast to char keeps the low 16 bits, so char 0 gets a0 >>
                  // 16 and char 1 gets a0 itself. XOR undoes itself, so the same routine turns
                  // plain text into encoded text as well.
                  switch( (i % 8) ) {
                    case 7:
                      text[i] = (char)(a3 ^ text[i]);
                      break;
                    case 6:
                      text[i] = (char)(a3 >> 16 ^ text[i]);
                      break;
                    case 5:
                      text[i] = (char)(a2 ^ text[i]);
                      break;
                    case 4:
                      text[i] = (char)(a2 >> 16 ^ text[i]);
                      break;
                    case 3:
                      text[i] = (char)(a1 ^ text[i]);
                      break;
                    case 2:
                      text[i] = (char)(a1 >> 16 ^ text[i]);
                      break;
                    case 1:
                      text[i] = (char)(a0 ^ text[i]);
                      break;
                    case 0:
                      text[i] = (char)(a0 >> 16 ^ text[i]);
                      break;
                    default:
                      break;
                  }
                } catch (Exception e) {
                  // the char is left as it is
                } finally {
                  // The index advances in finally, so a char that fails is skipped rather than
                  // retried forever.
                  ++i;
                }
            }
        } catch (Exception e) {
            // return what has been decoded so far
        }
        // For an empty input the loop never runs and an empty string is returned. When part of the
        // work fails, chars that were never reached stay in their encoded form.
        String ret = new String( text );
        return ret;
    }

  private static Object[] ivTables;

  private static final void initTablesB() {
      int[] pow = new int[256];

      for(int i = 0, x = 1; i < 256; i++) {
          pow[i] = x;
          x ^= x << 1 ^ (x >>> 7) * 0x11b;
      }
 
      byte[] sbox = new byte[256];
      sbox[0] = 0x63;
      for(int i = 0; i < 255; i++) {
          int x = pow[255 - i];
          try {
            x |= x << 8;
          } finally {
            x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
            x ^= 0x63;
            sbox[pow[i]] = (byte)x;
          }
      }
      int[] te0 = new int[256], te1 = new int[256], te2 = new int[256], te3 = new int[256];

      for(int i = 0; i < 256; i++) {
          int s = sbox[i] & 255;
          int x = s<<1 ^ (s>>>7) * 0x11b;
          int w = (s ^ x) << 24 | s << 16 | s << 8 | x;
          te0[i] = w;
          te1[i] = w<<8 | w>>>-8;
          te2[i] = w<<16 | w>>>-16;
          te3[i] = w<<24 | w>>>-24;
      }

      int rcon[] = new int[30];

      for(int i=0, x=1; i<30; i++ ) {
          try {
              rcon[i] = x;
          } finally {
              x = x<<1 ^ (x>>>7) * 0x11b;
          }
      }

      byte[] keydata = new byte[]{
            (byte)0,  (byte)0,  (byte)0,  (byte)0, 
            (byte)0,  (byte)0,  (byte)0,  (byte)0, 
            (byte)0,  (byte)0,  (byte)0,  (byte)0,
            (byte)0,  (byte)0,  (byte)0,  (byte)0};
      int keySize = 4;
      int[] rounds = new int[(keySize + 6 + 1) * 4], W = rounds;
      for(int i = 0, ofs = 0; i < keydata.length; i += 4) {
          W[(ofs >> 2) * 4 + ofs & 3] = keydata[i]     & 255 |
                                   (keydata[i + 1] & 255) << 8 |
                                   (keydata[i + 2] & 255) << 16 |
                                   keydata[i + 3] << 24;

          ofs++;
      }

      for(int i = keySize, to = W.length; i < to; i++ ) {
          int tmp = W[(i - 1 >> 2) * 4 + (i - 1 & 3)];
          if(i % keySize == 0) {
            tmp = ( substituteWord(sbox, rotateRight(tmp, 8) ) ^ rcon[i / keySize - 1]);
          }
          else if(keySize > 6 && i % keySize == 4) {
            tmp = substituteWord(sbox, tmp);
          }
          W[(i >> 2) * 4 + (i & 3)] = W[(i - keySize >> 2) * 4 + (i - keySize & 3)] ^ tmp;
      }
      int[] iv = new int[]{ 0, 0, 0, 0 };
      ivTables = new Object[]{
          sbox,
          te0,
          te1,
          te2,
          te3,
          rounds,
          iv,
          null
      };

      locateCallerFrameB();
  }

  // Stores the stack depth of the frame whose class and method name hash to the expected value.
  private static final void locateCallerFrameB(){
      ivTables[7] = 3; // the fallback depth, kept when no frame matches
      try {
          StackTraceElement[] trace = Thread.currentThread().getStackTrace();
          for(int i = 1, l = trace.length; i < l; i++) {
              StringBuilder builder = new StringBuilder();
              try {
                  builder.append(trace[i].getClassName()).append(trace[i].getMethodName());
              } catch (Exception e) {
                  ivTables[7] = 4;
              }
              String r = builder.toString();

              // This sets the stack depth used by decryptB. Renaming the matched class or method,
              // or moving the call, changes which frame is found.
              if( r.hashCode() == 1753800570 ) {
                  ivTables[7] = i;
                  return;
              }
            }
        } catch (Exception e) {
            ivTables[7] = 3;
        }
    }

  static final String decryptB(String data) {
      // This mirrors decryptA but keeps its own tables in ivTables and matches a different frame
      // hash. Strings encoded for one routine do not decode with the other.
      if (ivTables == null) initTablesB();

      StackTraceElement[] trace = Thread.currentThread().getStackTrace();

      int rndIdx = (int)ivTables[7];
      int a = (trace[ rndIdx ].getClassName() + trace[ rndIdx ].getMethodName()).hashCode();

      int[] iv = (int[]) ivTables[6];
      int a0 = a ^ iv[0], a1 = a ^ iv[1], a2 = a ^ iv[2], a3 = a ^ iv[3];

      int[] rounds = (int[]) ivTables[5];
 
      int[]
          te0 = (int[]) ivTables[1],
          te1 = (int[]) ivTables[2],
          te2 = (int[]) ivTables[3],
          te3 = (int[]) ivTables[4];
 
      byte[] sbox = (byte[]) ivTables[0];

      char[]
          text = data.toCharArray();

      try {
        for(int i = 0, len = text.length; i < len;){
           // A new keystream block is made every eight chars, as in decryptA.
           if( i % 8 == 0) {
             int
              b0 = a0 ^ rounds[0],
              b1 = a1 ^ rounds[1],
              b2 = a2 ^ rounds[2],
              b3 = a3 ^ rounds[3],
              ctr = 4;

              while (ctr < 36) {
                int t0 = te0[b0 & 255] ^ te1[b1 >>  8 & 255] ^ te2[b2 >> 16 & 255] ^ te3[b3 >>> 24] ^ rounds[ctr];
                int t1 = te0[b1 & 255] ^ te1[b2 >>  8 & 255] ^ te2[b3 >> 16 & 255] ^ te3[b0 >>> 24] ^ rounds[ctr + 1];
                int t2 = te0[b2 & 255] ^ te1[b3 >>  8 & 255] ^ te2[b0 >> 16 & 255] ^ te3[b1 >>> 24] ^ rounds[ctr + 2];
                int t3 = te0[b3 & 255] ^ te1[b0 >>  8 & 255] ^ te2[b1 >> 16 & 255] ^ te3[b2 >>> 24] ^ rounds[ctr + 3];
                ctr += 4;
                b0 = te0[t0 & 255] ^ te1[t1 >>  8 & 255] ^ te2[t2 >> 16 & 255] ^ te3[t3 >>> 24] ^ rounds[ctr];
                b1 = te0[t1 & 255] ^ te1[t2 >>  8 & 255] ^ te2[t3 >> 16 & 255] ^ te3[t0 >>> 24] ^ rounds[ctr + 1];
                b2 = te0[t2 & 255] ^ te1[t3 >>  8 & 255] ^ te2[t0 >> 16 & 255] ^ te3[t1 >>> 24] ^ rounds[ctr + 2];
                b3 = te0[t3 & 255] ^ te1[t0 >>  8 & 255] ^ te2[t1 >> 16 & 255] ^ te3[t2 >>> 24] ^ rounds[ctr + 3];
                ctr += 4;
            }

            int t0 = te0[b0 & 255] ^ te1[b1 >>  8 & 255] ^ te2[b2 >> 16 & 255] ^ te3[b3 >>> 24] ^ rounds[ctr];
            int t1 = te0[b1 & 255] ^ te1[b2 >>  8 & 255] ^ te2[b3 >> 16 & 255] ^ te3[b0 >>> 24] ^ rounds[ctr + 1];
            int t2 = te0[b2 & 255] ^ te1[b3 >>  8 & 255] ^ te2[b0 >> 16 & 255] ^ te3[b1 >>> 24] ^ rounds[ctr + 2];
            int t3 = te0[b3 & 255] ^ te1[b0 >>  8 & 255] ^ te2[b1 >> 16 & 255] ^ te3[b2 >>> 24] ^ rounds[ctr + 3];
            ctr += 4;

            a0 = sbox[t0 & 255] & 255 ^ (sbox[t1 >>  8 & 255] & 255) << 8 ^ (sbox[t2 >> 16 & 255] & 255) << 16 ^ sbox[t3 >>> 24] << 24 ^ rounds[ctr + 0];
            a1 = sbox[t1 & 255] & 255 ^ (sbox[t2 >>  8 & 255] & 255) << 8 ^ (sbox[t3 >> 16 & 255] & 255) << 16 ^ sbox[t0 >>> 24] << 24 ^ rounds[ctr + 1];
            a2 = sbox[t2 & 255] & 255 ^ (sbox[t3 >>  8 & 255] & 255) << 8 ^ (sbox[t0 >> 16 & 255] & 255) << 16 ^ sbox[t1 >>> 24] << 24 ^ rounds[ctr + 2];
            a3 = sbox[t3 & 255] & 255 ^ (sbox[t0 >>  8 & 255] & 255) << 8 ^ (sbox[t1 >> 16 & 255] & 255) << 16 ^ sbox[t2 >>> 24] << 24 ^ rounds[ctr + 3];
          }

          try {
            // This uses the same mapping of half-words to chars as decryptA, so both routines must
            // keep that order for their strings to decode.
            switch((i % 8)) {
              case 7:
                  text[i] = (char)(text[i] ^ a3);
              break;
              case 6:
                  text[i] = (char)(text[i] ^ (a3 >> 16));
              break;
              case 5:
                  text[i] = (char)(text[i] ^ a2);
              break;
              case 4:
                  text[i] = (char)(text[i] ^ (a2 >> 16));
              break;
              case 3:
                  text[i] = (char)(text[i] ^ a1);
              break;
              case 2:
                  text[i] = (char)(text[i] ^ (a1 >> 16));
              break;
              case 1:
                  text[i] = (char)(text[i] ^ a0);
              break;
              case 0:
                  text[i] = (char)(text[i] ^ (a0 >> 16) );
              break;
            }
          } catch (Exception e) {
            // the char is left as it is
          } finally { ++i; }
        }
      } catch (Exception e) {
          // return what has been decoded so far
      }
      String ret = new String( text );
      return ret;
  }
}
