package unnamed;

/**
 * Raw deflate compressor (RFC 1951): an LZ77 matcher over a 32 KB window with hash chains feeds
 * HuffmanEncoder, whose output collects in a BitBuffer until deflate hands it out. Level 0 sends
 * stored blocks, 1..3 take the first match found, 4..9 try one byte later for a longer one.
 * Only raw deflate is written, no zlib header or trailer.
 */
final class Deflater
{
  private static final int WSIZE = 32768;
  private static final int WMASK = WSIZE - 1;
  private static final int HASH_SIZE = 32768;
  private static final int HASH_MASK = HASH_SIZE - 1;
  private static final int MIN_MATCH = 3;
  private static final int MAX_MATCH = 258;
  // a match search needs this many bytes ahead, else more input is waited for
  private static final int MIN_LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;
  private static final int MAX_DIST = WSIZE - MIN_LOOKAHEAD;
  // a stored block, its header and a sync flush must fit in the 64 KB BitBuffer
  private static final int MAX_BLOCK = 65536 - 16;
  // a 3-byte match further back than this costs more than three literals
  private static final int TOO_FAR = 4096;

  // per level: length that quarters the chain, longest match still tried lazily, length that
  // stops the search, chain length
  private static final short[] GOOD_LENGTH = { 0, 4, 4, 4, 4, 8, 8, 8, 32, 32 };
  private static final short[] MAX_LAZY = { 0, 4, 5, 6, 4, 16, 16, 32, 128, 258 };
  private static final short[] NICE_LENGTH = { 0, 8, 16, 32, 16, 32, 128, 128, 258, 258 };
  private static final short[] MAX_CHAIN = { 0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096 };

  private static final int BUSY = 0;
  private static final int FLUSHING = 1;
  private static final int FINISHING = 3;
  private static final int DONE = 4;

  private int level;
  private int state;
  private int totalOut;
  private BitBuffer pending;
  private HuffmanEncoder huffman;

  private byte[] input;
  private int inputPos;
  private int inputEnd;

  private byte[] window = new byte[2 * WSIZE];
  private short[] head = new short[HASH_SIZE];
  private short[] prev = new short[WSIZE];
  private int hash;
  private int strStart;
  private int lookahead;
  private int blockStart;
  private int matchStart;
  private int matchLen;
  private boolean prevAvailable;
  private int goodLength;
  private int maxLazy;
  private int niceLength;
  private int maxChain;

  public Deflater(int level, boolean nowrap)
  {
    pending = new BitBuffer(65536);
    huffman = new HuffmanEncoder(pending);
    setLevel(level);
    reset();
  }

  public final void setLevel(int level)
  {
    this.level = level;
    goodLength = GOOD_LENGTH[level];
    maxLazy = MAX_LAZY[level];
    niceLength = NICE_LENGTH[level];
    maxChain = MAX_CHAIN[level];
  }

  public final void reset()
  {
    state = BUSY;
    totalOut = 0;
    pending.reset();
    huffman.reset();
    input = null;
    inputPos = inputEnd = 0;
    // Position 0 is never used, so 0 in head and prev means no earlier occurrence.
    strStart = blockStart = 1;
    lookahead = 0;
    matchLen = MIN_MATCH - 1;
    prevAvailable = false;
    for (int i = 0; i < HASH_SIZE; i++) {
      head[i] = 0;
    }
    for (int i = 0; i < WSIZE; i++) {
      prev[i] = 0;
    }
  }

  public final int getTotalOut()
  {
    return totalOut;
  }

  public final void setInput(byte[] b, int off, int len)
  {
    input = b;
    inputPos = off;
    inputEnd = off + len;
  }

  // nothing more to hand out until more input comes: all input taken in, no flush asked for
  public final boolean isFinished()
  {
    return inputPos == inputEnd && state == BUSY && pending.isEmpty();
  }

  // end of stream written and handed out
  public final boolean isDone()
  {
    return state == DONE && pending.isEmpty();
  }

  // sync flush: everything given so far becomes decodable
  public final void flushInput()
  {
    state |= FLUSHING;
  }

  public final void finish()
  {
    state |= FINISHING;
  }

