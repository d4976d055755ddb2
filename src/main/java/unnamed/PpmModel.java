/*
 * Decodes bytes with an adaptive context model whose contexts and symbol states live in one byte
 * heap, using a range decoder that takes its bytes from the input decoder. init() must run first
 * for each block: it reads the parameters and, on a reset, sizes the heap and builds a root
 * context holding all 256 symbols. Each decodeChar() decodes in the current context, escapes down
 * the suffix chain until a symbol is found, and then updates the model. A sub-allocator hands out
 * 12-byte units, and when memory or the text area runs out the model restarts.
 */
package unnamed;

import java.io.IOException;

/**
 * PPMd variant H as RAR 3.x uses it: the context model over a byte heap with its sub-allocator,
 * and the range decoder reading from RarDecoder.
 * A context is 12 bytes: number of states (u16), then either the frequency sum (u16) and the
 * states' address, or the single state itself, then the suffix address. A state is 6 bytes:
 * symbol, frequency, successor. Address 0 is null.
 */
final class PpmModel {
    /**
     * UNIT is the allocation grain, one context or two states. The N_INDEXES size classes reach
     * 128 units, and MAX_FREQ bounds a state's frequency before rescale.
     */
    private static final int UNIT = 12, N_INDEXES = 38, MAX_O = 64, MAX_FREQ = 124;
    private static final int INTERVAL = 128, BIN_SCALE = 1 << 14, PERIOD_BITS = 7;
    /**
     * normalize shifts in a byte while low and low+range share their top byte, or while range is
     * below BOT.
     */
    private static final int TOP = 1 << 24, BOT = 1 << 15;
    private static final int[] INIT_BIN_ESC = {
        0x3CDD, 0x1F3F, 0x59BF, 0x48F3, 0x64A1, 0x5ABC, 0x6632, 0x6051
    };
    private static final int[] EXP_ESCAPE = {25, 14, 9, 7, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2};
    /**
     * These tables are filled once by the static block. indx2Units gives the units of each size
     * class, and units2Indx, at n-1, the smallest class holding n units. ns2Indx and ns2BSIndx
     * group state counts for the SEE and binary tables. hb2Flag sets 8 for bytes of 0x40 and
     * above.
     */
    private static int[] indx2Units = new int[N_INDEXES];
    private static int[] units2Indx = new int[128];
    private static int[] ns2Indx = new int[256];
    private static int[] ns2BSIndx = new int[256];
    private static int[] hb2Flag = new int[256];

    private RarDecoder input;

    /* sub-allocator */
    private byte[] heap;
    /**
     * size is the heap size in bytes last asked for; startSubAllocator keeps the existing array
     * when it is unchanged.
     */
    private int size;
    private int heapEnd;
    /**
     * sentinel is the spare unit past the allocation area, used as the ring head while free blocks
     * are glued.
     */
    private int sentinel;
    private int loUnit;
    private int hiUnit;
    /**
     * text is the next write position of the symbol history, growing up from 1, and unitsStart is
     * its upper bound. loUnit grows up for state arrays and hiUnit grows down for contexts; the
     * gap between them is fresh memory.
     */
    private int text;
    private int unitsStart;
    /**
     * Counts the fallback allocations left before the free lists are glued again; 0 forces a glue
     * on the next rare allocation.
     */
    private int glueCount;
    /**
     * freeList[i] heads a singly linked list of free blocks of indx2Units[i] units, chained
     * through each block's first four bytes and ended by 0.
     */
    private int[] freeList = new int[N_INDEXES];

    /* model */
    private ByteCursor freq = new ByteCursor(null);
    private StateCursor state = new StateCursor(null);
    private StateCursor other = new StateCursor(null);
    private PpmState upState = new PpmState();
    private int[] see2Summ = new int[25 * 16 + 1];
    private int[] see2Shift = new int[25 * 16 + 1];
    private int[] see2Count = new int[25 * 16 + 1];
    private int[][] binSumm = new int[128][64];
    /**
     * charMask[s] equals escCount while symbol s is excluded after an escape, so raising escCount
     * unmasks every symbol at once.
     */
    private int[] charMask = new int[256];
    /**
     * Holds state addresses: the unmasked states in decodeSymbol2, and the states that get new
     * contexts in createSuccessors.
     */
    private int[] stack = new int[256];
    /**
     * minContext is the context being decoded in. From maxContext down to minContext, updateModel
     * adds the decoded symbol.
     */
    private int minContext;
    private int maxContext;
    /**
     * The decoded state, or 0 after an escape.
     */
    private int foundState;
    private int numMasked;
    private int initEsc;
    /**
     * Grows by one per suffix step on an escape and is set to maxOrder by a restart. At 0, the
     * found state's successor becomes the next context directly.
     */
    private int orderFall;
    private int maxOrder;
    private int runLength;
    private int initRL;
    private int escCount;
    private int prevSuccess;
    private int hiBitsFlag;

    /* range decoder: low, code, range as unsigned 32-bit values; the sub-range is in subRange */
    private long low;
    private long code;
    private long range;
    private SubRange subRange = new SubRange();

