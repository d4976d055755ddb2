/*
 * Array-creation instruction covering the newarray, anewarray and multianewarray forms, which the
 * three constructors select with sizes 2, 3 and 4; the length argument is ignored. Evaluation pops
 * one size for each given dimension and pushes a literal expression holding Java source such as
 * new int[n][].
 */
package unnamed;

final class NewArrayInstr extends RawInstruction {

    private int index;

    private String typeName;

    private int dims;

    /**
     * False only for anewarray, whose pool entry names the element type rather than the array
     * type.
     */
    private boolean typeResolved;

    private ClassFile pool;

    NewArrayInstr(int pc, int length, int index) {
        super(pc, 3);
        this.index = index;
        dims = 1;
        typeResolved = false;
    }

    NewArrayInstr(int pc, int length, String descriptor) {
        super(pc, 2);
        typeName = descriptor;
        dims = 1;
        typeResolved = true;
    }

    /**
     * multianewarray form: the pool entry already names the full array type, and dims counts are
     * popped.
     */
    NewArrayInstr(int pc, int length, int index, int dims) {
        super(pc, 4);
        this.index = index;
        this.dims = dims;
        typeResolved = true;
    }

    /**
     * Must be called before evaluate or write for the two pool-indexed forms.
     */
    public final void bind(ClassFile constantpool, LocalTable localtable) {
        pool = constantpool;
    }

    public final int popCount() {
        return dims;
    }

    public final int pushCount() {
        return 1;
    }

    public final ContextChain evaluate(ContextChain context) {
        if (typeName == null) {
            typeName = pool.entries[index].resolve().toString();
            // anewarray names the element type; turn it into the array type
            if (!typeResolved)
                if (typeName.startsWith("["))
                    typeName = "[" + typeName;
                else
                    typeName = "[L" + typeName + ";";
            typeResolved = true;
        }
        // depth counts every array dimension, while dims counts only those given sizes.
        int depth = 0;
        String baseType = typeName;
        for (; baseType.charAt(0) == '['; baseType = baseType.substring(1))
            depth++;

        if (baseType.startsWith("L")) {
            baseType = baseType.substring(1, baseType.length() - 1);
            baseType = pool.toClassName(baseType);
        } else if (baseType.equals("B"))
            baseType = "byte";
        else if (baseType.equals("C"))
            baseType = "char";
        else if (baseType.equals("D"))
            baseType = "double";
        else if (baseType.equals("F"))
            baseType = "float";
        else if (baseType.equals("I"))
            baseType = "int";
        else if (baseType.equals("J"))
            baseType = "long";
        else if (baseType.equals("S"))
            baseType = "short";
        else if (baseType.equals("Z"))
            baseType = "boolean";
        String expr = "new " + baseType;
        for (int j = dims; j > 0; j--)
            expr += "[" + context.entryAt(j - 1) + "]";

        for (int k = dims; k < depth; k++)
            expr += "[]";

        // parentAt(dims) removes the popped sizes; the pushed literal carries the array descriptor
        // as its type.
        return context.parentAt(dims).push(new LiteralExpression(typeName, expr));
    }

    final void write(CodeWriter wrt) {
        wrt.print("new ");
        if (typeName == null)
            wrt.writeConstant(pool.entries[index]);
        else
            wrt.print(typeName);
        for (int i = 0; i < dims; i++)
            wrt.print("[]");

        wrt.newLine();
    }
}
