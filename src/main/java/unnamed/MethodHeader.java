package unnamed;

/**
 * A method's header: return type, name and parameters named from the LocalTable. A constructor
 * takes the class name; the static initialiser has no header after its "static".
 */
final class MethodHeader {
    private String text;

    MethodHeader(PoolEntry name, PoolEntry descriptor, ClassFile pool, LocalTable table) {
        String methodName = name.toString();
        String s = descriptor.toString();
        if (methodName.equals("<clinit>")) {
            text = "";
            return;
        }
        StringBuffer buf = new StringBuffer();
        if (methodName.equals("<init>")) {
            String className = pool.thisClass.toString();
            buf.append(className.substring(className.lastIndexOf('.') + 1));
        } else {
            buf.append(TypeUtil.javaType(s.substring(s.indexOf(')') + 1), pool)).append(' ').append(methodName);
        }
        buf.append('(');
        int j = 1;
        for (int n = 0; s.charAt(j) != ')'; n++) {
            int k;
            for (k = j; s.charAt(k) == '['; k++);
            if (s.charAt(k) == 'L') {
                for (; s.charAt(k) != ';'; k++);
            }
            if (n > 0) {
                buf.append(", ");
            }
            buf.append(TypeUtil.javaType(s.substring(j, k + 1), pool)).append(' ').append(table.parameter(n));
            j = k + 1;
        }
        text = buf.append(')').toString();
    }

    public final String toString() {
        return text;
    }
}