    static {
        // Class sizes run 1 to 4 in steps of one, 6 to 12 in twos, 15 to 24 in threes, then 28 to
        // 128 in fours.
        int i = 0;
        int k = 1;
        for (; i < 4; i++, k += 1) {
            indx2Units[i] = k;
        }
        for (k++; i < 8; i++, k += 2) {
            indx2Units[i] = k;
        }
        for (k++; i < 12; i++, k += 3) {
            indx2Units[i] = k;
        }
        for (k++; i < N_INDEXES; i++, k += 4) {
            indx2Units[i] = k;
        }
        // units2Indx[k] is the first class of at least k+1 units. One step of i per k suffices
        // because classes are at most four units apart; for example, 5 units map to class 4 of 6
        // units.
        for (k = i = 0; k < 128; k++) {
            if (indx2Units[i] < k + 1) {
                i++;
            }
            units2Indx[k] = i;
        }
        // Read at numStats-1 of a suffix: 1 state gives 0, 2 states give 2, 3 to 11 give 4, and
        // more give 6.
        ns2BSIndx[0] = 0;
        ns2BSIndx[1] = 2;
        for (i = 2; i < 256; i++) {
            ns2BSIndx[i] = i < 11 ? 4 : 6;
        }
        for (i = 0; i < 3; i++) {
            ns2Indx[i] = i;
        }
        // After 0, 1, 2, each value repeats once more than the one before: 3 once, 4 twice, 5
        // three times. It tops out at 24, so SEE rows stay within the 25 allocated.
        for (int m = i, step = k = 1; i < 256; i++) {
            ns2Indx[i] = m;
            if (--k == 0) {
                k = ++step;
                m++;
            }
        }
        for (i = 0x40; i < 256; i++) {
            hb2Flag[i] = 8;
        }
    }

    PpmModel(RarDecoder input) {
        this.input = input;
    }

    /* ---- heap access ---- */

    private int u16(int p) {
        // Little-endian u16; state counts and frequency sums are stored this way.
        return (heap[p] & 0xff) | (heap[p + 1] & 0xff) << 8;
    }

    private void setU16(int p, int v) {
        heap[p] = (byte) v;
        heap[p + 1] = (byte) (v >>> 8);
    }

    private int u32(int p) {
        return ByteArrays.readInt(heap, p);
    }

    private void setU32(int p, int v) {
        ByteArrays.writeInt(heap, p, v);
    }

    private int numStats(int ctx) {
        return u16(ctx);
    }

    private int summFreq(int ctx) {
        return u16(ctx + 2);
    }

    private void addSummFreq(int ctx, int v) {
        freq.wrap(heap).setPosition(ctx + 2);
        freq.addShort(v);
    }

    private int stats(int ctx) {
        return u32(ctx + 4);
    }

    private int suffix(int ctx) {
        return u32(ctx + 8);
    }

    private int symbol(int s) {
        return heap[s] & 0xff;
    }

    private int freqOf(int s) {
        return heap[s + 1] & 0xff;
    }

    private void setFreq(int s, int v) {
        heap[s + 1] = (byte) v;
    }

    private int successor(int s) {
        return u32(s + 2);
    }

    private void setSuccessor(int s, int v) {
        setU32(s + 2, v);
    }

    private void swapStates(int a, int b) {
        state.reset(heap).setPosition(a);
        other.reset(heap).setPosition(b);
        StateCursor.swap(state, other);
    }

    private void copyState(int to, int from) {
        state.reset(heap).setPosition(to);
        other.reset(heap).setPosition(from);
        state.copyFrom(other);
    }

    /**
     * Copies a state out of the heap so it survives the in-place moves of rescale and
     * makeChildren.
     */
    private void saveState(PpmState to, int from) {
        to.symbol = symbol(from);
        to.freq = freqOf(from);
        to.successor = successor(from);
    }

    private void putState(int to, PpmState from) {
        state.reset(heap).setPosition(to);
        state.writeState(from);
    }

    /* ---- sub-allocator ---- */

    /**
     * The heap is what the archive asks for, but no more than MemorySettings allows; data that
     * outgrows a smaller heap fails its CRC check.
     */
    private void startSubAllocator(int mb) {
        // As a worked example, one MiB, if allowed, gives 1048576 bytes, rounded down to whole
        // units plus one unit: 1048584.
        int bytes = Math.min(mb << 20, MemorySettings.rarPpmMemory);
        if (size == bytes) {
            return;
        }
        // Dropping the old array first lets it be reclaimed before the new one is allocated.
        heap = null;
        int alloc = bytes / UNIT * UNIT + UNIT;
        // Index 0 stays unused so address 0 can mean null, and the trailing unit is the sentinel.
        // heapEnd is the last address inHeap accepts.
        heap = new byte[1 + alloc + UNIT];
        heapEnd = 1 + alloc - UNIT;
        sentinel = 1 + alloc;
        size = bytes;
    }

