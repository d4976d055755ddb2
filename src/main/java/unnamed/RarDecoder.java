/*
 * Unpacks RAR-compressed entries into a 4 MB circular window, with every position masked by
 * 0x3fffff, and dispatches on the unpack version: 15 goes to the inherited decode, 20 and 26 to
 * unpack20, and 29 and 36 to unpack29. Each decoder reads Huffman tables from the bit buffer, then
 * turns symbols into literals or matches copied back through the window, and flushes the window to
 * the entry stream before new data reaches bytes not yet written out. The window, recent
 * distances, tables, filters and audio predictors are all fields, so a non-solid call clears them
 * in initState and a solid call carries them into the next entry. RAR 3.x blocks can switch to the
 * PPMd model, which pulls input through readByte, and can queue standard filters that writeBuffer
 * applies as the window is written.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The RAR unpacker for unpack versions 15, 20, 26, 29 and 36. One window serves all entries, so a
 * solid entry continues from the state the previous entry left.
 */
public final class RarDecoder extends Rar15Decoder {
    /**
     * Alphabet sizes of the RAR 3.x literal/length, distance, low-distance, repeat-length and
     * code-length tables; the 20-suffixed names give the RAR 2.0 sizes, and MC20 is the number of
     * symbols per audio channel.
     */
    private static final int NC = 299, DC = 60, LDC = 17, RC = 28, BC = 20;
    private static final int NC20 = 298, DC20 = 48, RC20 = 28, BC20 = 19, MC20 = 257;
    /**
     * 299 + 60 + 17 + 28 = 404 code lengths, read in one readTables pass and stored in table in
     * that order.
     */
    private static final int TABLE_SIZE = NC + DC + LDC + RC;

    /**
     * Filled once by the static block; each base/bits pair turns a length or distance slot into a
     * base value plus that many extra bits.
     */
    private static int[] lengthBase = new int[28];
    private static int[] lengthBits = new int[28];
    private static int[] distBase = new int[DC];
    private static int[] distBits = new int[DC];
    /**
     * Short distances for RAR 2.0 codes 261-268 and 3.x codes 263-270: slot n gives shortBase[n] +
     * 1 plus shortBits[n] extra bits, so slot 3 spans 17 to 32.
     */
    private static int[] shortBase = {0, 4, 8, 16, 32, 64, 128, 192};
    private static int[] shortBits = {2, 2, 3, 4, 5, 6, 6, 6};
    /**
     * Indexed by an Itanium bundle's five-bit template minus 0x10; bit i set means slot i of the
     * bundle is checked for a branch.
     */
    private static int[] itaniumMasks = {4, 4, 6, 6, 0, 0, 7, 7, 4, 4, 0, 0, 4, 4, 0, 0};

    /**
     * Current decode tables; audioTables holds one table per channel, up to four channels.
     */
    private DecodeTable literals = new DecodeTable(NC);
    private DecodeTable distances = new DecodeTable(DC);
    private DecodeTable lowDistances = new DecodeTable(LDC);
    private DecodeTable repeats = new DecodeTable(RC);
    private DecodeTable lengthCodes = new DecodeTable(BC);
    private DecodeTable[] audioTables = new DecodeTable[4];
    /**
     * Previous code lengths: new lengths arrive as deltas mod 16 against oldTable unless the table
     * header asks for it to be cleared. Its 1028 bytes cover four audio channels, the 374 RAR 2.0
     * lengths and the 404 RAR 3.x lengths.
     */
    private byte[] oldTable = new byte[MC20 * 4];
    private byte[] table = new byte[MC20 * 4];
    /**
     * Whether the current 3.x tables can be used by a following solid entry without reading new
     * ones.
     */
    private boolean tablesRead;
    /**
     * prevLowDist is the last coded low four bits of a distance; lowDistRepeat counts how many
     * more distances reuse it.
     */
    private int prevLowDist;
    private int lowDistRepeat;

    /* RAR 2.0 audio mode */
    private boolean audioBlock;
    /**
     * Number of interleaved audio channels (1 to 4) and the channel whose byte comes next.
     */
    private int channels;
    private int channel;
    /**
     * Last delta of whichever channel was decoded most recently; it feeds every channel's
     * prediction as a fifth input.
     */
    private int channelDelta;
    /**
     * Per-channel predictor state; decodeAudio documents the layout of the 23 slots.
     */
    private int[][] audio = new int[4][23];

    /* RAR 3.x blocks: PPMd and filters */
    private boolean ppmBlock;
    private PpmModel ppm;
    /**
     * PPMd symbol that introduces a control code; initState sets it to 2 and the model can change
     * it through setPpmEscape.
     */
    private int ppmEscape;
    /**
     * filters keeps one RarFilter per filter number, filterLengths the last block length used by
     * each number, and stack the filter runs still to be applied, in order.
     */
    private Vector filters = new Vector();
    private Vector filterLengths = new Vector();
    private Vector stack = new Vector();
    /**
     * Filter number used when a filter header does not give one.
     */
    private int lastFilter;
    /**
     * Filter work area, allocated on first use.
     */
    private byte[] vmMemory;
    /**
     * Counts every byte passed to writeData, including bytes past unpackedSize that are dropped;
     * runFilter uses it as the output position of the block.
     */
    private long written;
    private long unpackedSize;

    static {
        // Lengths: slots 0-7 have no extra bits and each later group of four adds one bit. Bases
        // are running sums, so lengthBase[8] = 8 with one bit and lengthBase[9] = 10.
        for (int i = 0, base = 0; i < 28; i++) {
            lengthBits[i] = i < 8 ? 0 : (i - 4) >> 2;
            lengthBase[i] = base;
            base += 1 << lengthBits[i];
        }
        // Distances: slots 0-3 have no extra bits, slots up to 35 have (i-2)>>1 bits (16 at slot
        // 35), slots 36-47 have 16 and the rest 18. For example, distBase[4] = 4 with one bit and
        // distBase[6] = 8 with two bits.
        for (int i = 0, base = 0; i < DC; i++) {
            distBits[i] = i < 4 ? 0 : i < 36 ? (i - 2) >> 1 : i < 48 ? 16 : 18;
            distBase[i] = base;
            base += 1 << distBits[i];
        }
    }

