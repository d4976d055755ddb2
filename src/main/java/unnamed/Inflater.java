/*
 * Decodes raw deflate as a state machine: drain calls inflate, which runs step again and again,
 * each step reading bits through the bit buffer and writing bytes into a 64 KB ring that drain
 * reads back. When a step runs out of input it throws NEED_INPUT; inflate restores the bit buffer
 * and input position saved before that step, then moves the remaining input into the bit buffer so
 * the next supply may pass another array. Each Huffman block rebuilds count and symbol tables that
 * decode walks one bit at a time.
 */
package unnamed;

/**
 * Raw deflate decoder (stored, fixed and dynamic Huffman blocks) fed in pieces: supply hands it the
 * next run of input, drain takes out what could be decoded, needsFill asks for more input. Decoded
 * bytes go through a 64 KB window that also serves the back references of up to 32 KB.
 */
public final class Inflater {

    /**
     * Length symbols 257..285 index these; the length is the base plus LENGTH_EXTRA bits read
     * after the symbol.
     */
    private static final int[] LENGTH_BASE = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258
    };
    private static final int[] LENGTH_EXTRA = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0
    };
    /**
     * Example: distance code 4 gives base 5 plus one extra bit, so distance 5 or 6.
     */
    private static final int[] DIST_BASE = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769,
        1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
    };
    private static final int[] DIST_EXTRA = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };
    // order in which the code length code lengths are sent
    private static final int[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    /**
     * needsFill, drain and inflate compare states with DONE, so DONE and FAILED must stay the
     * highest values.
     */
    private static final int BLOCK = 0;
    private static final int STORED_HEADER = 1;
    private static final int STORED = 2;
    private static final int TABLE_HEADER = 3;
    private static final int TABLE_CODES = 4;
    private static final int TABLE_LENGTHS = 5;
    private static final int CODES = 6;
    private static final int DONE = 7;
    private static final int FAILED = 8;

    /** Thrown inside a step that ran out of input; the step is rolled back and retried later. */
    private static final RuntimeException NEED_INPUT = new RuntimeException();

    private byte[] input;
    private int inPos;
    private int inEnd;
    /**
     * Unread input bits, lowest first; bitCount tells how many are valid.
     */
    private long bits;
    private int bitCount;

    /**
     * Ring of output: put stores at writePos, drain reads at readPos, pending counts the bytes
     * between; both indexes wrap with & 0xFFFF.
     */
    private byte[] window = new byte[65536];
    private int writePos;
    private int readPos;
    private int pending;

    private int state;
    private boolean lastBlock;
    private int storedLeft;

    /**
     * Counts from a dynamic block header; index is the next code length to fill while the tables
     * are read.
     */
    private int litCodes;
    private int distCodes;
    private int lengthCodes;
    private int index;
    /**
     * Room for up to 288 literal/length plus 32 distance lengths; the code-length table borrows
     * litCount and litSymbol until the literal table replaces it.
     */
    private int[] lengths = new int[320];
    private short[] litCount = new short[16];
    private short[] litSymbol = new short[288];
    private short[] distCount = new short[16];
    private short[] distSymbol = new short[32];

    public Inflater() {
        state = BLOCK;
    }

    public final void supply(byte[] b, int off, int len) {
        input = b;
        inPos = off;
        inEnd = off + len;
    }

    public final boolean needsFill() {
        // Bits still in the bit buffer don't count as input here.
        return inPos >= inEnd && state < DONE;
    }

    public final boolean isFinished() {
        return state == DONE && pending == 0;
    }

    public final boolean isFailed() {
        return state == FAILED;
    }

    /**
     * Copies up to len decoded bytes into b; returns 0 when nothing could be decoded without more
     * input.
     */
    public final int drain(byte[] b, int off, int len) {
        // Decoding runs only when the window holds fewer bytes than asked for.
        if (pending < len && state < DONE) {
            inflate();
        }
        int n = Math.min(len, pending);
        for (int i = 0; i < n; i++) {
            b[off + i] = window[readPos];
            readPos = (readPos + 1) & 0xFFFF;
        }
        pending -= n;
        return n;
    }

    private void need(int n) {
        while (bitCount < n) {
            // Throwing abandons the step in progress, which inflate undoes.
            if (inPos >= inEnd)
                throw NEED_INPUT;
            bits |= (long) (input[inPos++] & 0xff) << bitCount;
            bitCount += 8;
        }
    }

    private int take(int n) {
        need(n);
        // Bits come out least significant first, as deflate packs them.
        int v = (int) bits & ((1 << n) - 1);
        bits >>>= n;
        bitCount -= n;
        return v;
    }

    private void put(int b) {
        window[writePos] = (byte) b;
        writePos = (writePos + 1) & 0xFFFF;
        pending++;
    }

    /** Decodes until 32 KB wait in the window, the input runs out or the last block ends. */
    private void inflate() {
        long savedBits = 0;
        int savedCount = 0;
        int savedPos = 0;
        // Stopping below 32 KB minus the longest match, 258, keeps pending under 32 KB after one
        // more step, so the other 32 KB of the window still holds the history that back references
        // reach.
        while (pending < 32768 - 258 && state < DONE) {
            savedBits = bits;
            savedCount = bitCount;
            savedPos = inPos;
            try {
                step();
            } catch (RuntimeException e) {
                // Any other runtime exception, such as an index out of range on corrupt data or
                // decode matching no code, ends decoding as failed.
                if (e != NEED_INPUT) {
                    state = FAILED;
                    return;
                }
                // The unfinished step is undone; the rest of the input moves into the bit
                // buffer so the next supply can start a new array.
                bits = savedBits;
                bitCount = savedCount;
                inPos = savedPos;
                while (inPos < inEnd) {
                    bits |= (long) (input[inPos++] & 0xff) << bitCount;
                    bitCount += 8;
                }
                return;
            }
        }
    }

    private void step() {
        switch (state) {
            case BLOCK: {
                // Bit 0 marks the last block; the next two bits give the type: 0 stored, 1 fixed,
                // 2 dynamic, 3 invalid.
                int header = take(3);
                lastBlock = (header & 1) != 0;
                header >>= 1;
                if (header == 0) {
                    state = STORED_HEADER;
                } else if (header == 1) {
                    // Fixed code lengths of the deflate format; all 30 distance codes are 5 bits.
                    for (int i = 0; i < 144; i++) lengths[i] = 8;
                    for (int i = 144; i < 256; i++) lengths[i] = 9;
                    for (int i = 256; i < 280; i++) lengths[i] = 7;
                    for (int i = 280; i < 288; i++) lengths[i] = 8;
                    build(lengths, 0, 288, litCount, litSymbol);
                    for (int i = 0; i < 30; i++) lengths[i] = 5;
                    build(lengths, 0, 30, distCount, distSymbol);
                    state = CODES;
                } else if (header == 2) {
                    state = TABLE_HEADER;
                } else {
                    state = FAILED;
                }
                return;
            }
            case STORED_HEADER: {
                // A stored block starts on a byte boundary, so the bits left of the current byte
                // are dropped.
                take(bitCount & 7);
                int len = take(16);
                // The length must be followed by its ones' complement, e.g. 5 by 0xFFFA.
                if ((len ^ take(16)) != 0xFFFF) {
                    state = FAILED;
                    return;
                }
                storedLeft = len;
                state = STORED;
                return;
            }
            case STORED: {
                // Whole bytes still in the bit buffer come first, then the input itself; input
                // is asked for only when no byte could be copied, as copied bytes cannot be undone.
                int copied = 0;
                while (storedLeft > 0 && pending < 32768) {
                    if (bitCount >= 8) {
                        put(take(8));
                    } else if (inPos < inEnd) {
                        put(input[inPos++]);
                    } else if (copied == 0) {
                        throw NEED_INPUT;
                    } else {
                        return;
                    }
                    storedLeft--;
                    copied++;
                }
                // A stored block of length 0 ends at once.
                if (storedLeft == 0)
                    endBlock();
                return;
            }
            case TABLE_HEADER: {
                // Example: 29 in the first 5 bits gives 286 literal/length codes.
                litCodes = take(5) + 257;
                distCodes = take(5) + 1;
                lengthCodes = take(4) + 4;
                // Code-length codes not sent keep length 0.
                for (int i = 0; i < 19; i++) lengths[i] = 0;
                index = 0;
                state = TABLE_CODES;
                return;
            }
            case TABLE_CODES: {
                // Lengths arrive in ORDER, so index counts lengths read, not symbols.
                lengths[ORDER[index]] = take(3);
                if (++index == lengthCodes) {
                    // These 19 lengths form the table that decodes the literal and distance
                    // lengths that follow.
                    if (build(lengths, 0, 19, litCount, litSymbol) < 0) {
                        state = FAILED;
                        return;
                    }
                    index = 0;
                    state = TABLE_LENGTHS;
                }
                return;
            }
            case TABLE_LENGTHS: {
                int symbol = decode(litCount, litSymbol);
                int repeat;
                int value = 0;
                // 0..15 are lengths themselves; 16 repeats the previous one 3..6 times, while 17
                // and 18 write 3..10 and 11..138 zeros, as value stays 0.
                if (symbol < 16) {
                    lengths[index++] = symbol;
                    repeat = 0;
                } else if (symbol == 16) {
                    // A repeat with no earlier length is corrupt.
                    if (index == 0) {
                        state = FAILED;
                        return;
                    }
                    value = lengths[index - 1];
                    repeat = 3 + take(2);
                } else if (symbol == 17) {
                    repeat = 3 + take(3);
                } else {
                    repeat = 11 + take(7);
                }
                // A run may cross from the literal into the distance lengths, but not past their
                // sum.
                if (index + repeat > litCodes + distCodes) {
                    state = FAILED;
                    return;
                }
                while (repeat-- > 0) {
                    lengths[index++] = value;
                }
                if (index == litCodes + distCodes) {
                    // Both tables are built into the shared arrays, replacing the code-length
                    // table.
                    if (build(lengths, 0, litCodes, litCount, litSymbol) < 0
                            || build(lengths, litCodes, distCodes, distCount, distSymbol) < 0) {
                        state = FAILED;
                        return;
                    }
                    state = CODES;
                }
                return;
            }
            case CODES: {
                int symbol = decode(litCount, litSymbol);
                if (symbol < 256) {
                    put(symbol);
                } else if (symbol == 256) {
                    endBlock();
                } else {
                    symbol -= 257;
                    // Symbols 286 and 287 have no length.
                    if (symbol >= 29) {
                        state = FAILED;
                        return;
                    }
                    // Example: symbol 265 is index 8, base 11 with 1 extra bit, so length 11 or
                    // 12.
                    int length = LENGTH_BASE[symbol] + take(LENGTH_EXTRA[symbol]);
                    int code = decode(distCount, distSymbol);
                    if (code >= 30) {
                        state = FAILED;
                        return;
                    }
                    // from may go negative; the & 0xFFFF in the copy wraps it into the ring.
                    int from = writePos - DIST_BASE[code] - take(DIST_EXTRA[code]);
                    // All bits of the match are read before the first put, so a stall never leaves
                    // half a match written; copying byte by byte lets distance 1, length 4 repeat
                    // the last byte four times.
                    while (length-- > 0) {
                        put(window[from++ & 0xFFFF]);
                    }
                }
                return;
            }
        }
    }

    private void endBlock() {
        state = lastBlock ? DONE : BLOCK;
    }

    /**
     * Canonical Huffman decoding, one bit at a time: count holds the number of codes per length,
     * symbol the symbols ordered by code.
     */
    private int decode(short[] count, short[] symbol) {
        // code holds the bits read so far, first the lowest code of the current length and at the
        // slot in symbol of that length's first symbol; a code below first + n belongs to this
        // length.
        int code = 0;
        int first = 0;
        int at = 0;
        for (int len = 1; len < 16; len++) {
            code |= take(1);
            int n = count[len];
            if (code - n < first)
                return symbol[at + (code - first)];
            at += n;
            first = (first + n) << 1;
            code <<= 1;
        }
        // No code of up to 15 bits matched; inflate treats this as failure.
        throw new RuntimeException();
    }

    /** Returns a negative value when the lengths oversubscribe the code space. */
    private static int build(int[] lengths, int from, int n, short[] count, short[] symbol) {
        // count[0] counts unused symbols; left starts as one code of length 0 and doubles per
        // length minus the codes used, e.g. lengths {1,2,2} leave 0, a complete code.
        for (int len = 0; len < 16; len++) count[len] = 0;
        for (int i = 0; i < n; i++) count[lengths[from + i]]++;
        int left = 1;
        for (int len = 1; len < 16; len++) {
            left = (left << 1) - count[len];
            if (left < 0)
                return left;
        }
        short[] offs = new short[16];
        // offs[len] is where symbols of that length start, so symbol is sorted by length, then by
        // symbol value, the canonical order.
        for (int len = 1; len < 15; len++) offs[len + 1] = (short) (offs[len] + count[len]);
        for (int i = 0; i < n; i++) {
            // Unused symbols get no slot.
            if (lengths[from + i] != 0)
                symbol[offs[lengths[from + i]]++] = (short) i;
        }
        return left;
    }
}