    private void initSubAllocator() {
        for (int i = 0; i < N_INDEXES; i++) {
            freeList[i] = 0;
        }
        text = 1;
        // Seven eighths, in whole units, go to units and the rest to the text history; for 1048576
        // bytes that is 917448 and 131128.
        int size2 = UNIT * (size / 8 / UNIT * 7);
        int size1 = size - size2;
        loUnit = unitsStart = 1 + size1;
        hiUnit = loUnit + size2;
        glueCount = 0;
    }

    /**
     * Pushes block p onto the class list, storing the old head in its first four bytes.
     */
    private void insertNode(int p, int indx) {
        setU32(p, freeList[indx]);
        freeList[indx] = p;
    }

    private int removeNode(int indx) {
        int p = freeList[indx];
        freeList[indx] = u32(p);
        return p;
    }

    /**
     * Frees the tail left after keeping newIndx's units. A tail that is not a class size is split
     * in two; for example, 5 units left from a 6-unit block become a 4-unit and a 1-unit block.
     */
    private void splitBlock(int p, int oldIndx, int newIndx) {
        int diff = indx2Units[oldIndx] - indx2Units[newIndx];
        p += UNIT * indx2Units[newIndx];
        int i = units2Indx[diff - 1];
        if (indx2Units[i] != diff) {
            insertNode(p, --i);
            p += UNIT * indx2Units[i];
            diff -= indx2Units[i];
        }
        insertNode(p, units2Indx[diff - 1]);
    }

    /* A free block: stamp (u16), units (u16), next, previous. */
    private void glueFreeBlocks() {
        int s0 = sentinel;
        if (loUnit != hiUnit) {
            // Zeroing the byte at loUnit keeps the fresh area from reading as a 0xffff stamp when
            // merging reaches it.
            heap[loUnit] = 0;
        }
        // First, every free block moves into a doubly linked ring around the sentinel and is
        // stamped 0xffff with its unit count.
        setU32(s0 + 4, s0);
        setU32(s0 + 8, s0);
        for (int i = 0; i < N_INDEXES; i++) {
            while (freeList[i] != 0) {
                int p = removeNode(i);
                int next = u32(s0 + 4);
                setU32(p + 8, s0);
                setU32(p + 4, next);
                setU32(next + 8, p);
                setU32(s0 + 4, p);
                setU16(p, 0xffff);
                setU16(p + 2, indx2Units[i]);
            }
        }
        // Then each block absorbs the stamped blocks directly after it while the sum still fits in
        // 16 bits.
        for (int p = u32(s0 + 4); p != s0; p = u32(p + 4)) {
            int p1;
            while (u16(p1 = p + UNIT * u16(p + 2)) == 0xffff && u16(p + 2) + u16(p1 + 2) < 0x10000) {
                unlink(p1);
                setU16(p + 2, u16(p + 2) + u16(p1 + 2));
            }
        }
        // Finally, merged blocks return to the free lists in 128-unit pieces. A remainder that is
        // not a class size is split into the next smaller class plus k units in class k-1, with k
        // at most four; for example, 7 units give 6 and 1.
        int p;
        while ((p = u32(s0 + 4)) != s0) {
            unlink(p);
            int sz = u16(p + 2);
            for (; sz > 128; sz -= 128, p += 128 * UNIT) {
                insertNode(p, N_INDEXES - 1);
            }
            int i = units2Indx[sz - 1];
            if (indx2Units[i] != sz) {
                int k = sz - indx2Units[--i];
                insertNode(p + (sz - k) * UNIT, k - 1);
            }
            insertNode(p, i);
        }
    }

    private void unlink(int p) {
        int prev = u32(p + 8);
        int next = u32(p + 4);
        setU32(prev + 4, next);
        setU32(next + 8, prev);
    }

    /**
     * Glues on the first call, and again after 255 requests that found no larger free block.
     * Otherwise it splits a block from a larger class. As a last resort it takes units from the
     * gap between text and unitsStart, moving unitsStart down, and returns 0 when nothing fits.
     */
    private int allocUnitsRare(int indx) {
        if (glueCount == 0) {
            glueCount = 255;
            glueFreeBlocks();
            if (freeList[indx] != 0) {
                return removeNode(indx);
            }
        }
        int i = indx;
        do {
            if (++i == N_INDEXES) {
                glueCount--;
                // i now holds the request in bytes.
                i = UNIT * indx2Units[indx];
                if (unitsStart - text > i) {
                    unitsStart -= i;
                    return unitsStart;
                }
                return 0;
            }
        } while (freeList[i] == 0);
        int p = removeNode(i);
        splitBlock(p, i, indx);
        return p;
    }

    /**
     * Takes nu units from a free block of the rounded class, else by bumping loUnit, else through
     * the fallback. The bump is undone when it would cross hiUnit.
     */
    private int allocUnits(int nu) {
        int indx = units2Indx[nu - 1];
        if (freeList[indx] != 0) {
            return removeNode(indx);
        }
        int p = loUnit;
        loUnit += UNIT * indx2Units[indx];
        if (loUnit <= hiUnit) {
            return p;
        }
        loUnit -= UNIT * indx2Units[indx];
        return allocUnitsRare(indx);
    }

