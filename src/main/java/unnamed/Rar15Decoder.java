/*
 * Decompresses a bit stream into a ring window and hands the decoded bytes back through
 * input.write. decode runs a loop that takes flag bits in batches of eight and, by each flag
 * pattern, calls decodeLiteral, decodeMatch or the inline short-match code; all of them write into
 * window. The literal, distance and flag tables reorder themselves: each use raises an entry's
 * count and swaps it forward, and buildTables resets the counts when one overflows. Decaying sums
 * (runningSum, matchHistory, matchTotal, lengthHistory) pick which decodeSymbol table applies
 * next. decode calls the subclass's initState first; with solid set, the tables and the statistics
 * carry over from the previous call.
 */
package unnamed;

import java.io.IOException;

/**
 * The RAR 1.5 decoder, which reranks its code tables from the data it has already decoded. Output goes
 * through a ring window of 0x400000 bytes, since every index is masked with 0x3fffff, so window
 * must be at least that long.
 */
public abstract class Rar15Decoder extends StreamDecoder
{
/* end of the valid bytes in the input buffer */
    protected int bufferEnd;
    /**
     * The current flag byte, used from bit 7 down; each flag taken shifts it left by one.
     */
    private int flags;
    /**
     * Number of flags left in flags; when it drops below zero, a new flag byte is read.
     */
    private int flagsLeft;
    /**
     * Becomes nonzero after at least 16 literals in a row end on a flag-byte boundary. While it is
     * set, decode calls decodeLiteral without reading flags, and a literal rank of 0 becomes an
     * escape code.
     */
    private int inEscape;
    /**
     * Counts back-to-back repeats of the last match (code 9); reset by any other short match.
     */
    private int repeatStreak;
    /**
     * Literals since the last match; decodeMatch and the short-match path reset it.
     */
    private int zeroRun;
    /**
     * A decaying sum of short-match codes: each code is added, and then a sixteenth of the total
     * is removed.
     */
    private int lengthHistory;
    /**
     * A decaying sum of decodeMatch length symbols. At 122 or more the position tables decode
     * lengths, at 64 or more the length tables, and below that a unary code.
     */
    private int matchHistory;
    /**
     * A decaying sum of distance slots; above 10495 the align tables decode the next slot, above
     * 1791 the state tables, and otherwise the short tables.
     */
    private int matchTotal;
    /**
     * A decaying sum of literal ranks that picks the literal table in decodeLiteral.
     */
    private int runningSum;
    /**
     * Each use adds 16 to its own counter; above 0xff that counter drops to 0x90 and the other one
     * is halved. The larger counter decides what a single 1 flag means.
     */
    private int literalCounter;
    private int matchCounter;
    /**
     * Toggled by the length-257 escape of short code 10; it adds one bit to short code 1, or to
     * code 3 in the High tables.
     */
    private int parity;
    /**
     * Moved by decodeMatch; a value above 176 before a match raises cutoff to 32512.
     */
    private int repeatCount;
    /**
     * Distances at or above this value get one extra byte of length.
     */
    private int cutoff;
    /**
     * A ring of the last four distances; recentIndex is the next slot to write, kept in 0..3 by
     * the mask 3.
     */
    protected int[] recentDistances = new int[4];
    protected int recentIndex;
    protected int lastDistance;
    protected int lastLength;
    protected byte[] window;
    /**
     * The next window slot to write; it wraps through the 0x3fffff mask.
     */
    protected int windowPos;
    /**
     * The window position up to which bytes have been passed to input.write.
     */
    protected int windowFlushed;
    /* compressed input; decoded bytes are written back through it too */
    protected RarEntryStream input;
    protected int bufferLimit;
    protected boolean endOfInput;
    /**
     * Output bytes still expected; each literal takes 1 and each copy takes its length, and
     * decoding stops once the count goes negative.
     */
    protected long bytesRemaining;
    /**
     * Indexed by rank. Each entry holds the output byte in bits 8-15 and a use count in its low
     * byte.
     */
    private int[] literalSymbols = new int[256];
    /**
     * Short-match distances minus one, by slot. Each use swaps the decoded value one slot toward
     * the front.
     */
    private int[] symbolOrder = new int[256];
    /**
     * Each entry holds the high byte of a distance in bits 8-15 and a count in the low byte.
     */
    private int[] distanceTable = new int[256];
    /**
     * Each entry holds a flag byte in bits 8-15 and a count in the low byte.
     */
    private int[] flagTable = new int[256];
    private int[] lengthSymbols = new int[256];
    private int[] lengthCounts = new int[256];
    private int[] slotOrder = new int[256];
    private int[] slotNegs = new int[256];
    private int[] literalCounts = new int[256];
    /**
     * For each count, the first table index holding that count; buildTables and each bucket swap
     * keep this up to date.
     */
    private int[] distanceCounts = new int[256];
    private int[] flagCounts = new int[256];

