/*
 * An array element store: it consumes the array, the index and the value, so evaluate climbs three
 * links of the stack chain. buildExpression types the access from the array's descriptor, where
 * "[I" gives "I", and falls back to the type given at construction.
 */
package unnamed;

final class PopArrayOp extends StoreOperation {
    protected String typeName;

    PopArrayOp(int pc, int length, String type) {
        super(pc, 1);
        typeName = type;
    }

    public final int popCount() {
        return 3;
    }

    public final ContextChain evaluate(ContextChain stack) {
        return stack.parentAt(3);
    }

    final void write(CodeWriter out) {
        out.println("pop []");
    }

    final Expression buildExpression(CompositeExpression[] arguments) {
        Expression base = arguments[0].toExpression();

        Expression index = arguments[1].toExpression();

        // bastore serves byte and boolean arrays alike: the array's own type tells them apart
        return new ArrayAccess(base.descriptor.startsWith("[") ? base.descriptor.substring(1) : typeName, base, index);
    }
}
