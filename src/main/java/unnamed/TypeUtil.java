package unnamed;

/**
 * Type descriptor helpers. Besides the JVM descriptors the model uses "W" and "Y" (an int that is
 * not a boolean) and pseudo types in angle brackets such as "<unknownType>".
 */
final class TypeUtil {

    /**
     * Combines a known type with one seen at a further access.
     */
    static String merge(String known, String seen) {
        if (known == null || known.startsWith("<")) {
            return seen;
        }
        if (seen == null || seen.startsWith("<") || known.equals(seen)) {
            return known;
        }
        if (isInt(known) && isInt(seen)) {
            // A boolean compared like a number is an int.
            if (known.equals("Z") && (seen.equals("Y") || seen.equals("W"))
                    || seen.equals("Z") && (known.equals("Y") || known.equals("W"))) {
                return "I";
            }
            // Otherwise the narrower named type wins over a plain int.
            return "IWY".indexOf(known) >= 0 ? seen : known;
        }
        if (known.equals("Ljava/lang/Object;") && (seen.startsWith("L") || seen.startsWith("["))) {
            return seen;
        }
        return known;
    }

    private static boolean isInt(String s) {
        return s.length() == 1 && "ZBCSIWY".indexOf(s) >= 0;
    }

    /**
     * The source form of a descriptor: "[I" gives "int[]", "Ljava/util/Vector;" gives "Vector".
     */
    static String javaType(String s, ClassFile pool) {
        String dims = "";
        for (; s.startsWith("["); s = s.substring(1)) {
            dims += "[]";
        }
        String base;
        switch (s.charAt(0)) {
            case 'Z':
                base = "boolean";
                break;
            case 'B':
                base = "byte";
                break;
            case 'C':
                base = "char";
                break;
            case 'S':
                base = "short";
                break;
            case 'J':
                base = "long";
                break;
            case 'F':
                base = "float";
                break;
            case 'D':
                base = "double";
                break;
            case 'V':
                base = "void";
                break;
            case 'L':
                base = pool.toClassName(s.substring(1, s.length() - 1));
                break;
            default:
                // I, W and Y
                base = "int";
                break;
        }
        return base + dims;
    }

    /**
     * Floating-point text that javac reads back: NaN and the infinities become divisions.
     */
    static String floatText(String text, String suffix) {
        if (text.equals("NaN")) {
            return "(0.0" + suffix + " / 0.0" + suffix + ")";
        } else if (text.equals("Infinity")) {
            return "(1.0" + suffix + " / 0.0" + suffix + ")";
        } else if (text.equals("-Infinity")) {
            return "(-1.0" + suffix + " / 0.0" + suffix + ")";
        }
        return text + suffix;
    }
}
