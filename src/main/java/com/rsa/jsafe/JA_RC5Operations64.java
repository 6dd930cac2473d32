package com.rsa.jsafe;

final class JA_RC5Operations64 extends JA_RCOperations implements Cloneable,
  java.io.Serializable {
  private long A;
  private long B;
  private long keyTable[];
  /**
   * Always 2 * rounds + 2: one pair of entries is added before the rounds and one pair per round;
   * for 12 rounds that is 26.
   */
  private int keyTableSize;

  private static final long MAGIC_P64 = -5196783011329398165L;
  private static final long MAGIC_Q64 = -7046029254386353131L;
  /**
   * Transient, so readObject must register keyTable again to get a new item.
   */
  private transient ObfuscatorItem tableOI;

  /**
   * With rounds 0 the table has 2 entries and the round loops in RCEncrypt and RCDecrypt never
   * run.
   */
  JA_RC5Operations64(int rounds) {
    keyTableSize = 2 * rounds + 2;
    keyTable = new long[keyTableSize];
  }

  private JA_RC5Operations64() { }

  /**
   * The two tableOI calls wrap defaultWriteObject so keyTable is written while in the state the
   * first call leaves it, and the live object is put back afterwards.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    prepareSerialization();
    out.defaultWriteObject();
    restoreAfterSerialization();
  }

  private void readObject(java.io.ObjectInputStream in)
    throws java.io.IOException {
    try {
      in.defaultReadObject();
    }
    catch (Exception e) {
      // Any read failure, including a missing class, becomes a bare IOException with no cause
      // attached.
      throw(new java.io.IOException());
    }
    restoreAfterDeserialization();
  }

  private void prepareSerialization() {
    if (tableOI != null) {
      tableOI.deobfuscate();
    }
  }

  private void restoreAfterSerialization() {
    if (tableOI != null) {
      tableOI.obfuscate();
    }
  }

  private void restoreAfterDeserialization() {
    if (keyTable != null) {
      tableOI = JSAFE_Obfuscator.register(keyTable);
      tableOI.obfuscate();
    }
  }

  public Object clone() throws CloneNotSupportedException {
    JA_RC5Operations64 other = new JA_RC5Operations64();
    other.keyTable = null;
    if (keyTable != null) {
      // The copy is built from keyTable together with tableOI, and the copy then gets its own
      // item, so the two objects never share a table array.
      other.keyTable = (long []) JSAFE_Obfuscator.copy(keyTable, tableOI);
    }
    other.tableOI = JSAFE_Obfuscator.getObfuscatorItem(other.keyTable);
    other.A = A;
    other.B = B;
    other.keyTableSize = keyTableSize;
    return(other);
  }

  void RCInit(byte userKey[], int start, int numBytes) {
    long userTable[];
    int userTableSize;
    int i, j, jj, n;
    long ii;

    if (tableOI != null) {
      // On a rekey the old table is first passed to tableOI.overwrite; on the first call tableOI
      // is null and this is skipped.
      tableOI.overwrite();
    }

    // An empty key still gets one all-zero word so the mixing loop below has something to index.
    if (numBytes == 0) {
      userTableSize = 1;
    }
    else {
      userTableSize = (numBytes + 7)/8;
    }
    userTable = new long[userTableSize];

    // Packs the key little-endian, 8 bytes per word; for 10 bytes words 0 holds bytes 0 to 7, then
    // the next loop puts bytes 8 and 9 into bits 0 to 15 of word 1.
    for (i = j = 0 ; numBytes >= 8 ; numBytes -= 8, j++) {
      userTable[j] += userKey[start] & 0xffL;
      userTable[j] += (long) (userKey[start + 1] & 0xffL) << 8;
      userTable[j] += (long) (userKey[start + 2] & 0xffL) << 16;
      userTable[j] += (long) (userKey[start + 3] & 0xffL) << 24;
      userTable[j] += (long) (userKey[start + 4] & 0xffL) << 32;
      userTable[j] += (long) (userKey[start + 5] & 0xffL) << 40;
      userTable[j] += (long) (userKey[start + 6] & 0xffL) << 48;
      userTable[j] += (long) (userKey[start + 7] & 0xffL) << 56;
      start += 8;
    }
    for (i = 0 ; numBytes > 0 ; numBytes--, i += 8) {
      userTable[j] += (long) (userKey[start++] & 0xffL) << i;
    }

    /* Initialize key table */
    keyTable[0] = MAGIC_P64;
    for (i = 1 ; i < keyTableSize ; i++) {
      keyTable[i] = keyTable[i - 1] + MAGIC_Q64;
    }

    i = j = 0;
    A = B = 0;
    // Mixing runs three times the longer of the two tables: 16 key bytes and 12 rounds give 3 * 26
    // = 78 steps.
    n = (userTableSize > keyTableSize) ? 3 * userTableSize : 3 * keyTableSize;
    for ( ; n > 0 ; n--) {
      A = A + B + keyTable[i];
      A = (A << 3) | (A >>> (64 - 3));
      keyTable[i] = A;
      ii = A + B;
      B = userTable[j] + ii;
      jj = (int) (ii & 63);
      // Java masks long shift counts to 6 bits, so when jj is 0 the right shift by 64 is a shift
      // by 0 and the rotation leaves B unchanged.
      B = (B << jj) | (B >>> (64 - jj));
      userTable[j] = B;

      if (++i >= keyTableSize) {
        i = 0;
      }
      if (++j >= userTableSize) {
        j = 0;
      }
    }

    if (tableOI == null) {
      tableOI = JSAFE_Obfuscator.register(keyTable);
    }
    tableOI.obfuscate();

    JSAFE_Obfuscator.overwrite(userTable);
  }

  void RCEncrypt(byte in[], int inputStart, byte out[], int outputStart) {
    int r;
    int ii;

    // Reads both halves before writing any output, so in and out may be the same array at the same
    // offset.
    A = in[inputStart] & 0xffL;
    A += (long) (in[inputStart + 1] & 0xffL) << 8;
    A += (long) (in[inputStart + 2] & 0xffL) << 16;
    A += (long) (in[inputStart + 3] & 0xffL) << 24;
    A += (long) (in[inputStart + 4] & 0xffL) << 32;
    A += (long) (in[inputStart + 5] & 0xffL) << 40;
    A += (long) (in[inputStart + 6] & 0xffL) << 48;
    A += (long) (in[inputStart + 7] & 0xffL) << 56;
    B = in[inputStart + 8] & 0xffL;
    B += (long) (in[inputStart + 9] & 0xffL) << 8;
    B += (long) (in[inputStart + 10] & 0xffL) << 16;
    B += (long) (in[inputStart + 11] & 0xffL) << 24;
    B += (long) (in[inputStart + 12] & 0xffL) << 32;
    B += (long) (in[inputStart + 13] & 0xffL) << 40;
    B += (long) (in[inputStart + 14] & 0xffL) << 48;
    B += (long) (in[inputStart + 15] & 0xffL) << 56;

    A += keyTable[0];
    B += keyTable[1];

    // Each pass uses one pair of table entries; with 26 entries r takes 2, 4, up to 24.
    for (r = 2 ; r < keyTableSize ; r += 2) {
      A = A ^ B;
      ii = (int) (B & 63);
      A = (A << ii) | (A >>> (64 - ii));
      A += keyTable[r];

      B = B ^ A;
      ii = (int) (A & 63);
      B = (B << ii) | (B >>> (64 - ii));
      B += keyTable[r + 1];
    }

    out[outputStart] = (byte) (A & 0xffL) ;
    out[outputStart + 1] = (byte) ((A >>> 8) & 0xffL);
    out[outputStart + 2] = (byte) ((A >>> 16) & 0xffL);
    out[outputStart + 3] = (byte) ((A >>> 24) & 0xffL);
    out[outputStart + 4] = (byte) ((A >>> 32) & 0xffL);
    out[outputStart + 5] = (byte) ((A >>> 40) & 0xffL);
    out[outputStart + 6] = (byte) ((A >>> 48) & 0xffL);
    out[outputStart + 7] = (byte) ((A >>> 56) & 0xffL);

    out[outputStart + 8] = (byte) (B & 0xffL);
    out[outputStart + 9] = (byte) ((B >>> 8) & 0xffL);
    out[outputStart + 10] = (byte) ((B >>> 16) & 0xffL);
    out[outputStart + 11] = (byte) ((B >>> 24) & 0xffL);
    out[outputStart + 12] = (byte) ((B >>> 32) & 0xffL);
    out[outputStart + 13] = (byte) ((B >>> 40) & 0xffL);
    out[outputStart + 14] = (byte) ((B >>> 48) & 0xffL);
    out[outputStart + 15] = (byte) ((B >>> 56) & 0xffL);
  }

  void RCDecrypt(byte in[], int inputStart, byte out[], int outputStart) {
    int r;
    int ii;

    A = in[inputStart] & 0xffL;
    A += (long) (in[inputStart + 1] & 0xffL) << 8;
    A += (long) (in[inputStart + 2] & 0xffL) << 16;
    A += (long) (in[inputStart + 3] & 0xffL) << 24;
    A += (long) (in[inputStart + 4] & 0xffL) << 32;
    A += (long) (in[inputStart + 5] & 0xffL) << 40;
    A += (long) (in[inputStart + 6] & 0xffL) << 48;
    A += (long) (in[inputStart + 7] & 0xffL) << 56;

    B = in[inputStart + 8] & 0xffL;
    B += (long) (in[inputStart + 9] & 0xffL) << 8;
    B += (long) (in[inputStart + 10] & 0xffL) << 16;
    B += (long) (in[inputStart + 11] & 0xffL) << 24;
    B += (long) (in[inputStart + 12] & 0xffL) << 32;
    B += (long) (in[inputStart + 13] & 0xffL) << 40;
    B += (long) (in[inputStart + 14] & 0xffL) << 48;
    B += (long) (in[inputStart + 15] & 0xffL) << 56;

    // Undoes the encryption rounds in reverse: pairs (r - 1, r) from the top down to (2, 3), each
    // with a right rotation by the same amount, then the first pair is removed after the loop.
    for (r = keyTableSize - 1 ; r > 2 ; r -= 2) {
      B -= keyTable[r];
      ii = (int) (A & 63);
      B = (B >>> ii) | (B << (64 - ii));
      B ^= A;

      A -= keyTable[r - 1];
      ii = (int) (B & 63);
      A = (A >>> ii) | (A << (64 - ii));
      A ^= B;
    }
    B -= keyTable[1];
    A -= keyTable[0];

    out[outputStart] = (byte) (A & 0xffL) ;
    out[outputStart + 1] = (byte) ((A >>> 8) & 0xffL);
    out[outputStart + 2] = (byte) ((A >>> 16) & 0xffL);
    out[outputStart + 3] = (byte) ((A >>> 24) & 0xffL);
    out[outputStart + 4] = (byte) ((A >>> 32) & 0xffL);
    out[outputStart + 5] = (byte) ((A >>> 40) & 0xffL);
    out[outputStart + 6] = (byte) ((A >>> 48) & 0xffL);
    out[outputStart + 7] = (byte) ((A >>> 56) & 0xffL);

    out[outputStart + 8] = (byte) (B & 0xffL);
    out[outputStart + 9] = (byte) ((B >>> 8) & 0xffL);
    out[outputStart + 10] = (byte) ((B >>> 16) & 0xffL);
    out[outputStart + 11] = (byte) ((B >>> 24) & 0xffL);
    out[outputStart + 12] = (byte) ((B >>> 32) & 0xffL);
    out[outputStart + 13] = (byte) ((B >>> 40) & 0xffL);
    out[outputStart + 14] = (byte) ((B >>> 48) & 0xffL);
    out[outputStart + 15] = (byte) ((B >>> 56) & 0xffL);
  }

  /**
   * Both methods do nothing before the first RCInit or after clearSensitiveData, while tableOI is
   * null.
   */
  void obfuscate() {
    if (tableOI != null)
      tableOI.obfuscate();
  }

  void deobfuscate() {
    if (tableOI != null)
      tableOI.deobfuscate();
  }

  void clearSensitiveData() {
    super.clearSensitiveData();
    // With tableOI null afterwards, a later RCInit registers keyTable again instead of calling
    // overwrite.
    JSAFE_Obfuscator.deregister(keyTable, tableOI);
    tableOI = null;
    A = 0L;
    B = 0L;
  }
}
