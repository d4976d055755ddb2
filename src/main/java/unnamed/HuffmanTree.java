package unnamed;

/**
 * One deflate code: symbol frequencies in, length-limited code lengths and canonical codes out.
 * codeLengths holds the code length of each symbol; the bit patterns, reversed for sending least
 * significant bit first, are kept in bitCodes.
 */
final class HuffmanTree
{
  short[] frequencies;
  byte[] codeLengths;
  int symbolCount;
  private short[] bitCodes;
  private int minCodes;
  private int maxBits;
  private BitBuffer output;

  HuffmanTree(int numSymbols, int minCodes, int maxBits, BitBuffer writer)
  {
    frequencies = new short[numSymbols];
    codeLengths = new byte[numSymbols];
    bitCodes = new short[numSymbols];
    this.minCodes = minCodes;
    this.maxBits = maxBits;
    output = writer;
  }

  public final void reset()
  {
    for (int i = 0; i < frequencies.length; i++) {
      frequencies[i] = 0;
    }
  }

  public final void writeSymbol(int symbol)
  {
    output.writeBits(bitCodes[symbol] & 0xFFFF, codeLengths[symbol]);
  }

  // fixed codes
  public final void assign(short[] fixedCodes, byte[] lengths)
  {
    System.arraycopy(fixedCodes, 0, bitCodes, 0, fixedCodes.length);
    System.arraycopy(lengths, 0, codeLengths, 0, lengths.length);
  }

  /**
   * Canonical codes: shorter codes first, equal lengths in symbol order (RFC 1951, 3.2.2).
   */
  public final void generate()
  {
    int[] nextCode = new int[16];
    for (int i = 0; i < symbolCount; i++) {
      nextCode[codeLengths[i]]++;
    }
    int code = 0;
    nextCode[0] = 0;
    for (int bits = 1; bits < 16; bits++) {
      int count = nextCode[bits];
      nextCode[bits] = code;
      code = code + count << 1;
    }
    for (int i = 0; i < symbolCount; i++) {
      int len = codeLengths[i];
      if (len > 0) {
        bitCodes[i] = HuffmanEncoder.reverse16(nextCode[len]++ << 16 - len);
      }
    }
  }

  /**
   * Huffman code lengths from the frequencies, at most maxBits long. At least two symbols always
   * get a code, as inflaters expect a complete code.
   */
  public final void build()
  {
    int n = frequencies.length;
    // used symbols sorted by rising frequency
    int[] leaves = new int[n];
    int count = 0;
    for (int i = 0; i < n; i++) {
      codeLengths[i] = 0;
      if (frequencies[i] != 0) {
        int j = count++;
        while (j > 0 && frequencies[leaves[j - 1]] > frequencies[i]) {
          leaves[j] = leaves[j - 1];
          j--;
        }
        leaves[j] = i;
      }
    }
    for (int i = 0; count < 2; i++) {
      if (frequencies[i] == 0) {
        leaves[count++] = i;
      }
    }

    // Two queues: leaves in order, then inner nodes, which are made in rising weight order.
    int[] weight = new int[2 * count];
    int[] parent = new int[2 * count];
    for (int i = 0; i < count; i++) {
      weight[i] = frequencies[leaves[i]];
    }
    int nextLeaf = 0;
    int nextNode = count;
    for (int node = count; node < 2 * count - 1; node++) {
      int sum = 0;
      for (int k = 0; k < 2; k++) {
        int pick;
        if (nextLeaf < count && (nextNode >= node || weight[nextLeaf] <= weight[nextNode])) {
          pick = nextLeaf++;
        } else {
          pick = nextNode++;
        }
        parent[pick] = node;
        sum += weight[pick];
      }
      weight[node] = sum;
    }

    // Depths from the root down (the root is the last node), counted per length with the too
    // long ones cut to maxBits; room counts the code space taken, in units of 2^-maxBits.
    int root = 2 * count - 2;
    int[] depth = weight;
    depth[root] = 0;
    int[] lengthCount = new int[maxBits + 1];
    int room = 0;
    for (int i = root - 1; i >= 0; i--) {
      depth[i] = depth[parent[i]] + 1;
      if (i < count) {
        int d = Math.min(depth[i], maxBits);
        lengthCount[d]++;
        room += 1 << maxBits - d;
      }
    }
    // Cutting overfills the code space; each pass moves a shorter leaf one level down and takes
    // a cut leaf as its sibling, which frees one unit.
    while (room > 1 << maxBits) {
      int bits = maxBits - 1;
      while (lengthCount[bits] == 0) {
        bits--;
      }
      lengthCount[bits]--;
      lengthCount[bits + 1] += 2;
      lengthCount[maxBits]--;
      room--;
    }
    // The rarest symbols take the longest codes.
    int bits = maxBits;
    for (int i = 0; i < count; i++) {
      while (lengthCount[bits] == 0) {
        bits--;
      }
      lengthCount[bits]--;
      codeLengths[leaves[i]] = (byte)bits;
    }

    symbolCount = n;
    while (symbolCount > minCodes && codeLengths[symbolCount - 1] == 0) {
      symbolCount--;
    }
  }

  // coded size in bits, without the extra bits
  public final int cost()
  {
    int bits = 0;
    for (int i = 0; i < frequencies.length; i++) {
      bits += frequencies[i] * codeLengths[i];
    }
    return bits;
  }

  public final void encodeLengths(HuffmanTree lengthTree)
  {
    scanLengths(lengthTree, false);
  }

  public final void writeLengths(HuffmanTree lengthTree)
  {
    scanLengths(lengthTree, true);
  }

  /**
   * Walks the code lengths in runs: 16 repeats the previous length 3..6 times, 17 and 18 give
   * 3..10 and 11..138 zeros. Either tallies the symbols into lengthTree or sends them.
   */
  private void scanLengths(HuffmanTree lengthTree, boolean write)
  {
    int prevLen = -1;
    int nextLen = codeLengths[0];
    int count = 0;
    int maxCount = nextLen == 0 ? 138 : 7;
    int minCount = nextLen == 0 ? 3 : 4;
    for (int i = 0; i < symbolCount; i++) {
      int len = nextLen;
      nextLen = i + 1 < symbolCount ? codeLengths[i + 1] : -1;
      if (++count < maxCount && len == nextLen) {
        continue;
      }
      if (count < minCount) {
        while (count-- > 0) {
          put(lengthTree, write, len, 0, 0);
        }
      } else if (len != 0) {
        if (len != prevLen) {
          put(lengthTree, write, len, 0, 0);
          count--;
        }
        put(lengthTree, write, 16, count - 3, 2);
      } else if (count <= 10) {
        put(lengthTree, write, 17, count - 3, 3);
      } else {
        put(lengthTree, write, 18, count - 11, 7);
      }
      count = 0;
      prevLen = len;
      if (nextLen == 0) {
        maxCount = 138;
        minCount = 3;
      } else if (len == nextLen) {
        maxCount = 6;
        minCount = 3;
      } else {
        maxCount = 7;
        minCount = 4;
      }
    }
  }

  private void put(HuffmanTree lengthTree, boolean write, int symbol, int extra, int extraBits)
  {
    if (write) {
      lengthTree.writeSymbol(symbol);
      if (extraBits > 0) {
        output.writeBits(extra, extraBits);
      }
    } else {
      lengthTree.frequencies[symbol]++;
    }
  }
}