    /**
     * Contexts take single units from the top of the gap, so contexts and state arrays grow toward
     * each other.
     */
    private int allocContext() {
        if (hiUnit != loUnit) {
            return hiUnit -= UNIT;
        }
        if (freeList[0] != 0) {
            return removeNode(0);
        }
        return allocUnitsRare(0);
    }

    /**
     * Grows a state array by one unit. If oldNU+1 units fall in the same class, the block already
     * has room; for example, 5 units sit in a 6-unit block. Otherwise it returns a moved copy and
     * frees the old block, or returns 0 and keeps the old block.
     */
    private int expandUnits(int p, int oldNU) {
        int i0 = units2Indx[oldNU - 1];
        if (i0 == units2Indx[oldNU]) {
            return p;
        }
        int ptr = allocUnits(oldNU + 1);
        if (ptr != 0) {
            System.arraycopy(heap, p, heap, ptr, UNIT * oldNU);
            insertNode(p, i0);
        }
        return ptr;
    }

    /**
     * Keeps the block when the class does not change. Otherwise it copies to a free block of the
     * smaller class, or splits off the tail in place.
     */
    private int shrinkUnits(int p, int oldNU, int newNU) {
        int i0 = units2Indx[oldNU - 1];
        int i1 = units2Indx[newNU - 1];
        if (i0 == i1) {
            return p;
        }
        if (freeList[i1] != 0) {
            int ptr = removeNode(i1);
            System.arraycopy(heap, p, heap, ptr, UNIT * newNU);
            insertNode(p, i0);
            return ptr;
        }
        splitBlock(p, i0, i1);
        return p;
    }

    /* ---- model ---- */

    /**
     * Reads the block's PPMd parameters; a reset starts a new model of the given order and memory.
     */
    final boolean init() throws IOException {
        // The low five bits give the order, bit 0x20 a reset followed by a memory byte, and bit
        // 0x40 an escape byte.
        int order = input.readByte();
        boolean reset = (order & 0x20) != 0;
        int mb = 0;
        if (reset) {
            mb = input.readByte();
        } else if (size == 0) {
            return false;
        }
        if ((order & 0x40) != 0) {
            input.setPpmEscape(input.readByte());
        }
        // The range decoder starts with a full range and four code bytes.
        low = code = 0;
        range = 0xffffffffL;
        for (int i = 0; i < 4; i++) {
            code = ((code << 8) | input.readByte()) & 0xffffffffL;
        }
        if (reset) {
            // Orders above 16 grow by three per step; for example, a stored 17 becomes 18 and then
            // 16 + 2*3 = 22.
            order = (order & 0x1f) + 1;
            if (order > 16) {
                order = 16 + (order - 16) * 3;
            }
            // Order 1 discards the model and reports failure.
            if (order == 1) {
                heap = null;
                size = 0;
                return false;
            }
            // The memory byte is megabytes minus one.
            startSubAllocator(mb + 1);
            escCount = 1;
            maxOrder = order;
            restartModel();
            // The slot used for 256-state contexts gets shift PERIOD_BITS, so decodeSymbol2 never
            // adapts it.
            see2Shift[25 * 16] = PERIOD_BITS;
        }
        return minContext != 0;
    }

    private void restartModel() {
        for (int i = 0; i < 256; i++) {
            charMask[i] = 0;
        }
        initSubAllocator();
        // initRL is -(min(maxOrder, 12)) - 1, for example -7 for order 6. A negative runLength
        // sets 0x20 in the binary column.
        initRL = -(maxOrder < 12 ? maxOrder : 12) - 1;
        // The root context has no suffix and holds all 256 symbols at frequency 1, total 257, in
        // 128 units.
        minContext = maxContext = allocContext();
        setU32(minContext + 8, 0);
        orderFall = maxOrder;
        setU16(minContext, 256);
        setU16(minContext + 2, 257);
        foundState = allocUnits(256 / 2);
        setU32(minContext + 4, foundState);
        runLength = initRL;
        prevSuccess = 0;
        for (int i = 0; i < 256; i++) {
            int s = foundState + i * 6;
            heap[s] = (byte) i;
            heap[s + 1] = 1;
            setSuccessor(s, 0);
        }
        for (int i = 0; i < 128; i++) {
            for (int k = 0; k < 8; k++) {
                for (int m = 0; m < 64; m += 8) {
                    // Row i serves frequency i+1 and starts at BIN_SCALE minus the table entry
                    // divided by i+2, so higher frequencies start with a larger hit share.
                    binSumm[i][k + m] = BIN_SCALE - INIT_BIN_ESC[k] / (i + 2);
                }
            }
        }
        for (int i = 0; i < 25; i++) {
            for (int k = 0; k < 16; k++) {
                see2Shift[i * 16 + k] = PERIOD_BITS - 4;
                // SEE slots start with mean 5i+10, stored shifted left by three, and a count of 4
                // before they adapt.
                see2Summ[i * 16 + k] = (5 * i + 10) << (PERIOD_BITS - 4);
                see2Count[i * 16 + k] = 4;
            }
        }
    }