    public RarDecoder() {
        // 0x400000 bytes; each index into the window is masked with 0x3fffff.
        window = new byte[0x400000];
        for (int i = 0; i < 4; i++) {
            // The audio tables are allocated once; readTables20 fills them.
            audioTables[i] = new DecodeTable(MC20);
        }
    }

    /**
     * Unpacks one entry of size bytes from input, which also receives the output.
     */
    public final void unpack(RarEntryStream input, int version, long size, boolean solid)
            throws IOException {
        // The entry stream is the source of the packed bytes and also, through its write method,
        // the sink for the unpacked ones.
        this.input = input;
        bytesRemaining = unpackedSize = size;
        // Any other version throws an IOException whose message names the version.
        switch (version) {
            case 15:
                decode(solid);
                break;
            case 20:
            case 26:
                unpack20(solid);
                break;
            case 29:
            case 36:
                unpack29(solid);
                break;
            default:
                throw new IOException("Метод RAR " + version + " не поддерживается");
        }
    }

    /**
     * A solid entry keeps the window, match history, tables, filters and audio state. Only the bit
     * buffer and the written count restart, because each entry's packed data begins in its own
     * stream.
     */
    protected final void initState(boolean solid) {
        if (!solid) {
            tablesRead = false;
            for (int i = 0; i < 4; i++) {
                recentDistances[i] = 0;
            }
            recentIndex = lastDistance = lastLength = 0;
            clear(oldTable);
            // Both positions are set to zero, so nothing left over from an earlier entry is
            // flushed into this one.
            windowPos = windowFlushed = 0;
            ppmEscape = 2;
            ppmBlock = false;
            filters.removeAllElements();
            filterLengths.removeAllElements();
            stack.removeAllElements();
            lastFilter = 0;
            channelDelta = channel = 0;
            channels = 1;
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 23; j++) {
                    audio[i][j] = 0;
                }
            }
        }
        // The bit buffer is reset in every case, solid or not.
        bufferPos = bitPos = 0;
        bufferEnd = bufferLimit = 0;
        written = 0;
    }

    private static void clear(byte[] b) {
        for (int i = b.length - 1; i >= 0; i--) {
            b[i] = 0;
        }
    }

    /* ---- Huffman tables ---- */

    private static void makeTable(byte[] lengths, int off, DecodeTable dec, int size) {
        // Builds a canonical Huffman table. count holds the number of codes of each length from 1
        // to 15; limits[i] is the left-aligned 16-bit bound below which codes are at most i bits
        // long; positions[i] is where length-i symbols start in values. For example, lengths
        // {2,2,1} give limits[1] = 2<<14 = 0x8000, limits[2] = 0xffff, and values = {2, 0, 1}.
        int[] count = new int[16];
        int[] pos = new int[16];
        for (int i = 0; i < size; i++) {
            count[lengths[off + i] & 0xf]++;
        }
        // Symbols of length 0 are unused and must take no positions.
        count[0] = 0;
        dec.limits[0] = dec.positions[0] = 0;
        for (int i = 1, n = 0; i < 16; i++) {
            n = 2 * (n + count[i]);
            int m = n << (15 - i);
            // A complete code reaches 0x10000 at its longest length, so the limit is capped at
            // 0xffff.
            dec.limits[i] = m > 0xffff ? 0xffff : m;
            pos[i] = dec.positions[i] = dec.positions[i - 1] + count[i - 1];
        }
        for (int i = 0; i < size; i++) {
            if (lengths[off + i] != 0) {
                dec.values[pos[lengths[off + i] & 0xf]++] = i;
            }
        }
        // decodeNumber maps any index at or past top to slot 0.
        dec.top = size;
    }

    /**
     * Takes 16 bits, finds the shortest length n whose limit is above them, consumes n bits, and
     * indexes values by the offset past the previous limit. With the table {2,0,1}: bits 0x9000
     * give n = 2 and i = 1 + (0x1000 >>> 14) = 1, which is symbol 0; bits 0xC000 give i = 2, which
     * is symbol 1.
     */
    private int decodeNumber(DecodeTable dec) {
        // Clearing the low bit keeps the value below a capped limit of 0xffff, so the search stops
        // at the longest length.
        int bits = peekBits() & 0xfffe;
        int n = 1;
        while (n < 15 && bits >= dec.limits[n]) {
            n++;
        }
        skipBits(n);
        int i = dec.positions[n] + ((bits - dec.limits[n - 1]) >>> (16 - n));
        // An incomplete code can produce an index past the table; it falls back to slot 0.
        if (i >= dec.top) {
            i = 0;
        }
        return dec.values[i];
    }

    private int readBits(int n) {
        // n is at most 16; the top n bits of the peeked 16-bit word are the value.
        int v = peekBits() >>> (16 - n);
        skipBits(n);
        return v;
    }

    /* ---- RAR 2.0 ---- */

    private void unpack20(boolean solid) throws IOException {
        initState(solid);
        if (!refill()) {
            return;
        }
        // A solid entry reuses the tables left by the entry before it.
        if (!solid && !readTables20()) {
            return;
        }
        // Decremented once in advance so the >= 0 test ends the loop after the last byte. With
        // size 1, the value becomes 0, one literal takes it to -1 and the loop stops.
        --bytesRemaining;
        while (bytesRemaining >= 0) {
            // Wrap the write position into the window.
            windowPos &= 0x3fffff;
            // At least 30 bytes of input are kept ahead, so one symbol's bits never run past the
            // buffer; a failed refill ends the entry.
            if (bufferPos > bufferEnd - 30 && !refill()) {
                break;
            }
            // Flush when windowPos comes within 270 bytes of the unflushed start. The longest 2.0
            // match is 224 + 31 + 3 + 2 = 260 bytes, so a match cannot overwrite bytes not yet
            // written out.
            if (((windowFlushed - windowPos) & 0x3fffff) < 270 && windowFlushed != windowPos) {
                flushWindow();
            }
            // In audio mode each symbol is a delta for the current channel, with channels
            // interleaved byte by byte; symbol 256 announces new tables.
            if (audioBlock) {
                int delta = decodeNumber(audioTables[channel]);
                if (delta == 256) {
                    if (!readTables20()) {
                        break;
                    }
                    continue;
                }
                window[windowPos++] = decodeAudio(delta);
                if (++channel == channels) {
                    channel = 0;
                }
                --bytesRemaining;
                continue;
            }
            // Symbols: 0-255 are literals, 256 repeats the last match, 257-260 reuse a recent
            // distance, 261-268 are short length-2 matches, 269 reads new tables, and 270 and
            // above give a length slot followed by a distance.
            int number = decodeNumber(literals);
            if (number < 256) {
                window[windowPos++] = (byte) number;
                --bytesRemaining;
            } else if (number > 269) {
                number -= 270;
                // For example, number 279 is slot 9, so length = 10 + 3 + one extra bit, which is
                // 13 or 14.
                int length = lengthBase[number] + 3 + readBits(lengthBits[number]);
                int dist = decodeNumber(distances);
                int distance = distBase[dist] + 1 + readBits(distBits[dist]);
                // Far matches are lengthened: one more byte from distance 0x2000 and another from
                // 0x40000.
                if (distance >= 0x2000) {
                    length++;
                    if (distance >= 0x40000) {
                        length++;
                    }
                }
                copyString20(length, distance);
            } else if (number == 269) {
                if (!readTables20()) {
                    break;
                }
            } else if (number == 256) {
                copyString20(lastLength, lastDistance);
            } else if (number < 261) {
                // recentIndex is the next ring slot to fill, so 257 takes the newest stored
                // distance and 260 the one written four matches ago.
                int distance = recentDistances[(recentIndex - (number - 256)) & 3];
                int lengthNumber = decodeNumber(repeats);
                int length = lengthBase[lengthNumber] + 2 + readBits(lengthBits[lengthNumber]);
                // Repeated matches gain up to three bytes, at distance thresholds 0x101, 0x2000
                // and 0x40000.
                if (distance >= 0x101) {
                    length++;
                    if (distance >= 0x2000) {
                        length++;
                        if (distance >= 0x40000) {
                            length++;
                        }
                    }
                }
                copyString20(length, distance);
            } else {
                // For example, 263 is slot 2: a length-2 match at 8 + 1 plus three bits, so
                // distance 9 to 16.
                number -= 261;
                copyString20(2, shortBase[number] + 1 + readBits(shortBits[number]));
            }
        }
        // A table change placed right after the entry's last byte is read here, so that a solid
        // next entry starts with those tables.
        if (bufferEnd >= bufferPos + 5) {
            if (audioBlock ? decodeNumber(audioTables[channel]) == 256 : decodeNumber(literals) == 269) {
                readTables20();
            }
        }
        // Write out whatever the loop left unflushed.
        flushWindow();
    }

    private void copyString20(int length, int distance) {
        // The distance goes into the four-slot ring for codes 257-260, and lastDistance/lastLength
        // are kept for code 256.
        recentDistances[recentIndex++ & 3] = lastDistance = distance;
        recentIndex &= 3;
        lastLength = length;
        copyMatch(distance, length);
    }

    /**
     * The header takes bit 15 for audio mode and bit 14 for keeping old lengths, with two more
     * bits for the channel count in audio mode. Then come 19 four-bit lengths for the code-length
     * code, and the table through it: 0-15 is a delta mod 16, 16 repeats the previous length 3-6
     * times, 17 gives 3-10 zeros, and 18 gives 11-138 zeros.
     */
    private boolean readTables20() throws IOException {
        if (bufferPos > bufferEnd - 25 && !refill()) {
            return false;
        }
        int bits = peekBits();
        audioBlock = (bits & 0x8000) != 0;
        if ((bits & 0x4000) == 0) {
            clear(oldTable);
        }
        skipBits(2);
        int size;
        if (audioBlock) {
            // Bits 12-13 plus one give 1 to 4 channels.
            channels = ((bits >>> 12) & 3) + 1;
            // Keep the current channel in range if the channel count shrank.
            if (channel >= channels) {
                channel = 0;
            }
            skipBits(2);
            // 257 symbols per channel; otherwise 298 + 48 + 28 = 374 lengths.
            size = MC20 * channels;
        } else {
            size = NC20 + DC20 + RC20;
        }
        for (int i = 0; i < BC20; i++) {
            table[i] = (byte) readBits(4);
        }
        makeTable(table, 0, lengthCodes, BC20);
        for (int i = 0; i < size; ) {
            if (bufferPos > bufferEnd - 5 && !refill()) {
                return false;
            }
            int number = decodeNumber(lengthCodes);
            if (number < 16) {
                // A delta against the previous table, so 3 over an old length of 14 gives (17 &
                // 0xf) = 1.
                table[i] = (byte) ((number + oldTable[i]) & 0xf);
                i++;
            } else if (number == 16) {
                for (int n = readBits(2) + 3; n-- > 0 && i < size; i++) {
                    table[i] = table[i - 1];
                }
            } else {
                int n = number == 17 ? readBits(3) + 3 : readBits(7) + 11;
                while (n-- > 0 && i < size) {
                    table[i++] = 0;
                }
            }
        }
        if (bufferPos > bufferEnd) {
            return true;
        }
        if (audioBlock) {
            for (int i = 0; i < channels; i++) {
                makeTable(table, i * MC20, audioTables[i], MC20);
            }
        } else {
            makeTable(table, 0, literals, NC20);
            makeTable(table, NC20, distances, DC20);
            makeTable(table, NC20 + DC20, repeats, RC20);
        }
        // Keep all 1028 lengths as the base for the next table's deltas.
        System.arraycopy(table, 0, oldTable, 0, table.length);
        return true;
    }

    /**
     * One byte of RAR 2.0 audio: a linear prediction whose five weights adapt every 32 bytes.
     * Per channel: 0-4 weights, 5-8 last deltas, 9 last delta, 10-20 error sums, 21 count, 22 byte.
     */
    private byte decodeAudio(int delta) {
        // Slots: 0-4 weights, 5-8 recent deltas and their differences, 9 last delta, 10-20 error
        // sums, 21 byte count, 22 last byte.
        int[] v = audio[channel];
        v[21]++;
        v[8] = v[7];
        v[7] = v[6];
        // Shift the history: v[5] becomes the last delta, and v[6] the change between the last two
        // deltas.
        v[6] = v[9] - v[5];
        v[5] = v[9];
        // The prediction is eight times the last byte plus the weighted history, scaled back by >>
        // 3 and cut to 8 bits.
        int predicted = 8 * v[22] + v[0] * v[5] + v[1] * v[6] + v[2] * v[7] + v[3] * v[8]
                + v[4] * channelDelta;
        predicted = (predicted >> 3) & 0xff;
        // The decoded byte is the prediction minus the coded delta.
        int ch = predicted - delta;
        // The signed delta times 8 goes into each error sum as the cost of moving one weight up or
        // down, against v[10], the cost with no change.
        int d = ((byte) delta) << 3;
        v[10] += Math.abs(d);
        for (int i = 0; i < 4; i++) {
            v[11 + 2 * i] += Math.abs(d - v[5 + i]);
            v[12 + 2 * i] += Math.abs(d + v[5 + i]);
        }
        v[19] += Math.abs(d - channelDelta);
        v[20] += Math.abs(d + channelDelta);
        // Stored both per channel and in channelDelta, which every channel reads.
        channelDelta = v[9] = (byte) (ch - v[22]);
        v[22] = ch;
        // Every 32 bytes the eleven sums at 10-20 choose one of the five weights to adjust.
        if ((v[21] & 0x1f) == 0) {
            adapt(v, 10, 11, 0);
        }
        return (byte) ch;
    }

    /**
     * Finds the smallest of count error sums from dif, clears them, and moves the weight of the
     * winner: odd winners lower it (down to -17), even ones raise it (up to 16).
     */
    private static void adapt(int[] v, int dif, int count, int weights) {
        // Slot 0 of the sums is the unchanged predictor, so if it is smallest no weight moves.
        int min = v[dif];
        int best = 0;
        v[dif] = 0;
        for (int i = 1; i < count; i++) {
            if (v[dif + i] < min) {
                min = v[dif + i];
                best = i;
            }
            v[dif + i] = 0;
        }
        if (best != 0) {
            // Winners 1 and 2 map to weight 0, 3 and 4 to weight 1, and so on. For example, best =
            // 3 lowers weight 1 if it is at least -16.
            int k = weights + ((best - 1) >> 1);
            if ((best & 1) != 0) {
                if (v[k] >= -16) {
                    v[k]--;
                }
            } else if (v[k] < 16) {
                v[k]++;
            }
        }
    }

    /* ---- RAR 2.9 / 3.x ---- */

    private void unpack29(boolean solid) throws IOException {
        initState(solid);
        if (!refill()) {
            return;
        }
        // A solid entry keeps its tables only if the previous entry left them valid.
        if ((!solid || !tablesRead) && !readTables()) {
            return;
        }
        while (true) {
            windowPos &= 0x3fffff;
            if (bufferPos > bufferLimit && !refill()) {
                break;
            }
            // Same flush margin as in 2.0; once more bytes have been written than the entry holds,
            // the entry is complete.
            if (((windowFlushed - windowPos) & 0x3fffff) < 260 && windowFlushed != windowPos) {
                writeBuffer();
                if (written > unpackedSize) {
                    return;
                }
            }
            // In PPMd mode a character is a literal unless it equals ppmEscape. The next character
            // then selects: 0 new tables, 2 end, 3 filter, 4 long match, 5 byte run; any other
            // value drops it and writes the escape character itself.
            if (ppmBlock) {
                int ch = ppm.decodeChar();
                if (ch == -1) {
                    break;
                }
                if (ch == ppmEscape) {
                    int next = ppm.decodeChar();
                    if (next == 0) {
                        if (!readTables()) {
                            break;
                        }
                        continue;
                    }
                    if (next == 2 || next == -1) {
                        break;
                    }
                    if (next == 3) {
                        if (!readFilterPpm()) {
                            break;
                        }
                        continue;
                    }
                    if (next == 4) {
                        // Three characters give a big-endian distance and the fourth a length. For
                        // example, 0,1,0,5 copies 37 bytes from distance 258.
                        int distance = 0;
                        int length = 0;
                        for (int i = 0; i < 4; i++) {
                            int c = ppm.decodeChar();
                            if (c == -1) {
                                length = -1;
                                break;
                            }
                            if (i == 3) {
                                length = c;
                            } else {
                                distance = (distance << 8) + c;
                            }
                        }
                        if (length < 0) {
                            break;
                        }
                        copyString(length + 32, distance + 2);
                        continue;
                    }
                    if (next == 5) {
                        int length = ppm.decodeChar();
                        if (length == -1) {
                            break;
                        }
                        // Distance 1 repeats the previous byte length + 4 times.
                        copyString(length + 4, 1);
                        continue;
                    }
                }
                window[windowPos++] = (byte) ch;
                continue;
            }
            // Symbols: 0-255 are literals, 256 ends the block, 257 is a filter, 258 repeats the
            // last match, 259-262 use recent distances, 263-270 are short matches, and 271 and
            // above give a length slot.
            int number = decodeNumber(literals);
            if (number < 256) {
                window[windowPos++] = (byte) number;
                continue;
            }
            if (number >= 271) {
                number -= 271;
                int length = lengthBase[number] + 3 + readBits(lengthBits[number]);
                int dist = decodeNumber(distances);
                int distance = distBase[dist] + 1;
                int bits = distBits[dist];
                if (bits > 0) {
                    // Above slot 9, the low four bits are coded apart from the rest. For example,
                    // slot 20 has 9 bits: 5 raw bits shifted left by 4, plus a low-distance
                    // symbol. Symbol 16 reuses prevLowDist for this distance and the next 15.
                    if (dist > 9) {
                        if (bits > 4) {
                            distance += readBits(bits - 4) << 4;
                        }
                        if (lowDistRepeat > 0) {
                            lowDistRepeat--;
                            distance += prevLowDist;
                        } else {
                            int low = decodeNumber(lowDistances);
                            if (low == 16) {
                                lowDistRepeat = 15;
                                distance += prevLowDist;
                            } else {
                                distance += low;
                                prevLowDist = low;
                            }
                        }
                    } else {
                        distance += readBits(bits);
                    }
                }
                if (distance >= 0x2000) {
                    length++;
                    if (distance >= 0x40000) {
                        length++;
                    }
                }
                insertDistance(distance);
                copyString(length, distance);
            } else if (number == 256) {
                if (!readEndOfBlock()) {
                    break;
                }
            } else if (number == 257) {
                if (!readFilter()) {
                    break;
                }
            } else if (number == 258) {
                // A length of zero means no match has been made yet, so there is nothing to
                // repeat.
                if (lastLength != 0) {
                    copyString(lastLength, lastDistance);
                }
            } else if (number < 263) {
                // Recent distance n moves to the front and the ones before it shift back.
                int n = number - 259;
                int distance = recentDistances[n];
                for (; n > 0; n--) {
                    recentDistances[n] = recentDistances[n - 1];
                }
                recentDistances[0] = distance;
                int lengthNumber = decodeNumber(repeats);
                copyString(lengthBase[lengthNumber] + 2 + readBits(lengthBits[lengthNumber]), distance);
            } else {
                number -= 263;
                // Unlike 2.0, short matches here also enter the recent-distance list.
                int distance = shortBase[number] + 1 + readBits(shortBits[number]);
                insertDistance(distance);
                copyString(2, distance);
            }
        }
        // Write out the rest of the window at the end of the entry.
        writeBuffer();
    }

    private void insertDistance(int distance) {
        recentDistances[3] = recentDistances[2];
        recentDistances[2] = recentDistances[1];
        recentDistances[1] = recentDistances[0];
        recentDistances[0] = distance;
    }

    private void copyString(int length, int distance) {
        lastLength = length;
        lastDistance = distance;
        copyMatch(distance, length);
    }

    /**
     * Bit 15 set means new tables follow (1 bit used). Otherwise the entry ends and bit 14 says
     * whether the next one starts with new tables (2 bits used). Returns false at the entry's end
     * or when the tables fail to read.
     */
    private boolean readEndOfBlock() throws IOException {
        int bits = peekBits();
        boolean newTable;
        boolean newFile = false;
        if ((bits & 0x8000) != 0) {
            newTable = true;
            skipBits(1);
        } else {
            newFile = true;
            newTable = (bits & 0x4000) != 0;
            skipBits(2);
        }
        // A solid next entry reads tables first when the end marker said they follow.
        tablesRead = !newTable;
        return !(newFile || newTable && !readTables());
    }

    private boolean readTables() throws IOException {
        if (bufferPos > bufferEnd - 25 && !refill()) {
            return false;
        }
        // Tables start on a byte boundary; bit 15 of the next word selects PPMd.
        skipBits((8 - bitPos) & 7);
        int bits = peekBits();
        if ((bits & 0x8000) != 0) {
            if (ppm == null) {
                ppm = new PpmModel(this);
            }
            ppmBlock = true;
            return ppm.init();
        }
        ppmBlock = false;
        // The low-distance repeat state restarts with each LZ table.
        prevLowDist = lowDistRepeat = 0;
        if ((bits & 0x4000) == 0) {
            clear(oldTable);
        }
        skipBits(2);
        for (int i = 0; i < BC; i++) {
            int length = readBits(4);
            // A length of 15 is followed by a 4-bit count: 0 means a real 15, otherwise count + 2
            // zeros, so 15 then 3 gives five zeros.
            if (length == 15) {
                int zeros = readBits(4);
                if (zeros == 0) {
                    table[i] = 15;
                } else {
                    for (zeros += 2; zeros-- > 0 && i < BC; ) {
                        table[i++] = 0;
                    }
                    // Undo the outer loop's increment after the run of zeros.
                    i--;
                }
            } else {
                table[i] = (byte) length;
            }
        }
        makeTable(table, 0, lengthCodes, BC);
        for (int i = 0; i < TABLE_SIZE; ) {
            if (bufferPos > bufferEnd - 5 && !refill()) {
                return false;
            }
            int number = decodeNumber(lengthCodes);
            if (number < 16) {
                table[i] = (byte) ((number + oldTable[i]) & 0xf);
                i++;
            } else {
                // Even symbols (16, 18) take 3 bits + 3 and odd ones (17, 19) 7 bits + 11; 16 and
                // 17 repeat the previous length, 18 and 19 write zeros.
                int n = (number & 1) == 0 ? readBits(3) + 3 : readBits(7) + 11;
                if (number < 18) {
                    for (; n-- > 0 && i < TABLE_SIZE; i++) {
                        table[i] = table[i - 1];
                    }
                } else {
                    while (n-- > 0 && i < TABLE_SIZE) {
                        table[i++] = 0;
                    }
                }
            }
        }
        // The flag is set before the overrun check below.
        tablesRead = true;
        if (bufferPos > bufferEnd) {
            return false;
        }
        makeTable(table, 0, literals, NC);
        makeTable(table, NC, distances, DC);
        makeTable(table, NC + DC, lowDistances, LDC);
        makeTable(table, NC + DC + LDC, repeats, RC);
        // Keep these lengths as the delta base for the next table.
        System.arraycopy(table, 0, oldTable, 0, table.length);
        return true;
    }

    /** Next input byte for the PPMd range coder. */
    final int readByte() throws IOException {
        // The range coder reads byte by byte; refill once the position passes 32768 - 30.
        if (bufferPos > 32768 - 30) {
            refill();
        }
        return buffer[bufferPos++] & 0xff;
    }

    final void setPpmEscape(int escape) {
        ppmEscape = escape;
    }

    /* ---- filters ---- */

    private boolean readFilter() throws IOException {
        // The low three bits of the first byte give the code length minus one; 7 means a following
        // byte plus 7, and 8 means a 16-bit length. For example, first & 7 = 2 gives 3 bytes.
        int first = readBits(8);
        int length = (first & 7) + 1;
        if (length == 7) {
            length = readBits(8) + 7;
        } else if (length == 8) {
            length = readBits(16);
        }
        byte[] code = new byte[length];
        for (int i = 0; i < length; i++) {
            if (bufferPos >= bufferEnd - 1 && !refill() && i < length - 1) {
                return false;
            }
            code[i] = (byte) readBits(8);
        }
        return addFilter(first, code);
    }

    /**
     * Same layout as readFilter but read through PPMd, with a 16-bit length high byte first.
     */
    private boolean readFilterPpm() throws IOException {
        int first = ppm.decodeChar();
        if (first == -1) {
            return false;
        }
        int length = (first & 7) + 1;
        if (length == 7) {
            int b = ppm.decodeChar();
            if (b == -1) {
                return false;
            }
            length = b + 7;
        } else if (length == 8) {
            int b1 = ppm.decodeChar();
            int b2 = ppm.decodeChar();
            if (b1 == -1 || b2 == -1) {
                return false;
            }
            length = b1 * 256 + b2;
        }
        byte[] code = new byte[length];
        for (int i = 0; i < length; i++) {
            int c = ppm.decodeChar();
            if (c == -1) {
                return false;
            }
            code[i] = (byte) c;
        }
        return addFilter(first, code);
    }

    /** A number in the filter code: 4, 8, 16 or 32 bits after a 2-bit selector. */
    private int readData() {
        // A two-bit selector: 00 means 4 bits; 01 means 8 bits, where a zero top nibble instead
        // gives 0xffffff00 plus the next 8 bits; 10 means 16 bits; 11 means 32 bits. For example,
        // peeking 0x4800 returns 0x20 and uses 10 bits.
        int data = peekBits();
        switch (data & 0xc000) {
            case 0:
                skipBits(6);
                return (data >>> 10) & 0xf;
            case 0x4000:
                if ((data & 0x3c00) == 0) {
                    skipBits(14);
                    return 0xffffff00 | ((data >>> 2) & 0xff);
                }
                skipBits(10);
                return (data >>> 6) & 0xff;
            case 0x8000:
                skipBits(2);
                return readBits(16);
            default:
                skipBits(2);
                data = readBits(16) << 16;
                return data | readBits(16);
        }
    }

    /**
     * Parses a filter block; the filter's program is recognised by its length and CRC as one of
     * the standard filters. A filter kept by number holds its type in flags and counts its runs in
     * offset. A stack entry keeps the block start in offset, its length in size, the type in flags
     * (0x100 set while it waits for the next window pass) and its seven registers.
     */
    private boolean addFilter(int first, byte[] code) {
        // The bit reader is pointed at a copy of the filter code with 8 spare bytes, so readData
        // and readBits parse it; finally restores the main buffer.
        byte[] saved = buffer;
        int savedPos = bufferPos;
        int savedBit = bitPos;
        buffer = new byte[code.length + 8];
        System.arraycopy(code, 0, buffer, 0, code.length);
        bufferPos = bitPos = 0;
        try {
            int pos;
            // 0x80 means an explicit filter number: 0 clears every filter and is number 0, and
            // otherwise the value minus one is used.
            if ((first & 0x80) != 0) {
                pos = readData();
                if (pos == 0) {
                    filters.removeAllElements();
                    filterLengths.removeAllElements();
                    stack.removeAllElements();
                } else {
                    pos--;
                }
            } else {
                pos = lastFilter;
            }
            // The number may equal the count, which makes a new filter, but never exceed it or
            // 1024.
            if (pos < 0 || pos > filters.size() || pos > 1024) {
                return false;
            }
            lastFilter = pos;
            boolean isNew = pos == filters.size();
            RarFilter parent;
            if (isNew) {
                parent = new RarFilter();
                filters.addElement(parent);
                filterLengths.addElement(new Integer(0));
            } else {
                parent = (RarFilter) filters.elementAt(pos);
                // An existing filter's offset field counts how many times it has run.
                parent.setOffset(parent.getOffset() + 1);
            }
            RarFilter filter = new RarFilter();
            int start = readData();
            if ((first & 0x40) != 0) {
                // 0x40 adds 258 to the block start, which is measured from the current write
                // position.
                start += 258;
            }
            filter.setOffset((start + windowPos) & 0x3fffff);
            // 0x20 gives an explicit block length; otherwise the last length for this number is
            // reused.
            filter.setSize((first & 0x20) != 0 ? readData()
                    : ((Integer) filterLengths.elementAt(pos)).intValue());
            filterLengths.setElementAt(new Integer(filter.getSize()), pos);
            // A start at or beyond the unflushed distance lies past the current window pass, so
            // the run is marked 0x100 and waits one flush.
            boolean nextWindow = windowFlushed != windowPos
                    && ((windowFlushed - windowPos) & 0x3fffff) <= start;
            int[] r = filter.getRegisters();
            // Default registers: r[4] is the block length and r[5] the run count; bit i of a 7-bit
            // mask under 0x10 replaces r[i].
            r[3] = 0x3c000;
            r[4] = filter.getSize();
            r[5] = parent.getOffset();
            if ((first & 0x10) != 0) {
                int mask = readBits(7);
                for (int i = 0; i < 7; i++) {
                    if ((mask & (1 << i)) != 0) {
                        r[i] = readData();
                    }
                }
            }
            if (isNew) {
                // A new filter carries its program of 1 to 0xffff bytes, and its type is taken
                // from that program.
                int size = readData();
                if (size >= 0x10000 || size <= 0) {
                    return false;
                }
                byte[] vm = new byte[size];
                for (int i = 0; i < size; i++) {
                    // Stop once the reader passes the end of the code.
                    if (bufferPos > code.length) {
                        return false;
                    }
                    vm[i] = (byte) readBits(8);
                }
                parent.setFlags(standardFilter(vm));
            }
            filter.setFlags(parent.getFlags() | (nextWindow ? 0x100 : 0));
            stack.addElement(filter);
            return true;
        } finally {
            buffer = saved;
            bufferPos = savedPos;
            bitPos = savedBit;
        }
    }

    /** 1 E8, 2 E8E9, 3 Itanium, 4 delta, 5 RGB, 6 audio; 0 for any other program. */
    private static int standardFilter(byte[] code) {
        // The first byte must equal the XOR of the rest. Then the program's length and CRC are
        // matched against six pairs, and the index of the matching pair plus one is the type.
        int xor = 0;
        for (int i = 1; i < code.length; i++) {
            xor ^= code[i];
        }
        if ((byte) xor != code[0]) {
            return 0;
        }
        int crc = ~Checksums.update(~0, code, 0, code.length);
        int[] known = {53, 0xad576887, 57, 0x3cd7e57e, 120, 0x3769893f,
            29, 0x0e06077d, 149, 0x1c2c5dc8, 216, 0xbc85e701};
        for (int i = 0; i < known.length; i += 2) {
            if (known[i] == code.length && known[i + 1] == crc) {
                return i / 2 + 1;
            }
        }
        return 0;
    }

    /** Writes the window from windowFlushed to windowPos, running the filters that lie there. */
    private void writeBuffer() throws IOException {
        // Filters run in stack order. A 0x100 run drops the flag and waits. When a run's start
        // lies in the unflushed span, the raw bytes before it are written first. If the whole
        // block is present it is copied to vmMemory, filtered, and the result written. Otherwise
        // the remaining runs lose their wait flags and windowFlushed stops at the block start, so
        // the block is retried on a later pass.
        int border = windowFlushed;
        int size = (windowPos - border) & 0x3fffff;
        for (int i = 0; i < stack.size(); i++) {
            RarFilter filter = (RarFilter) stack.elementAt(i);
            if ((filter.getFlags() & 0x100) != 0) {
                filter.setFlags(filter.getFlags() & 0xff);
                continue;
            }
            int start = filter.getOffset();
            int length = filter.getSize();
            if (((start - border) & 0x3fffff) < size) {
                if (border != start) {
                    writeArea(border, start);
                    border = start;
                    size = (windowPos - border) & 0x3fffff;
                }
                if (length <= size) {
                    int end = (start + length) & 0x3fffff;
                    if (vmMemory == null) {
                        vmMemory = new byte[0x40000 + 4];
                    }
                    // end == 0 means the block ends exactly at the window's end, so no wrap is
                    // needed.
                    if (start < end || end == 0) {
                        System.arraycopy(window, start, vmMemory, 0, length);
                    } else {
                        System.arraycopy(window, start, vmMemory, 0, 0x400000 - start);
                        System.arraycopy(window, 0, vmMemory, 0x400000 - start, end);
                    }
                    runFilter(filter);
                    stack.removeElementAt(i--);
                    // Following runs over the same block, with the same length and not waiting,
                    // take the previous run's output as their input.
                    while (i + 1 < stack.size()) {
                        RarFilter next = (RarFilter) stack.elementAt(i + 1);
                        if (next.getOffset() != start || next.getSize() != filter.getSize()
                                || (next.getFlags() & 0x100) != 0) {
                            break;
                        }
                        System.arraycopy(vmMemory, filter.getOffset(), vmMemory, 0, filter.getSize());
                        runFilter(next);
                        filter = next;
                        stack.removeElementAt(i + 1);
                    }
                    writeData(vmMemory, filter.getOffset(), filter.getSize());
                    border = end;
                    size = (windowPos - border) & 0x3fffff;
                } else {
                    for (int j = i; j < stack.size(); j++) {
                        RarFilter f = (RarFilter) stack.elementAt(j);
                        f.setFlags(f.getFlags() & 0xff);
                    }
                    windowFlushed = border;
                    return;
                }
            }
        }
        // Whatever follows the last filtered block is written unchanged.
        writeArea(border, windowPos);
        windowFlushed = windowPos;
    }

    private void writeArea(int start, int end) throws IOException {
        // A span that wraps is written as the tail of the window, then its head.
        if (end < start) {
            writeData(window, start, 0x400000 - start);
            writeData(window, 0, end);
        } else {
            writeData(window, start, end - start);
        }
    }

    private void writeData(byte[] b, int off, int len) throws IOException {
        // Output is clipped at the entry size, but written always advances by the full len.
        if (written < unpackedSize) {
            input.write(b, off, (int) Math.min(len, unpackedSize - written));
        }
        written += len;
    }

    /**
     * Runs a standard filter over vmMemory; the result's place and length go into the filter's
     * offset and size.
     */
    private void runFilter(RarFilter filter) {
        // Input sits at vmMemory[0, size). Types 1-3 edit it in place and report offset 0. Types
        // 4-6 write to [size, 2*size) and report offset size, or an empty result when size is
        // 0x1e000 or more.
        byte[] m = vmMemory;
        int[] r = filter.getRegisters();
        int size = r[4];
        int type = filter.getFlags() & 0xff;
        // The bytes already written give the block's position in the output, which the address
        // filters need.
        int fileOffset = (int) written;
        filter.setOffset(0);
        filter.setSize(size & 0x3ffff);
        if (type >= 4) {
            filter.setOffset(size);
            if (size >= 0x3c000 / 2 || size < 0) {
                filter.setSize(0);
                return;
            }
        }
        switch (type) {
            case 1:
            case 2:
                if (size >= 0x3c000 || size < 4) {
                    return;
                }
                // After each 0xE8 (or 0xE9 for type 2), a 32-bit address is made relative again: a
                // value in [0, 0x1000000) loses its offset, and a negative one with addr + offset
                // >= 0 gains 0x1000000. For example, 300 at offset 100 becomes 200.
                for (int pos = 0; pos < size - 4; ) {
                    int b = m[pos++];
                    if (b == (byte) 0xe8 || (type == 2 && b == (byte) 0xe9)) {
                        int offset = pos + fileOffset;
                        int addr = ByteArrays.readInt(m, pos);
                        if (addr < 0) {
                            if (addr + offset >= 0) {
                                ByteArrays.writeInt(m, pos, addr + 0x1000000);
                            }
                        } else if (addr < 0x1000000) {
                            ByteArrays.writeInt(m, pos, addr - offset);
                        }
                        pos += 4;
                    }
                }
                return;
            case 3:
                if (size >= 0x3c000 || size < 21) {
                    return;
                }
                // Itanium code comes in 16-byte bundles, so the position is counted in bundles.
                fileOffset >>>= 4;
                for (int pos = 0; pos < size - 21; pos += 16, fileOffset++) {
                    int b = (m[pos] & 0x1f) - 0x10;
                    if (b >= 0) {
                        int mask = itaniumMasks[b];
                        for (int i = 0; i <= 2; i++) {
                            if ((mask & (1 << i)) != 0) {
                                // Slot i starts at bit 5 + 41*i. When its 4-bit field at +37 is 5,
                                // the 20-bit field at +13 has the bundle number subtracted, modulo
                                // 2^20.
                                int bit = pos * 8 + i * 41 + 5;
                                if (getBits(m, bit + 37, 4) == 5) {
                                    int offset = getBits(m, bit + 13, 20) - fileOffset;
                                    setBits(m, offset & 0xfffff, bit + 13, 20);
                                }
                            }
                        }
                    }
                }
                return;
            case 4:
                // r[0] channels are stored one after another and interleaved on output with stride
                // r[0]. For example, with 2 channels and size 4, channel 0 fills m[4] and m[6],
                // and channel 1 fills m[5] and m[7].
                for (int c = 0, src = 0; c < r[0]; c++) {
                    byte prev = 0;
                    for (int dest = size + c; dest < 2 * size; dest += r[0]) {
                        // Each output byte is the previous output minus the stored byte.
                        m[dest] = prev -= m[src++];
                    }
                }
                return;
            case 5:
                // r[0] is the row width in bytes. After the first row, each of the three colour
                // planes is predicted from left, up and up-left by the closest-estimate rule. For
                // example, 10, 20 and 15 predict 15 and choose up-left.
                int width = r[0] - 3;
                int posR = r[1];
                if (posR < 0) {
                    return;
                }
                for (int c = 0, src = 0; c < 3; c++) {
                    int prev = 0;
                    for (int i = c; i < size; i += 3) {
                        int predicted = prev;
                        int upper = i - width;
                        if (upper >= 3) {
                            int up = m[size + upper] & 0xff;
                            int upLeft = m[size + upper - 3] & 0xff;
                            predicted = prev + up - upLeft;
                            int pa = Math.abs(predicted - prev);
                            int pb = Math.abs(predicted - up);
                            int pc = Math.abs(predicted - upLeft);
                            predicted = pa <= pb && pa <= pc ? prev : pb <= pc ? up : upLeft;
                        }
                        prev = (predicted - m[src++]) & 0xff;
                        m[size + i] = (byte) prev;
                    }
                }
                // From position r[1], green is added back to red and blue in each pixel.
                for (int i = posR; i < size - 2; i += 3) {
                    byte g = m[size + i + 1];
                    m[size + i] += g;
                    m[size + i + 2] += g;
                }
                return;
            case 6:
                // The same adaptive predictor as decodeAudio, with three weights and seven error
                // sums per channel, adapting at counts 0, 32, 64 and so on.
                int[] v = new int[13];
                for (int c = 0, src = 0; c < r[0]; c++) {
                    for (int i = 0; i < 13; i++) {
                        v[i] = 0;
                    }
                    // 0-2 weights, 3-9 error sums, 10 D1, 11 D2, 12 previous byte
                    int prevDelta = 0;
                    for (int i = c, count = 0; i < size; i += r[0], count++) {
                        int d3 = v[11];
                        v[11] = prevDelta - v[10];
                        v[10] = prevDelta;
                        int predicted = 8 * v[12] + v[0] * v[10] + v[1] * v[11] + v[2] * d3;
                        predicted = (predicted >>> 3) & 0xff;
                        int cur = m[src++] & 0xff;
                        predicted = (predicted - cur) & 0xff;
                        m[size + i] = (byte) predicted;
                        prevDelta = (byte) (predicted - v[12]);
                        v[12] = predicted;
                        int d = ((byte) cur) << 3;
                        v[3] += Math.abs(d);
                        v[4] += Math.abs(d - v[10]);
                        v[5] += Math.abs(d + v[10]);
                        v[6] += Math.abs(d - v[11]);
                        v[7] += Math.abs(d + v[11]);
                        v[8] += Math.abs(d - d3);
                        v[9] += Math.abs(d + d3);
                        if ((count & 0x1f) == 0) {
                            adapt(v, 3, 7, 0);
                        }
                    }
                }
                return;
        }
    }

    private static int getBits(byte[] m, int bitPos, int count) {
        // Reads the 32-bit word at the byte holding bitPos and keeps count bits from the bit
        // offset.
        int v = ByteArrays.readInt(m, bitPos >>> 3) >>> (bitPos & 7);
        return v & (-1 >>> (32 - count));
    }

    private static void setBits(byte[] m, int value, int bitPos, int count) {
        int pos = bitPos >>> 3;
        int bit = bitPos & 7;
        // Clears count bits at bitPos and ORs in the value over four bytes; the mask is shifted a
        // byte each step, so each cast byte takes the next byte's mask.
        int mask = ~((-1 >>> (32 - count)) << bit);
        value <<= bit;
        for (int i = 0; i < 4; i++) {
            m[pos + i] = (byte) ((m[pos + i] & mask) | value);
            mask = (mask >>> 8) | 0xff000000;
            value >>>= 8;
        }
    }
}
