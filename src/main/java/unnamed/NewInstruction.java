package unnamed;

/**
 * Object-creation instruction; it pushes one expression whose type descriptor is built from the
 * class name.
 */
final class NewInstruction extends Instruction {

    private int index;
    private ConstantPool pool;

    /**
     * Only the low byte of the constant-pool index is kept; cpHigh is ignored, so indices above
     * 255 are not addressed.
     */
    NewInstruction(int opcode, int cpHigh, int cpLow) {
        super(opcode, 3);
        index = cpLow;
    }

    public final void bind(ConstantPool pool, LocalTable locals) {
        this.pool = pool;
    }

    public final int stackSize() {
        return 1;
    }

    public final ContextChain transform(ContextChain stack) {
        String className = pool.entries[index].nameRef().toString();
        String instructionText = "new " + pool.shortName(className);
        // Class name wrapped as a reference descriptor, e.g. "java/lang/String" becomes
        // "Ljava/lang/String;".
        String returnDescriptor = "L" + className + ";";
        return stack.push(new LiteralExpression(returnDescriptor, instructionText));
    }

    final void appendTo(CodeWriter writer) {
        writer.write("new " + pool.entries[index]);
    }
}