  /**
   * Hands out pending compressed bytes, compressing more input while there is room. Returns 0
   * only once all input is taken and nothing is ready.
   */
  public final int deflate(byte[] out, int off, int len)
  {
    int start = off;
    while (true) {
      int n = pending.read(out, off, len);
      off += n;
      len -= n;
      totalOut += n;
      if (len == 0 || state == DONE) {
        break;
      }
      if (!compress((state & FLUSHING) != 0, state == FINISHING)) {
        if (state == BUSY) {
          break;
        }
        if (state == FLUSHING) {
          // an empty stored block ends on a byte boundary
          huffman.writeStored(window, 0, 0, false);
          state = BUSY;
        } else {
          pending.flushBits();
          state = DONE;
        }
      }
    }
    return off - start;
  }

  private boolean compress(boolean flush, boolean finish)
  {
    boolean progress;
    do {
      fillWindow();
      boolean canFlush = flush && inputPos == inputEnd;
      if (level == 0) {
        progress = deflateStored(canFlush, finish);
      } else if (level <= 3) {
        progress = deflateFast(canFlush, finish);
      } else {
        progress = deflateLazy(canFlush, finish);
      }
    } while (pending.isEmpty() && progress);
    return progress;
  }

  private void fillWindow()
  {
    if (strStart >= WSIZE + MAX_DIST) {
      slideWindow();
    }
    while (lookahead < MIN_LOOKAHEAD && inputPos < inputEnd) {
      int more = 2 * WSIZE - lookahead - strStart;
      if (more > inputEnd - inputPos) {
        more = inputEnd - inputPos;
      }
      System.arraycopy(input, inputPos, window, strStart + lookahead, more);
      inputPos += more;
      lookahead += more;
    }
    if (lookahead >= MIN_MATCH) {
      hash = (window[strStart] & 0xFF) << 5 ^ window[strStart + 1] & 0xFF;
    }
  }

  // moves the upper half of the window down; positions that fall out become 0
  private void slideWindow()
  {
    System.arraycopy(window, WSIZE, window, 0, WSIZE);
    matchStart -= WSIZE;
    strStart -= WSIZE;
    blockStart -= WSIZE;
    for (int i = 0; i < HASH_SIZE; i++) {
      int m = head[i] & 0xFFFF;
      head[i] = (short)(m >= WSIZE ? m - WSIZE : 0);
    }
    for (int i = 0; i < WSIZE; i++) {
      int m = prev[i] & 0xFFFF;
      prev[i] = (short)(m >= WSIZE ? m - WSIZE : 0);
    }
  }

  // enters the 3 bytes at strStart into the hash chains; returns the last earlier position
  private int insertString()
  {
    hash = (hash << 5 ^ window[strStart + 2] & 0xFF) & HASH_MASK;
    int match = head[hash] & 0xFFFF;
    prev[strStart & WMASK] = (short)match;
    head[hash] = (short)strStart;
    return match;
  }

  /**
   * Walks the chain from curMatch for a match longer than matchLen; sets matchStart and matchLen.
   */
  private boolean findLongestMatch(int curMatch)
  {
    int chain = maxChain;
    int nice = Math.min(niceLength, lookahead);
    int maxLen = Math.min(MAX_MATCH, lookahead);
    int bestLen = Math.max(matchLen, MIN_MATCH - 1);
    int limit = Math.max(strStart - MAX_DIST, 0);
    if (bestLen >= goodLength) {
      chain >>= 2;
    }
    do {
      if (bestLen < maxLen && window[curMatch + bestLen] != window[strStart + bestLen]) {
        continue;
      }
      int len = 0;
      while (len < maxLen && window[curMatch + len] == window[strStart + len]) {
        len++;
      }
      if (len > bestLen) {
        matchStart = curMatch;
        bestLen = len;
        if (len >= nice) {
          break;
        }
      }
    } while ((curMatch = prev[curMatch & WMASK] & 0xFFFF) > limit && --chain != 0);
    matchLen = Math.min(bestLen, lookahead);
    return matchLen >= MIN_MATCH;
  }

