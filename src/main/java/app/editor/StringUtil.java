package app.editor;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 *  String utilities: UTF-8 encoding, splitting and replacing.
 */
public final class StringUtil
{
    // Converts given string to UTF-8 encoded byte array
    public static byte[] toUtf8Bytes(String aInput)
    {
        char aChar;
        ByteArrayOutputStream vOut = new ByteArrayOutputStream();
        for (int i = 0; i < aInput.length(); i++)
        {
            aChar = aInput.charAt(i);
            // NUL and non-ASCII characters take the multi-byte path. NUL is written as the two
            // bytes C0 80, so the output never contains a zero byte.
            if (aChar == 0x00 || aChar >= 0x80)
            {
                if (aChar == 0x00 || (aChar >= 0x80 && aChar < 0x800))
                {
                    vOut.write((byte) (0xC0 | ((aChar >> 6) & 0x1F)));
                    vOut.write((byte) (0x80 | (aChar & 0x3F)));
                }
                else
                {
                    // Each Java char is encoded on its own, so a surrogate pair becomes two
                    // three-byte sequences rather than one four-byte sequence.
                    vOut.write((byte) (0xE0 | ((aChar >> 12) & 0x0F)));
                    vOut.write((byte) (0x80 | ((aChar >> 6) & 0x3F)));
                    vOut.write((byte) (0x80 | (aChar & 0x3F)));
                }
            }
            else
            {
                vOut.write((byte) aChar);
            }
        }
        return vOut.toByteArray();
    }
    // Splits string into components separated by {@code separator}
    public static String[] split(String in, String separator)
    {
        // A null input gives null. An empty input or empty separator gives a one-element array
        // holding the input.
        if (in == null)
        {
            return null;
        }
        else if (in.equals("") || (separator.length() == 0))
        {
            return new String[]{in};
        }
        else
        {
            Vector parts = new Vector();
            int start = 0;
            for (int index = in.indexOf(separator, 0); index != -1;index = in.indexOf(separator, start))
            {
                parts.addElement(in.substring(start, index));
                start = index + separator.length();
            }
            // The remainder is always appended, so "a,b," split on "," gives "a", "b" and "".
            parts.addElement(in.substring(start));
            String[] str = new String[parts.size()];
            for (int i=0;i<str.length;i++)
            str[i] = (String)parts.elementAt(i);
            return str;
        }
    }
    // Replaces every occurrence of {@code replace} with {@code replacement}
    public static String replaceAll (String source, String replace, String replacement)
    {
        // A space is padded on both ends and trimmed off at the end, so the result neither gains
        // nor loses characters at the edges. An empty replace string leaves the source as it is.
        if (replace.length() == 0)
            return source;
        String result = " ";
        source += " ";
        int index = source.indexOf(replace);
        while(index>-1)
        {
            result += source.substring(0,index) + replacement;
            source = source.substring(index + replace.length());
            index = source.indexOf(replace);
        }
        result+= source;
        return result.substring(1,result.length() -1);
    }
    // Replaces all instances of "^n" with "\n"
    public static String decodeNewlines(String aText)
    {
        return replaceAll(aText, "^n", "\n");
    }
}