    private void normalize() throws IOException {
        while (true) {
            // If the top bytes differ but range fell below BOT, range is cut to end at the next
            // multiple of BOT, which forces more shifts.
            if (((low ^ (low + range)) & 0xffffffffL) >= TOP) {
                if (range >= BOT) {
                    return;
                }
                range = -low & (BOT - 1);
            }
            code = ((code << 8) | input.readByte()) & 0xffffffffL;
            range = (range << 8) & 0xffffffffL;
            low = (low << 8) & 0xffffffffL;
        }
    }

    /**
     * Narrows the interval to the decoded symbol's [lowCount, highCount). range must already be
     * divided by the scale.
     */
    private void decodeRange() {
        low = (low + range * subRange.getLowCount()) & 0xffffffffL;
        range = (range * (subRange.getHighCount() - subRange.getLowCount())) & 0xffffffffL;
    }

    /**
     * Divides range by the scale and returns where code falls, 0 to scale-1 for valid data;
     * decodeRange then uses the divided range.
     */
    private int currentCount() {
        range = range / subRange.getScale();
        return (int) (((code - low) & 0xffffffffL) / range);
    }

    /**
     * Contexts and state arrays lie above the text area and no later than heapEnd, and decodeChar
     * checks addresses with this before using them.
     */
    private boolean inHeap(int p) {
        return p > text && p <= heapEnd;
    }

    /** The next decoded byte, or -1 on damaged data. */
    final int decodeChar() throws IOException {
        if (!inHeap(minContext)) {
            return -1;
        }
        // A one-state context takes the binary path with its state inline; any other context needs
        // a state array in the heap.
        if (numStats(minContext) != 1) {
            if (!inHeap(stats(minContext)) || !decodeSymbol1()) {
                return -1;
            }
        } else {
            decodeBinSymbol();
        }
        decodeRange();
        // After an escape, it descends suffixes, skipping those whose states are all masked, and
        // decodes among the unmasked ones; orderFall counts each step.
        while (foundState == 0) {
            normalize();
            do {
                orderFall++;
                minContext = suffix(minContext);
                if (!inHeap(minContext)) {
                    return -1;
                }
            } while (numStats(minContext) == numMasked);
            if (!decodeSymbol2()) {
                return -1;
            }
            decodeRange();
        }
        int symbol = symbol(foundState);
        // A successor above text is a real context, so at full order the model just moves there. A
        // successor in the text area still needs contexts built by updateModel.
        if (orderFall == 0 && successor(foundState) > text) {
            minContext = maxContext = successor(foundState);
        } else {
            updateModel();
            // escCount reaches 0 after a restart or when it wraps in decodeSymbol2. At that point
            // stale marks could equal it, so all masks are cleared.
            if (escCount == 0) {
                escCount = 1;
                for (int i = 0; i < 256; i++) {
                    charMask[i] = 0;
                }
            }
        }
        normalize();
        return symbol;
    }

    private void decodeBinSymbol() {
        int rs = minContext + 2;
        hiBitsFlag = hb2Flag[symbol(foundState)];
        int[] row = binSumm[freqOf(rs) - 1];
        // The column combines prevSuccess, the suffix's state-count group, the flags of the
        // previous and the inline symbol, and 0x20 while runLength is negative.
        int j = prevSuccess + ns2BSIndx[numStats(suffix(minContext)) - 1] + hiBitsFlag
                + 2 * hb2Flag[symbol(rs)] + ((runLength >> 26) & 0x20);
        int bs = row[j];
        // bs is the hit share out of BIN_SCALE, 2^14, so range is scaled by a shift instead of a
        // division.
        range = range >>> 14;
        if ((int) (((code - low) & 0xffffffffL) / range) < bs) {
            foundState = rs;
            if (freqOf(rs) < 128) {
                setFreq(rs, freqOf(rs) + 1);
            }
            subRange.setLowCount(0);
            subRange.setHighCount(bs);
            // On a hit, bs moves up by 128 minus about bs/128; on an escape, it moves down by
            // about bs/128. For example, bs 8192 gains 64 or loses 64.
            row[j] = (bs + INTERVAL - ((bs + 32) >> 7)) & 0xffff;
            prevSuccess = 1;
            runLength++;
        } else {
            subRange.setLowCount(bs);
            bs = (bs - ((bs + 32) >> 7)) & 0xffff;
            row[j] = bs;
            subRange.setHighCount(BIN_SCALE);
            // initEsc comes from the top bits of the new bs and seeds the totals of contexts grown
            // later in updateModel.
            initEsc = EXP_ESCAPE[bs >> 10];
            numMasked = 1;
            charMask[symbol(rs)] = escCount;
            prevSuccess = 0;
            foundState = 0;
        }
    }

