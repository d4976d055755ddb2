/*
 * Holds one line of generated source text with its indent size, a nesting depth one less than the
 * given suffix size, and an indent prefix placed before the text when it is printed.
 */
package unnamed;

public class SourceLine {
    public SourceLine(int prefixSize, int suffixSize, int marker, String sourceText) {
        indentSize = prefixSize;
        nestingDepth = suffixSize - 1;
        text = sourceText;
        indentPrefix = "";
    }

    @Override
    public String toString() {
        // Text that starts with "try{" is printed with a line break right after "try{", so the
        // indent prefix goes at the start of the following line.
        if (text.startsWith("try{")) {
            return "try{\r\n    " + indentPrefix + text.substring(6);
        } else {
            return (indentPrefix + text);
        }
    }

    final void prependText(String linePrefix) {
        text = linePrefix + text;
    }

    public int indentSize;
    public int nestingDepth;
    public String text;
    public String indentPrefix;
}
