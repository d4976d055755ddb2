/*
 * Collects the literals and matches of one DEFLATE block, up to 16384 of them, counting symbol
 * frequencies as they arrive. flushBlock then builds dynamic trees, compares the bit cost of
 * dynamic, fixed and stored encodings, and emits the cheapest through the BitBuffer. Each block
 * ends with reset, ready for the next run of addLiteral and addMatch calls.
 */
package unnamed;

final class HuffmanEncoder
{
  /**
   * Order in which DEFLATE sends the code-length code lengths in a dynamic block header.
   */
  private static final byte[] codeLengthOrder = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
  /**
   * Entry n is n with its four bits reversed, e.g. 1 (0001) gives 8 (1000).
   */
  private static final byte[] nibbleReverse = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
  private static short[] literalCodes;
  private static short[] distanceCodes;
  private static byte[] literalLengths;
  private static byte[] distanceLengths;
  private BitBuffer output;
  private HuffmanTree literalTree;
  private HuffmanTree distanceTree;
  private HuffmanTree codeLengthTree;
  /**
   * A distance of 0 marks a literal; the paired length byte then holds the literal itself rather
   * than the match length minus 3.
   */
  private short[] matchDistances;
  private byte[] matchLengths;
  private int matchCount;
  /**
   * Extra bits that lengths and distances need; they are added to both the dynamic and the fixed
   * cost.
   */
  private int extraBitCount;

  // reverses the bit order of a 16-bit value
  static short reverse16(int i)
  {
    // Reverses each nibble and swaps their places, e.g. 0x0001 becomes 0x8000.
    return (short)(nibbleReverse[(i & 0xF)] << 12 | nibbleReverse[(i >> 4 & 0xF)] << 8 | nibbleReverse[(i >> 8 & 0xF)] << 4 | nibbleReverse[(i >> 12)]);
  }

  public HuffmanEncoder(BitBuffer writer)
  {
    output = writer;
    // Alphabet sizes are the DEFLATE ones: 286 literal/length symbols, 30 distance symbols and 19
    // code-length symbols.
    literalTree = new HuffmanTree(286, 257, 15, output);
    distanceTree = new HuffmanTree(30, 1, 15, output);
    codeLengthTree = new HuffmanTree(19, 4, 7, output);
    matchDistances = new short[16384];
    matchLengths = new byte[16384];
  }

  public final void reset() {
    matchCount = extraBitCount = 0;
    literalTree.reset();
    distanceTree.reset();
    codeLengthTree.reset();
  }

  /**
   * Takes the match length minus 3 (0 to 255); 255 maps to 285, otherwise each halving down below
   * 8 adds 4, e.g. 10 halves to 5 with 261, giving 266.
   */
  private static int lengthCode(int i) {
    if (i == 255) {
      return 285;
    }
    int j = 257;
    while (i >= 8) {
      i >>= 1;
      j += 4;
    }
    return j + i;
  }

  /**
   * Takes the distance minus 1; each halving down below 4 adds 2, e.g. 5 halves to 2 with 2,
   * giving 4.
   */
  private static int distanceCode(int i) {
    int j = 0;
    while (i >= 4) {
      i >>= 1;
      j += 2;
    }
    return j + i;
  }

  private void writeBlockData() {
    for (int i = 0; i < matchCount; i++) {
      int k = matchLengths[i] & 0xFF;
      int j;
      if ((j = matchDistances[i]) != 0) {
        j--;
        int m = lengthCode(k);
        literalTree.writeSymbol(m);
        int n;
        // Codes 265 to 284 carry (m - 261) / 4 extra bits, e.g. 266 carries 1; code 285 gives 6
        // and so sends none.
        if (((n = (m - 261) / 4) > 0) && (n <= 5)) {
          output.writeBits(k & (1 << n) - 1, n);
        }
        m = distanceCode(j);
        distanceTree.writeSymbol(m);
        // Distance code m carries m / 2 - 1 extra bits, e.g. code 4 carries 1.
        if ((n = m / 2 - 1) > 0)
          output.writeBits(j & (1 << n) - 1, n);
      }
      else {
        literalTree.writeSymbol(k);
      }
    }
    // Symbol 256 ends the block.
    literalTree.writeSymbol(256);
  }

  public final void writeStored(byte[] data, int offset, int length, boolean last) {
    // The final flag and stored type 00 are followed by byte alignment, then LEN and its one's
    // complement.
    output.writeBits(last ? 1 : 0, 3);
    output.flushBits();
    output.writeShortLE(length);
    output.writeShortLE(length ^ 0xFFFFFFFF);
    output.writeBytes(data, offset, length);
    reset();
  }