    private boolean decodeSymbol1() {
        subRange.setScale(summFreq(minContext));
        int p = stats(minContext);
        int count = currentCount();
        // A count past the total means the data is damaged.
        if (count >= subRange.getScale()) {
            return false;
        }
        int hiCnt = freqOf(p);
        // The first state is tested alone; a hit worth more than half the total counts as a
        // success.
        if (count < hiCnt) {
            subRange.setHighCount(hiCnt);
            prevSuccess = 2 * hiCnt > subRange.getScale() ? 1 : 0;
            runLength += prevSuccess;
            foundState = p;
            setFreq(p, hiCnt += 4);
            addSummFreq(minContext, 4);
            if (hiCnt > MAX_FREQ) {
                rescale();
            }
            subRange.setLowCount(0);
            return true;
        } else if (foundState == 0) {
            return false;
        }
        prevSuccess = 0;
        int i = numStats(minContext) - 1;
        // Otherwise it walks the cumulative frequencies. Passing all states is an escape, which
        // masks every symbol of the context and takes the interval above their total.
        while ((hiCnt += freqOf(p += 6)) <= count) {
            if (--i == 0) {
                hiBitsFlag = hb2Flag[symbol(foundState)];
                subRange.setLowCount(hiCnt);
                charMask[symbol(p)] = escCount;
                i = (numMasked = numStats(minContext)) - 1;
                foundState = 0;
                do {
                    charMask[symbol(p -= 6)] = escCount;
                } while (--i != 0);
                subRange.setHighCount(subRange.getScale());
                return true;
            }
        }
        subRange.setHighCount(hiCnt);
        subRange.setLowCount(hiCnt - freqOf(p));
        foundState = p;
        setFreq(p, freqOf(p) + 4);
        addSummFreq(minContext, 4);
        // A state that now outweighs the one before it is swapped forward, keeping arrays roughly
        // in descending frequency.
        if (freqOf(p) > freqOf(p - 6)) {
            swapStates(p, p - 6);
            foundState = p -= 6;
            if (freqOf(p) > MAX_FREQ) {
                rescale();
            }
        }
        return true;
    }

    private boolean decodeSymbol2() {
        // i unmasked states remain. Their addresses and total are gathered, and the scale becomes
        // the SEE escape estimate plus that total.
        int i = numStats(minContext) - numMasked;
        int see = makeEscFreq2(i);
        int p = stats(minContext) - 6;
        int hiCnt = 0;
        int n = 0;
        do {
            do {
                p += 6;
            } while (charMask[symbol(p)] == escCount);
            hiCnt += freqOf(p);
            stack[n++] = p;
        } while (--i != 0);
        subRange.setScale(subRange.getScale() + hiCnt);
        int count = currentCount();
        if (count >= subRange.getScale()) {
            return false;
        }
        if (count < hiCnt) {
            n = 0;
            p = stack[0];
            hiCnt = 0;
            while ((hiCnt += freqOf(p)) <= count) {
                p = stack[++n];
            }
            subRange.setHighCount(hiCnt);
            subRange.setLowCount(hiCnt - freqOf(p));
            // When a slot's count runs out, doubling its sum while raising its shift keeps the
            // mean but adds precision, up to PERIOD_BITS.
            if (see2Shift[see] < PERIOD_BITS && --see2Count[see] == 0) {
                see2Summ[see] = (see2Summ[see] * 2) & 0xffff;
                see2Count[see] = 3 << see2Shift[see]++;
            }
            foundState = p;
            setFreq(p, freqOf(p) + 4);
            addSummFreq(minContext, 4);
            if (freqOf(p) > MAX_FREQ) {
                rescale();
            }
            // A new escCount unmasks all symbols for the next byte.
            escCount = (escCount + 1) & 0xff;
            runLength = initRL;
        } else {
            subRange.setLowCount(hiCnt);
            subRange.setHighCount(subRange.getScale());
            // An escape masks the collected symbols and adds the scale to the slot's sum.
            for (int k = 0; k < n; k++) {
                charMask[symbol(stack[k])] = escCount;
            }
            see2Summ[see] = (int) ((see2Summ[see] + subRange.getScale()) & 0xffff);
            numMasked = numStats(minContext);
        }
        return true;
    }

    private int makeEscFreq2(int diff) {
        int ns = numStats(minContext);
        if (ns != 256) {
            // The slot takes its row from the unmasked count's group, then adds 1 if diff is below
            // the suffix's surplus of states, 2 for a low total, 4 if more symbols are masked than
            // remain, plus hiBitsFlag's 8.
            int see = ns2Indx[diff - 1] * 16
                    + (diff < numStats(suffix(minContext)) - ns ? 1 : 0)
                    + 2 * (summFreq(minContext) < 11 * ns ? 1 : 0)
                    + 4 * (numMasked > diff ? 1 : 0) + hiBitsFlag;
            // The scale is the slot's mean, at least 1, and the sum loses that mean so it follows
            // recent use.
            int mean = see2Summ[see] >>> see2Shift[see];
            see2Summ[see] = (see2Summ[see] - mean) & 0xffff;
            subRange.setScale(mean + (mean == 0 ? 1 : 0));
            return see;
        }
        subRange.setScale(1);
        return 25 * 16;
    }