    /**
     * Threshold tables and offset tables used by decodeSymbol in pairs. Limits are compared with
     * the top 16 peeked bits, and the offsets are indexed by the final bit count.
     */
    private static int[] lengthLimits = {
        0x8000, 0xa000, 0xc000, 0xd000, 0xe000, 0xea00, 0xee00, 0xf000, 0xf200, 0xf200, 0xffff
    };
    private static int[] lengthExtraBits = {
        0, 0, 0, 2, 3, 5, 7, 11, 16, 20, 24, 32, 32
    };
    private static int[] positionLimits = {
        0xa000, 0xc000, 0xd000, 0xe000, 0xea00, 0xee00, 0xf000, 0xf200, 0xf240, 0xffff
    };
    private static int[] positionExtraBits = {
        0, 0, 0, 0, 5, 7, 9, 13, 18, 22, 26, 34, 36
    };
    private static int[] shortLimits = {
        0x8000, 0xc000, 0xe000, 0xf200, 0xf200, 0xf200, 0xf200, 0xf200, 0xffff
    };
    private static int[] shortExtraBits = {
        0, 0, 0, 0, 0, 8, 16, 24, 33, 33, 33, 33, 33
    };
    private static int[] stateLimits = {
        0x2000, 0xc000, 0xe000, 0xf000, 0xf200, 0xf200, 0xf7e0, 0xffff
    };
    private static int[] stateExtraBits = {
        0, 0, 0, 0, 0, 0, 4, 44, 60, 76, 80, 80, 127
    };
    private static int[] alignLimits = {
        0x1000, 0x2400, 0x8000, 0xc000, 0xfa00, 0xffff, 0xffff, 0xffff
    };
    private static int[] alignExtraBits = {
        0, 0, 0, 0, 0, 0, 2, 7, 53, 117, 233, 0, 0
    };
    private static int[] midLimits = {
        0x800, 0x2400, 0xee00, 0xfe80, 0xffff, 0xffff, 0xffff
    };
    private static int[] midExtraBits = {
        0, 0, 0, 0, 0, 0, 0, 2, 16, 218, 251, 0, 0
    };
    private static int[] byteLimits = {
        0xff00, 0xffff, 0xffff, 0xffff, 0xffff, 0xffff
    };
    private static int[] byteExtraBits = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 0, 0, 0
    };
    /* bit lengths and prefixes of the short-match codes; the High pair is used once lengthHistory reaches 37 */
    private static int[] shortMatchBits = {
        1, 3, 4, 4, 5, 6, 7, 8, 8, 4, 4, 5, 6, 6, 4, 0
    };
    private static int[] shortMatchCodes = {
        0x0, 0xa0, 0xd0, 0xe0, 0xf0, 0xf8, 0xfc, 0xfe, 0xff, 0xc0, 0x80, 0x90, 0x98, 0x9c, 0xb0
    };
    private static int[] shortMatchBitsHigh = {
        2, 3, 3, 3, 4, 4, 5, 6, 6, 4, 4, 5, 6, 6, 4, 0
    };
    private static int[] shortMatchCodesHigh = {
        0x0, 0x40, 0x60, 0xa0, 0xd0, 0xe0, 0xf0, 0xf8, 0xfc, 0xc0, 0x80, 0x90, 0x98, 0x9c, 0xb0
    };

    /** Decodes the input into the window, writing decoded bytes out as
     * the window fills.
     * @param solid true to keep the tables and window state left by the
     * previous call
     * @exception IOException if an I/O error occurs
     */

    protected final void decode(boolean solid)
            throws IOException {
        // Runs before any field is reset or any input is read.
        initState(solid);

        if (!solid) {
            parity = zeroRun = repeatCount = matchHistory =
                    lengthHistory = matchTotal = 0;
            // Start value for a new stream: 13568 lies between 3583 and 13823, so the first
            // literals use the state tables.
            runningSum = 13568;
            literalCounter = matchCounter = 128;
            cutoff = 8193;
        }
        flagsLeft = flags = inEscape = repeatStreak = bufferEnd = 0;
        // Input must be buffered before the first peekBits below.
        refill();
        /* without inherited state, start with fresh tables and an empty window */
        if (!solid) {
            // Every entry starts with count 0 and its own index as its value. flagTable stores
            // (-i)&0xff, so rank 0 yields flags 0 and rank 1 yields 0xff.
            for (int i = 0; i < 256; i++) {
                lengthSymbols[i] =
                lengthCounts[i] = slotOrder[i] = i;
                slotNegs[i] = (-i) & 0xff;
                literalSymbols[i] = distanceTable[i] = (i << 8);
                symbolOrder[i] = i;
                flagTable[i] = ((-i) & 0xff) << 8;
            }

            clearArray(literalCounts);
            clearArray(distanceCounts);
            clearArray(flagCounts);

            // Only the distance table starts with counts 7 down to 0. The literal and flag tables
            // start with all counts 0, so every one of their buckets starts at index 0.
            buildTables(distanceTable, distanceCounts);
            windowPos = 0;
        } else {
            // A solid call keeps writing where the last flush ended.
            windowPos = windowFlushed;
        }
        if (--bytesRemaining >= 0) {
            readFlags();
            // The first flag byte supplies 8 flags; each check below takes one with --flagsLeft.
            flagsLeft = 8;
        }

        /* loop until done */

        while (bytesRemaining >= 0) {
            windowPos &= 0x3fffff;
            // Bits are peeked only while at least 30 unread bytes remain or a refill succeeds;
            // refill returns false at end of input, which ends the loop.
            if (bufferPos <= bufferEnd - 30 || refill()) {
                // Flushes once the write position is fewer than 270 bytes behind the unflushed
                // data on the ring, so the writes that follow don't overwrite bytes still to be
                // written out. Example: windowFlushed 100 and windowPos 0x3fffa0 give 196, which
                // triggers a flush.
                if (((windowFlushed - windowPos) & 0x3fffff) < 270 && windowFlushed != windowPos) {
                    flushWindow();
                }
                if (inEscape != 0) {
                    decodeLiteral();
                    continue;
                }
                // Decremented before each flag is used, so a new byte is read exactly when the
                // last one has run out.
                if (--flagsLeft < 0) {
                    readFlags();
                    flagsLeft = 7;
                }
                // Flag 1 picks whichever routine has the higher counter (matches raise
                // matchCounter, literals raise literalCounter). Flag 01 picks the other one, and 00
                // reads a short-match code.
                if ((flags & 0x80) != 0) {
                    flags <<= 1;
                    if (matchCounter > literalCounter) {
                        decodeMatch();
                    } else {
                        decodeLiteral();
                    }
                } else {
                    flags <<= 1;
                    if (--flagsLeft < 0) {
                        readFlags();
                        flagsLeft = 7;
                    }
                    if ((flags & 0x80) != 0) {
                        flags <<= 1;
                        if (matchCounter > literalCounter) {
                            decodeLiteral();
                        } else {
                            decodeMatch();
                        }
                    } else {
                        flags <<= 1;
                        Outer:
                        { /* match */

                            zeroRun = 0;
                            int count;
                            int distance;
                            int code;
                            // Peeked and not consumed; each branch below skips exactly the bits it
                            // uses.
                            int temp = peekBits();

                            // repeatStreak reaches 2 after two back-to-back repeats (case 9). One
                            // bit then decides whether to repeat again. temp was peeked before
                            // that bit was skipped, so it is shifted to drop the bit.
                            if (repeatStreak == 2) {
                                skipBits(1);
                                if (temp >= 0x8000) {
                                    copyMatch(lastDistance, lastLength);
                                    continue;
                                } else {
                                    temp <<= 1;
                                    repeatStreak = 0;
                                }
                            }
                            // The top byte of the peeked bits, matched against the 8-bit prefix
                            // codes.
                            count = temp >>> 8;
                            // lengthHistory picks the prefix table. The loop finds the first code
                            // whose top N bits equal those of count; for example, shortMatchCodes[1]
                            // = 0xa0 with 3 bits matches 0xa0..0xbf.
                            if (lengthHistory >= 37) {
                                for (code = 0; ((count ^ shortMatchCodesHigh[code]) &
                                        ~(0xff >> shortMatchBitsHighFor(code))) != 0; code++) {
                                }
                                count = shortMatchBitsHighFor(code);

                                skipBits(count);
                            } else {
                                for (code = 0; ((count ^ shortMatchCodes[code]) &
                                        ~(0xff >>> shortMatchBitsFor(code))) != 0; code++) {
                                }
                                count = shortMatchBitsFor(code);

                                skipBits(count);
                            }

                            // Codes 0-8 take a distance from symbolOrder and copy code+2 bytes, so
                            // code 0 copies 2.
                            if (code < 9) {
                                repeatStreak = 0;
                                lengthHistory += code;
                                lengthHistory -= (lengthHistory >> 4);
                                int slot = decodeSymbol(peekBits(), 5,
                                        alignLimits, alignExtraBits) & 0xff;
                                // The decoded distance swaps with the one in the slot before it,
                                // so frequent distances drift toward slot 0.
                                distance = symbolOrder[slot];
                                if (--slot != -1) {
                                    lengthCounts[distance]--;
                                    int otemp = symbolOrder[slot];

                                    lengthCounts[otemp]++;
                                    symbolOrder[slot + 1] = otemp;
                                    symbolOrder[slot] = distance;
                                }
                                count = code + 2;
                                // One is added to the stored value, so distances here run from 1
                                // to 256.
                                recentDistances[recentIndex++] = ++distance;
                                recentIndex &= 3;
                                lastLength = count;
                                lastDistance = distance;
                                copyMatch(distance, count);
                            } else {
                                switch (code) {
                                    case 9: /* repeat the last match */
                                        repeatStreak++;
                                        copyMatch(lastDistance, lastLength);
                                        break Outer;
                                    case 14: /* explicit distance with the high bit set */
                                        repeatStreak = 0;
                                        count = decodeSymbol(peekBits(), 3,
                                                positionLimits, positionExtraBits)
                                                + 5;
                                        // The next 15 bits follow the length, and the high bit is
                                        // forced on, giving a distance from 0x8000 to 0xffff.
                                        distance = (peekBits() >> 1) | 0x8000;

                                        skipBits(15);
                                        lastLength = count;
                                        lastDistance = distance;
                                        copyMatch(distance, count);
                                        break Outer;
                                    default:
                                        repeatStreak = 0;
                                        // Codes 10-13 reuse the distance 1-4 places back in the
                                        // ring; code 10 picks the most recent.
                                        distance = recentDistances[(recentIndex - (code - 9)) & 3];
                                        // A length symbol of 255 (count 257) with code 10 copies
                                        // nothing and only toggles parity.
                                        if ((count = decodeSymbol(peekBits(), 2,
                                                lengthLimits, lengthExtraBits) + 2) == 257 &&
                                                code == 10) {
                                            parity ^= 1;
                                            continue;
                                        }
                                        // Longer distances add length: by one above 256, and by
                                        // one more at or above cutoff.
                                        if (distance > 256) {
                                            count++;
                                        }
                                        if (distance >= cutoff) {
                                            count++;
                                        }

                                        // A reused distance is pushed again as the newest entry.
                                        recentDistances[recentIndex++] = distance;
                                        recentIndex &= 3;
                                        lastLength = count;
                                        lastDistance = distance;
                                        copyMatch(distance, count);
                                }
                            }
                        }
                    }
                }
            } else {
                break;
            }
        }
        // Writes whatever the loop left in the window, including after an early end of input.
        flushWindow();
    }

    /** Attempts to fill our local buffer with data from the input stream. */

    protected final boolean refill() throws IOException {
        // Unread bytes are bufferPos..bufferEnd; a negative count ends decoding.
        int bytesLeft = (bufferEnd - bufferPos);
        // A negative count means the bit reader has run past the buffered data, so no refill is
        // attempted.
        if (bytesLeft < 0) {
            return false;
        }
        // Past 16384, the unread bytes move to the front; otherwise new data is appended after
        // bufferEnd.
        if (bufferPos > 16384) {
            if (bytesLeft > 0) {
                System.arraycopy(buffer, bufferPos, buffer, 0, bytesLeft);
            }
            bufferEnd = bytesLeft;
            bufferPos = 0;
        } else {
            bytesLeft = bufferEnd;
        }
        // Reads at most 32768 minus the bytes kept, rounded down to a multiple of 16. Example:
        // with 1000 bytes kept, it reads at most 31760 at offset 1000.
        int bytesRead = input.read(buffer, bytesLeft, (32768 - bytesLeft) & 0xfffffff0);
        if (bytesRead > 0) {
            bufferEnd += bytesRead;
        }
        bufferLimit = bufferEnd - 30;
        // A read of 0 bytes still counts as success; only -1 ends decoding.
        return bytesRead != -1;
    }

    private int shortMatchBitsFor(int code) {
        int bits = shortMatchBits[code];
        // Only code 1 gets the parity bit, which toggles its width between 3 and 4.
        return code == 1 ? bits + parity : bits;
    }

    private int shortMatchBitsHighFor(int code) {
        int bits = shortMatchBitsHigh[code];
        return code == 3 ? bits + parity : bits;
    }

    private void decodeMatch() {
        int oldMatchHistory;
        int length;
        int temp;

        zeroRun = 0;
        matchCounter += 16;
        if (matchCounter > 0xff) {
            matchCounter = 0x90;
            literalCounter >>>= 1;
        }
        oldMatchHistory = matchHistory;
        temp = peekBits();

        // Below 64, a peek under 0x100 is taken as a 16-bit length value; otherwise the length is
        // the number of leading zeros. Example: 0x2000 gives length 2 and skips 3 bits.
        if (matchHistory >= 122) {
            length = decodeSymbol(temp, 3, positionLimits, positionExtraBits);
        } else {
            if (matchHistory >= 64) {
                length = decodeSymbol(temp, 2, lengthLimits, lengthExtraBits);
            } else {
                if (temp < 0x100) {
                    length = temp;

                    skipBits(16);
                } else {
                    for (length = 0; ((temp << length) & 0x8000) == 0; length++) {
                    }
                    skipBits(length + 1);
                }
            }
        }

        /* update the history */
        matchHistory += length;
        // Example: 40 plus a length of 2 gives 42, minus 42>>>5 = 1, which leaves 41.
        matchHistory -= (matchHistory >>> 5);

        /* decode the next one*/
        int bits = peekBits();
        int slot = (matchTotal > 10495) ? decodeSymbol(bits, 5,
                alignLimits, alignExtraBits) : (matchTotal > 1791) ?
                decodeSymbol(bits, 5, stateLimits, stateExtraBits) :
                decodeSymbol(bits, 4, shortLimits, shortExtraBits);

        /* update the total */
        matchTotal += slot;
        matchTotal -= (matchTotal >> 8);
        int otemp;
        int index;
        // The low byte of each entry is its count, and distanceCounts[f] is where count f
        // begins. Going from f to f+1 swaps the entry with the first entry of bucket f and moves
        // that bucket's start on by one. If the low byte wraps to 0, the carry has reached the
        // value byte, so the table is rebuilt and the step retried.
        do {
            otemp = distanceTable[slot & 0xff];
            index = distanceCounts[(otemp++) & 0xff]++;
            if ((otemp & 0xff) == 0) {
                buildTables(distanceTable, distanceCounts);
            } else {
                break;
            }
        } while (true);
        distanceTable[slot & 0xff] = distanceTable[index];
        distanceTable[index] = otemp;
        // The table's high byte is joined with the next 8 input bits and shifted right once; only
        // 7 bits are consumed, so the last peeked bit stays in the input. Example: high byte 0x12
        // and input 0x35 give 0x091a.
        int distance = ((otemp & 0xff00) | (peekBits() >>> 8)) >>> 1;
        skipBits(7);
        // Keeps the count from before this match's update; the cutoff choice below uses that older
        // value.
        temp = repeatCount;
        // Lengths 1 and 4 leave repeatCount unchanged.
        if (length != 1 && length != 4) {
            if (length == 0 && distance <= cutoff) {
                repeatCount++;
                repeatCount -= (repeatCount >> 8);
            } else if (repeatCount > 0) {
                repeatCount -= 1;
            }
        }
        // Example: length symbol 0 with distance 200 and cutoff 8193 gives 0+3+8 = 11.
        length += 3;
        if (distance >= cutoff) {
            length += 1;
        }
        if (distance <= 256) {
            length += 8;
        }
        if (temp <= 176 && (runningSum < 10752 || oldMatchHistory >= 64)) {
            cutoff = 8193;
        } else {
            cutoff = 32512;
        }

        recentDistances[recentIndex++] = distance;

        recentIndex &= 3;
        lastLength = length;
        lastDistance = distance;
        copyMatch(distance, length);
    }

    private void decodeLiteral() {
        int rank;
        int bdecoded;
        int temp;

        bdecoded = peekBits();

        // Higher runningSum values pick tables with wider codes: byte, mid, align, state, then
        // short, at the thresholds 30207, 24063, 13823 and 3583.
        rank = (runningSum > 30207) ? decodeSymbol(bdecoded, 8,
                byteLimits, byteExtraBits) : (runningSum > 24063) ?
                decodeSymbol(bdecoded, 6, midLimits, midExtraBits) :
                (runningSum > 13823) ? decodeSymbol(bdecoded, 5,
                alignLimits, alignExtraBits) : (runningSum > 3583) ?
                decodeSymbol(bdecoded, 5, stateLimits, stateExtraBits) :
                decodeSymbol(bdecoded, 4, shortLimits, shortExtraBits);

        rank &= 0xff;
        if (inEscape != 0) {
            // In escape mode rank 0 is the escape only when the peek is at most 0xfff; otherwise
            // it becomes 0x100, and the decrement below turns it into 0xff. Every other rank also
            // drops by one.
            if (rank == 0 && bdecoded > 0xfff) {
                rank = 0x100;
            }
            if (--rank == -1) {
                bdecoded = peekBits();

                skipBits(1);
                // The first escape bit, when set, leaves escape mode and outputs nothing; the
                // second picks a copy length of 3 or 4.
                if ((bdecoded & 0x8000) != 0) {
                    inEscape = 0;
                    zeroRun = 0;
                    return;
                }
                int extraBytes = (bdecoded & 0x4000) == 0 ? 3 : 4;

                skipBits(1);
                int decoded = decodeSymbol(peekBits(), 5, alignLimits,
                        alignExtraBits);
                int rest = peekBits() >>> 11;
                // Distance from a 5-bit table symbol followed by 5 raw bits.
                int nextBase = (decoded << 5) | rest;

                skipBits(5);
                copyMatch(nextBase, extraBytes);
                return;
            }
        } else {
            if (zeroRun++ >= 16 && flagsLeft == 0) {
                inEscape = 1;
            }
        }

        /* update the total */
        runningSum += rank;
        runningSum -= (runningSum >>> 8);
        literalCounter += 16;
        if (literalCounter > 0xff) {
            literalCounter = 0x90;
            matchCounter >>>= 1;
        }
        // The output byte is the value byte of the entry at this rank.
        window[windowPos++] = (byte) (literalSymbols[rank] >>> 8);
        bytesRemaining -= 1;
        // Same bucket swap as in decodeMatch, except that the tables are rebuilt once a count
        // would pass 0xa1.
        do {
            temp = literalSymbols[rank];
            bdecoded = literalCounts[(temp++) & 0xff]++;
            if ((temp & 0xff) <= 0xa1) {
                break;
            }
            buildTables(literalSymbols, literalCounts);
        } while (true);

        literalSymbols[rank] = literalSymbols[bdecoded];
        literalSymbols[bdecoded] = temp;

    }

    /* reads the next byte of literal/match flags into flags */
    private void readFlags() {
        int rank;
        int index;
        int otemp;

        rank = decodeSymbol(peekBits(), 5, alignLimits, alignExtraBits) & 0xff;
        do {
            otemp = flagTable[rank];
            // The new flag byte comes from the entry before its count rises; the rise changes only
            // the low byte unless it carries, and then the step is retried after a rebuild.
            flags = otemp >>> 8;
            index = flagCounts[(otemp++) & 0xff]++;
            if ((otemp & 0xff) == 0) {
                buildTables(flagTable, flagCounts);
            } else {
                break;
            }
        } while (true);
        flagTable[rank] = flagTable[index];
        flagTable[index] = otemp;
    }

    /**
     * Keeps each value byte and the current order, and resets the counts by rank: 7 for the first
     * 32 entries, down to 0 for the last 32. counts[k] becomes where count k starts, for
     * example 224 for count 0.
     */
    private void buildTables(int[] table, int[] counts) {
        int j = 0;
        for (int i = 7; i >= 0; --i) {
            for (int s = 0; s < 32; ++s) {
                table[j] = (table[j] & ~0xff) | i;
                j++;
            }
        }
        clearArray(counts);
        for (int k = 6; k >= 0; --k) {
            // Example: k = 6 gives 32, the start of count 6; counts[7] stays 0.
            counts[k] = (7 - k) << 5;
        }
    }

    protected final void copyMatch(int distance, int count) {
        // The whole count is taken up front, before the loop.
        bytesRemaining -= count;
        while (count-- != 0) {
            // Bytes are copied one at a time, so a distance shorter than the count repeats a
            // pattern. Example: distance 1 with count 4 repeats the previous byte four times.
            window[windowPos] = window[((windowPos - distance) & 0x3fffff)];
            windowPos = (windowPos + 1) & 0x3fffff;
        }
    }

    private int decodeSymbol(int bits, int count, int[] baseLimits,
            int[] extraBits) {
        int length;

        // Only the top 12 bits of the peeked value are compared with the limits.
        bits &= 0xfff0;
        for (length = 0; baseLimits[length] <= bits; length++) {
            ++count;
        }
        skipBits(count);
        // Example: alignLimits with count 5 and bits 0x3000 pass two limits, so count becomes 7;
        // (0x3000-0x2400)>>>9 = 6, and alignExtraBits[7] = 7 gives 13, with 7 bits skipped.
        return (((bits - (length == 0 ? 0 : baseLimits[length - 1])) >>> (16 - count)) +
                extraBits[count]);
    }

    protected final void flushWindow()
            throws IOException {
        // When the write position has wrapped, the tail from windowFlushed to the window end goes
        // first, then the head. Example: windowFlushed 0x3fff00 writes 0x100 tail bytes.
        if (windowPos < windowFlushed) {
            input.write(window, windowFlushed, (-windowFlushed) & 0x3fffff);
            input.write(window, 0, windowPos);
        } else {
            input.write(window, windowFlushed, windowPos -
                    windowFlushed);
        }
        windowFlushed = windowPos;
    }

    private static void clearArray(int[] counts) {
        for (int k = counts.length - 1; k >= 0; --k) {
            counts[k] = 0;
        }
    }

    /**
     * Called first by each decode, with the same solid flag.
     */
    protected abstract void initState(boolean solid);
}
