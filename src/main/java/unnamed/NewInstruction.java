/*
 * Models a three-byte new instruction: bind supplies the constant pool, evaluate pushes one
 * expression typed by the class, and write prints the raw pool entry.
 */
package unnamed;

final class NewInstruction extends RawInstruction {

    private int index;
    private ClassFile pool;

    /**
     * index is the whole constant-pool index; the middle argument is ignored.
     */
    NewInstruction(int pc, int unused, int index) {
        super(pc, 3);
        this.index = index;
    }

    public final void bind(ClassFile pool, LocalTable locals) {
        this.pool = pool;
    }

    public final int pushCount() {
        return 1;
    }

    /**
     * bind must run first, since pool stays null until then; an internal name such as
     * java/lang/String becomes the type Ljava/lang/String;.
     */
    public final ContextChain evaluate(ContextChain stack) {
        String className = pool.entries[index].resolve().toString();
        String instructionText = "new " + pool.toClassName(className);
        String descriptor = "L" + className + ";";
        return stack.push(new LiteralExpression(descriptor, instructionText));
    }

    final void write(CodeWriter writer) {
        writer.println("new " + pool.entries[index]);
    }
}