    /**
     * Moves the found state to the front and halves every frequency, rounding up while orderFall
     * is not 0. It then re-sorts by insertion and drops trailing zeros, each of which adds 1 to
     * the escape count.
     */
    private void rescale() {
        int ctx = minContext;
        int oldNS = numStats(ctx);
        int i = oldNS - 1;
        int first = stats(ctx);
        int p;
        for (p = foundState; p != first; p -= 6) {
            swapStates(p, p - 6);
        }
        setFreq(p, freqOf(p) + 4);
        addSummFreq(ctx, 4);
        int escFreq = summFreq(ctx) - freqOf(p);
        int adder = orderFall != 0 ? 1 : 0;
        setFreq(p, (freqOf(p) + adder) >> 1);
        int sum = freqOf(p);
        do {
            p += 6;
            escFreq -= freqOf(p);
            setFreq(p, (freqOf(p) + adder) >> 1);
            sum += freqOf(p);
            if (freqOf(p) > freqOf(p - 6)) {
                saveState(upState, p);
                int p1 = p;
                do {
                    copyState(p1, p1 - 6);
                    p1 -= 6;
                } while (p1 != first && upState.freq > freqOf(p1 - 6));
                putState(p1, upState);
            }
        } while (--i != 0);
        if (freqOf(p) == 0) {
            do {
                i++;
                p -= 6;
            } while (freqOf(p) == 0);
            escFreq += i;
            setU16(ctx, oldNS - i);
            // With one state left, its frequency is halved once per halving of escFreq down to 1;
            // for example, escFreq 6 gives two halvings. The state then moves inline and its array
            // is freed.
            if (oldNS - i == 1) {
                saveState(upState, first);
                do {
                    upState.freq -= upState.freq >> 1;
                    escFreq >>= 1;
                } while (escFreq > 1);
                insertNode(first, units2Indx[((oldNS + 1) >> 1) - 1]);
                foundState = ctx + 2;
                putState(foundState, upState);
                return;
            }
        }
        // The total is the new sum plus the escape count halved and rounded up; for example,
        // escape 5 adds 3.
        setU16(ctx + 2, sum + escFreq - (escFreq >> 1));
        // Two 6-byte states fit in a unit, so 5 states take 3 units.
        int n0 = (oldNS + 1) >> 1;
        int n1 = (numStats(ctx) + 1) >> 1;
        if (n0 != n1) {
            setU32(ctx + 4, shrinkUnits(first, n0, n1));
        }
        foundState = stats(ctx);
    }

    /**
     * Walks suffixes from minContext, collecting states of the found symbol whose successor is
     * still the text position upBranch. The first state with a different successor gives the
     * existing context to build on. A nonzero p1 is that symbol's state already found in the first
     * suffix, and skip leaves foundState off the stack.
     */
    private int createSuccessors(boolean skip, int p1) {
        int pc = minContext;
        int upBranch = successor(foundState);
        int n = 0;
        int p;
        if (!skip) {
            stack[n++] = foundState;
            if (suffix(pc) == 0) {
                return makeChildren(pc, upBranch, n);
            }
        }
        int fs = symbol(foundState);
        boolean entry = p1 != 0;
        if (entry) {
            p = p1;
            pc = suffix(pc);
        } else {
            p = 0;
        }
        do {
            if (!entry) {
                pc = suffix(pc);
                if (numStats(pc) != 1) {
                    p = stats(pc);
                    while (symbol(p) != fs) {
                        p += 6;
                    }
                } else {
                    p = pc + 2;
                }
            }
            entry = false;
            if (successor(p) != upBranch) {
                pc = successor(p);
                break;
            }
            stack[n++] = p;
        } while (suffix(pc) != 0);
        return makeChildren(pc, upBranch, n);
    }

    /**
     * Creates one single-state context per collected state, from the lowest order up, each the
     * suffix of the next, and points each state at its new context. The new state's symbol is the
     * byte at upBranch and its successor the next text position. Returns the last context made, or
     * 0 when allocation fails or the base is not above text.
     */
    private int makeChildren(int pc, int upBranch, int n) {
        if (n == 0) {
            return pc;
        }
        upState.symbol = heap[upBranch] & 0xff;
        upState.successor = upBranch + 1;
        if (numStats(pc) != 1) {
            if (pc <= text) {
                return 0;
            }
            int p = stats(pc);
            while (symbol(p) != upState.symbol) {
                p += 6;
            }
            int cf = freqOf(p) - 1;
            int s0 = summFreq(pc) - numStats(pc) - cf;
            // Frequency comes from the base state's share. For example, base total 20 with 4
            // states and the state at 6 give cf 5 and s0 11; since 2*5 <= 11 and 5*5 > 11, freq is
            // 2.
            upState.freq = 1 + (2 * cf <= s0 ? (5 * cf > s0 ? 1 : 0) : (2 * cf + 3 * s0 - 1) / (2 * s0));
        } else {
            upState.freq = freqOf(pc + 2);
        }
        do {
            int child = allocContext();
            if (child == 0) {
                return 0;
            }
            setU16(child, 1);
            putState(child + 2, upState);
            setU32(child + 8, pc);
            setSuccessor(stack[--n], child);
            pc = child;
        } while (n != 0);
        return pc;
    }