  private boolean deflateStored(boolean flush, boolean finish)
  {
    if (!flush && lookahead == 0) {
      return false;
    }
    strStart += lookahead;
    lookahead = 0;
    int len = strStart - blockStart;
    // sent before the block start could slide out of the window
    if (len >= MAX_BLOCK || (blockStart < WSIZE && len >= MAX_DIST) || flush) {
      boolean last = finish;
      if (len > MAX_BLOCK) {
        len = MAX_BLOCK;
        last = false;
      }
      huffman.writeStored(window, blockStart, len, last);
      blockStart += len;
      return !last && (!flush || blockStart < strStart);
    }
    return true;
  }

  private boolean deflateFast(boolean flush, boolean finish)
  {
    if (lookahead < MIN_LOOKAHEAD && !flush) {
      return false;
    }
    while (lookahead >= MIN_LOOKAHEAD || flush) {
      if (lookahead == 0) {
        huffman.flushBlock(window, blockStart, strStart - blockStart, finish);
        blockStart = strStart;
        return false;
      }
      if (strStart > 2 * WSIZE - MIN_LOOKAHEAD) {
        slideWindow();
      }
      int hashHead;
      boolean full;
      if (lookahead >= MIN_MATCH && (hashHead = insertString()) != 0
          && strStart - hashHead <= MAX_DIST && findLongestMatch(hashHead)) {
        full = huffman.addMatch(strStart - matchStart, matchLen);
        lookahead -= matchLen;
        if (matchLen <= maxLazy && lookahead >= MIN_MATCH) {
          while (--matchLen > 0) {
            strStart++;
            insertString();
          }
          strStart++;
        } else {
          strStart += matchLen;
          if (lookahead >= MIN_MATCH - 1) {
            hash = (window[strStart] & 0xFF) << 5 ^ window[strStart + 1] & 0xFF;
          }
        }
        matchLen = MIN_MATCH - 1;
      } else {
        full = huffman.addLiteral(window[strStart] & 0xFF);
        strStart++;
        lookahead--;
      }
      if (full) {
        boolean last = finish && lookahead == 0;
        huffman.flushBlock(window, blockStart, strStart - blockStart, last);
        blockStart = strStart;
        return !last;
      }
    }
    return true;
  }

  private boolean deflateLazy(boolean flush, boolean finish)
  {
    if (lookahead < MIN_LOOKAHEAD && !flush) {
      return false;
    }
    while (lookahead >= MIN_LOOKAHEAD || flush) {
      if (lookahead == 0) {
        if (prevAvailable) {
          huffman.addLiteral(window[strStart - 1] & 0xFF);
        }
        prevAvailable = false;
        huffman.flushBlock(window, blockStart, strStart - blockStart, finish);
        blockStart = strStart;
        return false;
      }
      if (strStart >= 2 * WSIZE - MIN_LOOKAHEAD) {
        slideWindow();
      }
      int prevMatch = matchStart;
      int prevLen = matchLen;
      matchLen = MIN_MATCH - 1;
      if (lookahead >= MIN_MATCH) {
        int hashHead = insertString();
        if (hashHead != 0 && prevLen < maxLazy && strStart - hashHead <= MAX_DIST) {
          matchLen = prevLen;
          if (findLongestMatch(hashHead) && matchLen == MIN_MATCH && strStart - matchStart > TOO_FAR) {
            matchLen = MIN_MATCH - 1;
          }
        }
      }
      boolean full;
      if (prevLen >= MIN_MATCH && matchLen <= prevLen) {
        // the match that starts one byte back is kept
        full = huffman.addMatch(strStart - 1 - prevMatch, prevLen);
        prevLen -= 2;
        do {
          strStart++;
          lookahead--;
          if (lookahead >= MIN_MATCH) {
            insertString();
          }
        } while (--prevLen > 0);
        strStart++;
        lookahead--;
        prevAvailable = false;
        matchLen = MIN_MATCH - 1;
      } else {
        full = prevAvailable && huffman.addLiteral(window[strStart - 1] & 0xFF);
        prevAvailable = true;
        strStart++;
        lookahead--;
      }
      if (full) {
        int len = strStart - blockStart;
        if (prevAvailable) {
          len--;
        }
        boolean last = finish && lookahead == 0 && !prevAvailable;
        huffman.flushBlock(window, blockStart, len, last);
        blockStart += len;
        return !last;
      }
    }
    return true;
  }
}
