package app.editor;

/**
 * Multi-tap character lists of the keypad. Entry 0 is the cycle of key 0, entries 1..9 are keys
 * 1..9 in lower case and entries 11..19 the same keys in upper case. Entry 10 is unused.
 */
public final class KeyChars {

    public static String[] chars;

    public KeyChars() {
        chars = new String[] {
            " 0",
            ".,?!'\"1-:;@/_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9",
            "",
            ".,?!'\"1-:;@/_", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
        };
    }
}