    /**
     * Adds what was learned from the decoded symbol: more weight in the suffix, new contexts, and
     * new states in every context escaped from.
     */
    private void updateModel() {
        int fsSymbol = symbol(foundState);
        int fsFreq = freqOf(foundState);
        int fsSuccessor = successor(foundState);
        int p = 0;
        int pc = suffix(minContext);
        // A rare symbol also gains weight in the suffix context: 2 in an array, moving ahead of an
        // equal or smaller neighbour, or 1 up to 32 when inline. p keeps that state for
        // createSuccessors.
        if (fsFreq < MAX_FREQ / 4 && pc != 0) {
            if (numStats(pc) != 1) {
                p = stats(pc);
                if (symbol(p) != fsSymbol) {
                    do {
                        p += 6;
                    } while (symbol(p) != fsSymbol);
                    if (freqOf(p) >= freqOf(p - 6)) {
                        swapStates(p, p - 6);
                        p -= 6;
                    }
                }
                if (freqOf(p) < MAX_FREQ - 9) {
                    setFreq(p, freqOf(p) + 2);
                    addSummFreq(pc, 2);
                }
            } else {
                p = pc + 2;
                if (freqOf(p) < 32) {
                    setFreq(p, freqOf(p) + 1);
                }
            }
        }
        // At full order, contexts are only built from the found state's text successor.
        if (orderFall == 0) {
            minContext = maxContext = createSuccessors(true, p);
            setSuccessor(foundState, minContext);
            if (minContext == 0) {
                restart();
            }
            return;
        }
        // Otherwise the symbol joins the text history, and reaching unitsStart restarts the model.
        heap[text++] = (byte) fsSymbol;
        int successor = text;
        if (text >= unitsStart) {
            restart();
            return;
        }
        if (fsSuccessor != 0) {
            // A successor in the text area is turned into real contexts first.
            if (fsSuccessor <= text && (fsSuccessor = createSuccessors(false, p)) == 0) {
                restart();
                return;
            }
            if (--orderFall == 0) {
                successor = fsSuccessor;
                if (maxContext != minContext) {
                    text--;
                }
            }
        } else {
            setSuccessor(foundState, successor);
            fsSuccessor = minContext;
        }
        int ns = numStats(minContext);
        int s0 = summFreq(minContext) - ns - (fsFreq - 1);
        // The symbol is added to every context from maxContext down to, but not including,
        // minContext: the contexts it was escaped from.
        for (pc = maxContext; pc != minContext; pc = suffix(pc)) {
            int ns1 = numStats(pc);
            if (ns1 != 1) {
                // An even count fills its array exactly, as ns1/2 units hold ns1 states, so the
                // array first grows by one unit.
                if ((ns1 & 1) == 0) {
                    int stats = expandUnits(stats(pc), ns1 >> 1);
                    if (stats == 0) {
                        restart();
                        return;
                    }
                    setU32(pc + 4, stats);
                }
                addSummFreq(pc, (2 * ns1 < ns ? 1 : 0)
                        + 2 * ((4 * ns1 <= ns ? 1 : 0) & (summFreq(pc) <= 8 * ns1 ? 1 : 0)));
            } else {
                // A single-state context gets a two-state array holding its inline state, with the
                // frequency doubled below 30 or else set to MAX_FREQ-4, and a new total.
                p = allocUnits(1);
                if (p == 0) {
                    restart();
                    return;
                }
                copyState(p, pc + 2);
                setU32(pc + 4, p);
                int f = freqOf(p);
                setFreq(p, f < MAX_FREQ / 4 - 1 ? f + f : MAX_FREQ - 4);
                setU16(pc + 2, freqOf(p) + initEsc + (ns > 3 ? 1 : 0));
            }
            // The new frequency compares fsFreq with the totals. For example, fsFreq 5, total 10
            // and s0 20 give cf 160 and sf 30; since 160 is below 180, cf becomes 1+1+1 = 3 and
            // the total grows by 3.
            int cf = 2 * fsFreq * (summFreq(pc) + 6);
            int sf = s0 + summFreq(pc);
            if (cf < 6 * sf) {
                cf = 1 + (cf > sf ? 1 : 0) + (cf >= 4 * sf ? 1 : 0);
                addSummFreq(pc, 3);
            } else {
                cf = 4 + (cf >= 9 * sf ? 1 : 0) + (cf >= 12 * sf ? 1 : 0) + (cf >= 15 * sf ? 1 : 0);
                addSummFreq(pc, cf);
            }
            // The new state is appended after the existing states.
            p = stats(pc) + ns1 * 6;
            setSuccessor(p, successor);
            heap[p] = (byte) fsSymbol;
            setFreq(p, cf);
            setU16(pc, ++ns1);
        }
        maxContext = minContext = fsSuccessor;
    }

    private void restart() {
        restartModel();
        // escCount 0 makes decodeChar clear the masks.
        escCount = 0;
    }
}
