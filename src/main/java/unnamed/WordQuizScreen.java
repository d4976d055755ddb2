/*
 * Runs a spelling quiz. A random word from a parsed block of Vocabulary.data is shown by its
 * translation, and the player spells it on a phone keypad with multi-tap entry. The constructor
 * cuts a letter sprite sheet into glyphs and calls startGame. startGame parses the words, picks
 * the first one and starts a thread. That thread's run loop blinks the cursor, commits a pending
 * letter after a pause and moves to a new word once the typed letters equal the target. keyPressed
 * and run both read and change cursor, typed, typing, pendingLetter and lastKeyTime, holding the
 * screen's lock, as paint does to read them.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;

import chen.MidletHost;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class WordQuizScreen extends BufferedScreen {
    WordQuizScreen(int index, int count, Vocabulary host) {
        owner = host;
        wordCount = count;
        offset = index;
        random = new Random();
        // There are 58 slots because a glyph index is a character minus 'A': 'A' to 'Z' use 0 to
        // 25 and 'a' to 'z' use 32 to 57.
        glyphs = new Image[58];

        try {
            // Setting the alpha byte to 0xff makes the text colour opaque in the ARGB pixels.
            final int argb = PagedListScreen.colorText | 0xff000000;
            final Image raw = Image.createImage("/chen/e");
            final int[] rgba = new int[270 * 36];
            raw.getRGB(rgba, 0, 270, 0, 0, 270, 36);

            // White pixels become transparent, everything else takes the text colour.
            for (int k = 0; k < rgba.length; k++) {
                if (rgba[k] == -1)
                    rgba[k] = 0;
                else
                    rgba[k] = argb;
            }

            final Image sprites = Image.createRGBImage(rgba, 270, 36, true);

            // The sheet is two 18-pixel rows of 10-pixel cells. The top row fills the lowercase
            // slots and the bottom row fills the uppercase slots.
            for (int glyph = 0; glyph < 26; glyph++) {
                glyphs[glyph + 32] = Image.createImage(sprites, glyph * 10, 0, 10, 18, Sprite.TRANS_NONE);
                glyphs[glyph + 0] = Image.createImage(sprites, glyph * 10, 18, 10, 18, Sprite.TRANS_NONE);
            }

            // Slot 27 is '\\' minus 'A' (92 - 65), the placeholder clearTyped puts in every slot,
            // so the bottom cell at x 260 is what an empty slot shows; slot 26 matches '['.
            glyphs[26] = Image.createImage(sprites, 260, 0, 10, 18, Sprite.TRANS_NONE);
            glyphs[27] = Image.createImage(sprites, 260, 18, 10, 18, Sprite.TRANS_NONE);
        } catch (IOException e) {
        }

        startGame();
    }

    final void startGame() {
        running = true;
        cursor = 0;
        MessageCanvas.listener = this;
        // The tables are rebuilt on each call, but offset is not reset, so a later call carries on
        // from the line after the last one read.
        translations = new Hashtable();
        wordsByIndex = new Hashtable();

        String translation = null;

        // Each line of the data is "word translation\n".
        for (int wordIndex = 0; wordIndex < wordCount && offset < Vocabulary.data.length; wordIndex++) {
            int start = offset;

            while (Vocabulary.data[offset] != ' ') {
                offset++;
            }

            String word = new String(Vocabulary.data, start, offset - start);
            start = offset + 1;

            while (Vocabulary.data[offset] != '\n') {
                offset++;
            }

            try {
                // Length (offset - start) - 1 drops the byte just before the newline. Only the
                // translation is decoded as UTF-8; the word uses the default encoding.
                translation = new String(Vocabulary.data, start, (offset - start) - 1, "Utf-8");
            } catch (UnsupportedEncodingException e) {
            }

            translations.put(word, translation);
            // Keys are decimal strings such as "0", which nextWord rebuilds from its random index.
            wordsByIndex.put(wordIndex + "", word);
            offset++;
        }

        nextWord();
        typing = false;
        // typing is cleared before the thread starts, so run cannot commit a leftover pending
        // letter.
        new Thread(this).start();
    }

    private void clearTyped() {
        // Every slot starts as '\\'. It is drawn as the empty-slot glyph and never equals a
        // letter, so run's completion test fails until every slot is filled.
        typed = new char[target.length()];

        for (int i = 0; i < typed.length; i++) {
            typed[i] = '\\';
        }
    }

    public final synchronized void keyPressed(int key) {
        switch (key) {
            // After input is handed back to owner.screen, this falls through to -6's return;
            // setting running to false ends run's loop.
            case -7: {
                running = false;
                MessageCanvas.listener = owner.screen;
            }

            case -6: {
                return;
            }

            case -5: {
                // Skips to a new random word without filling in the current one.
                nextWord();
                cursor = 0;
            }

            return;

            case -8:
               // Clears the letter left of the cursor, then falls through to -3 to move onto that
               // slot.
               if (cursor > 0)
                   typed[cursor - 1] = '\\';
               
            case -3:
                if (cursor > 0) {
                    cursor--;
                    MidletHost.show.repaint();
                }

            return;

            case -4:
                // The cursor stops on the last slot, where run commits a pending letter.
                if (cursor < target.length() - 1) {
                    cursor++;
                    MidletHost.show.repaint();
                }

            return;

            case '1':
                showHints = !showHints;
                MidletHost.show.repaint();
            return;

            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9': {
                // Key codes here are character codes, so digit - 50 maps '2' to keypad[0].
                int digit = key;

                if (cursor < target.length()) {
                    if (typing) {
                        // Another key commits the pending letter and moves on.
                        if (lastKey != digit) {
                            typed[cursor] = pendingLetter;

                            if (cursor < target.length() - 1)
                                cursor++;

                            // Set to -1 so the ++ below starts the new key at its first letter
                            // when no target letter is found.
                            letterIndex = -1;
                        }

                        // If this key carries the target letter, letterIndex is set one before it
                        // so the ++ below lands on it. Example: target 'e' on key '3' gives n 1
                        // and letterIndex 0, so pendingLetter becomes letters[1], 'e'. The match
                        // is exact, so only lowercase targets are found here.
                        for (int n = 0; n < keypad[digit - 50].length; n++) {
                            if (keypad[digit - 50][n] == target.charAt(cursor)) {
                                letterIndex = n - 1;
                            }
                        }

                        // Otherwise the same key steps to its next letter, and the modulo wraps
                        // it: on key '7', index 4 wraps to 0, taking 's' back to 'p'.
                        pendingLetter = keypad[digit - 50][++letterIndex % keypad[digit - 50].length];
                    } else {
                        typing = true;

                        // A key carrying the expected letter fills it in at once.
                        for (int n = 0; n < keypad[digit - 50].length; n++) {
                            // The + 32 check lets a lowercase keypad letter match an uppercase
                            // target; the slot gets the target's own character.
                            if (keypad[digit - 50][n] == target.charAt(cursor) || keypad[digit - 50][n] == target.charAt(cursor) + 32) {
                                typed[cursor] = target.charAt(cursor);

                                if (cursor < target.length() - 1)
                                    cursor++;

                                typing = false;
                                return;
                            }
                        }

                        // No letter matched, so cycling starts from the key's first letter, which
                        // run commits after the pause.
                        char[] letters = keypad[digit - 50];
                        letterIndex = 0;
                        pendingLetter = letters[letterIndex];
                    }

                    // Each letter key restarts the 500 ms commit timer that run checks.
                    lastKey = digit;
                    lastKeyTime = System.currentTimeMillis();
                }
            }

            break;
        }
    }

    private void nextWord() {
        // The index runs from 0 to wordCount - 1 and is looked up by its decimal string; the hint
        // is that word's translation.
        selectedIndex = random.nextInt(wordCount);
        target = ((String) wordsByIndex.get(selectedIndex + ""));
        clearTyped();
        hint = (String) translations.get(target);
        MidletHost.show.repaint();
    }

    public final void keyRepeated(int key) {
    }

    public final synchronized void paint() {
        graphics.setColor(PagedListScreen.colorBackground);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(PagedListScreen.colorText);
        // Centres the word in 10-pixel cells; for example, width 240 with 5 letters gives gap (240
        // - 50) / 2 = 95.
        int gap = (width - target.length() * 10) / 2;

        if (showHints) {
            for (int hintIndex = 0; hintIndex < target.length(); hintIndex++) {
                // Hints draw the target's own glyphs on the row at y 10.
                int i = target.charAt(hintIndex) - 65;
                graphics.drawImage(glyphs[i], gap + (hintIndex * 10), 10, Graphics.TOP | Graphics.LEFT);
            }
        }

        for (int x = 0; x < target.length(); x++) {
            // Each slot gets an 8-pixel underline at y 60 and its typed glyph, which is the
            // placeholder for an empty slot.
            graphics.drawLine(gap + x * 10, 60, gap + 8 + x * 10, 60);
            int sign = typed[x] - 65;
            graphics.drawImage(glyphs[sign], gap + x * 10, 40, Graphics.TOP | Graphics.LEFT);
        }

        // animFrame is 0 on one of every five 100 ms ticks, so the caret or pending letter flashes
        // once each half second.
        if (animFrame == 0) {
            if (typing) {
                int sign = pendingLetter - 65;
                graphics.drawImage(glyphs[sign], gap + cursor * 10, 40, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawLine(gap + cursor * 10, 40, (gap + cursor * 10), 58);
            }
        }

        graphics.drawString(hint, width / 2, 70, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("Назад", width, height, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString("Меню", 0, height, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final synchronized void run() {
        while (running) {
            try {
                // Waiting lets go of the lock that keyPressed and paint take, so they never see the
                // word half changed.
                wait(100L);
                // animFrame cycles from 0 to 4.
                animFrame = ++animFrame % 5;

                // The pending letter is committed after half a second without a key.
                if (typing && (System.currentTimeMillis() - lastKeyTime) > 500L) {
                    typing = false;
                    // Commits into the slot under the cursor and moves on, unless that is the last
                    // slot.
                    typed[cursor] = pendingLetter;

                    if (cursor < target.length() - 1)
                        cursor++;
                }

                MidletHost.show.repaint();

                // The match is case-sensitive. Letters filled by the direct match carry the
                // target's case; multi-tap letters are lowercase.
                if ((new String(typed)).equals(target)) {
                    nextWord();
                    cursor = 0;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    private int animFrame;
    private int cursor;
    private Image[] glyphs;
    private String hint;
    private Hashtable translations;
    private Hashtable wordsByIndex;
    private Random random;
    private String target;
    private boolean typing;
    private char[] typed;
    private boolean running;
    private int selectedIndex;
    /**
     * Letters for keys '2' to '9', indexed by key code minus 50.
     */
    private char[][] keypad = new char[][]{{'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
    private int lastKey;
    private char pendingLetter;
    /**
     * Position of pendingLetter in the current key's letters; it may grow past the row length, and
     * the modulo wraps it.
     */
    private int letterIndex;
    private long lastKeyTime;
    private Vocabulary owner;
    private boolean showHints;
    /**
     * wordCount is the number of lines to parse, and offset is the byte position in
     * Vocabulary.data where parsing continues.
     */
    int wordCount;
    int offset;
}