  public final void flushBlock(byte[] data, int offset, int length, boolean last)
  {
    // Counts the end-of-block symbol once so that it gets a code.
    literalTree.frequencies[256]++;
    literalTree.build();
    distanceTree.build();

    literalTree.encodeLengths(codeLengthTree);
    distanceTree.encodeLengths(codeLengthTree);
    codeLengthTree.build();

    // number of code length codes that must be sent
    int i = 4;
    // At least 4 code lengths are sent; scanning down from position 18, the first nonzero length
    // fixes the count, e.g. position 15 gives 16.
    for (int j = 18; j > i; j--) {
      if (codeLengthTree.codeLengths[codeLengthOrder[j]] > 0) {
        i = j + 1;
      }

    }

    // 3 bits per code length sent, plus 14 bits for the three counts (5 + 5 + 4), plus the tree
    // and symbol costs.
    int cost = 3 * i + 14 + extraBitCount + codeLengthTree.cost() + literalTree.cost() + distanceTree.cost();

    // Fixed cost is each frequency times its fixed code length, plus the same extra bits.
    int staticCost = extraBitCount;
    for (int k = 0; k < 286; k++) {
      staticCost += literalTree.frequencies[k] * literalLengths[k];
    }
    for (int k = 0; k < 30; k++) {
      staticCost += distanceTree.frequencies[k] * distanceLengths[k];
    }
    if (cost >= staticCost) {
      cost = staticCost;
    }

    // Stored wins when the length plus 4 header bytes is below the cost in bytes, e.g. 100 + 4 <
    // 1000 >> 3 = 125; a negative offset rules stored out.
    if ((offset >= 0) && (length + 4 < cost >> 3)) {
      writeStored(data, offset, length, last);
    } else if (cost == staticCost)
    {
      // Header value 2 or 3 selects fixed codes; a tie with the dynamic cost goes to fixed.
      output.writeBits((last ? 1 : 0) + 2, 3);
      literalTree.assign(literalCodes, literalLengths);
      distanceTree.assign(distanceCodes, distanceLengths);
      writeBlockData();
      reset();
    }
    else {
      // Header value 4 or 5 selects dynamic codes.
      output.writeBits((last ? 1 : 0) + 4, 3);
      codeLengthTree.generate();
      literalTree.generate();
      distanceTree.generate();
      output.writeBits(literalTree.symbolCount - 257, 5);
      output.writeBits(distanceTree.symbolCount - 1, 5);
      output.writeBits(i - 4, 4);
      for (int m = 0; m < i; m++) {
        output.writeBits(codeLengthTree.codeLengths[codeLengthOrder[m]], 3);
      }
      literalTree.writeLengths(codeLengthTree);
      distanceTree.writeLengths(codeLengthTree);
      writeBlockData();
      reset();
    }
  }

  public final boolean isFull() {
    return matchCount == 16384;
  }

  /**
   * Returns true once the buffer holds 16384 entries, after which the block must be flushed before
   * another add.
   */
  public final boolean addLiteral(int literal) {
    matchDistances[matchCount] = 0;
    matchLengths[(matchCount++)] = (byte)literal;
    literalTree.frequencies[literal]++;
    return matchCount == 16384;
  }

  public final boolean addMatch(int distance, int length) {
    matchDistances[matchCount] = ((short)distance);
    // Lengths 3 to 258 are stored as 0 to 255 in one byte.
    matchLengths[(matchCount++)] = (byte)(length - 3);
    int i = lengthCode(length - 3);
    literalTree.frequencies[i]++;
    if ((i >= 265) && (i < 285)) {
      extraBitCount += (i - 261) / 4;
    }
    i = distanceCode(distance - 1);
    distanceTree.frequencies[i]++;
    if (i >= 4) {
      extraBitCount += i / 2 - 1;
    }
    return matchCount == 16384;
  }

  // fixed Huffman codes and their lengths
  static
  {
    // Each code is shifted so its top bit sits at bit 15 and is then reversed, putting its first
    // bit lowest, e.g. literal 0 has code 48, shifted to 0x3000 and reversed to 0x000C.
    literalCodes = new short[286];
    distanceCodes = new short[30];
    literalLengths = new byte[286];
    distanceLengths = new byte[30];

    int i = 0;
    while (i < 144) {
      literalCodes[i] = reverse16(i + 48 << 8);
      literalLengths[(i++)] = 8;
    }
    while (i < 256) {
      literalCodes[i] = reverse16(i + 256 << 7);
      literalLengths[(i++)] = 9;
    }
    while (i < 280) {
      literalCodes[i] = reverse16(i - 256 << 9);
      literalLengths[(i++)] = 7;
    }
    while (i < 286) {
      literalCodes[i] = reverse16(i - 88 << 8);
      literalLengths[(i++)] = 8;
    }
    for (i = 0; i < 30; i++) {
      distanceCodes[i] = reverse16(i << 11);
      distanceLengths[i] = 5;
    }
  }
}
