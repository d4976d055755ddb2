/*
 * Rewrites an expression node that calls toString on a StringBuffer built by a run of append calls
 * into nested "+" expressions over the appended values. apply checks the outer call and uses
 * countAppends to make sure the receiver chain leads straight back to the constructor with at
 * least two appends. buildChain then folds the appended arguments from left to right. matchesCall
 * does every node test, comparing the invoked member's class name and member name.
 */
package unnamed;

// Turns a StringBuffer append chain ending in toString() into a chain of "+" expressions.
final class StringConcatOptimizer extends Rewrite {
    final Node apply(Node ast, Tracer tracer) {
        if (!matchesCall(ast, "StringBuffer", "toString")) {
            return null;
        } else {
            CompositeExpression ceCall = (CompositeExpression) ast;

            int appendCount = countAppends(ceCall.getOperand(0));
            // One append would fold to the bare argument with no "+" node. A chain not rooted at
            // the constructor counts negative. Both cases are left unchanged.
            if (appendCount < 2) {
                return null;
            } else {
                applied++;
                CompositeExpression chain = buildChain(ceCall.getOperand(0), null, null);

                // the "+" made here ends where the toString call did
                chain.operation.copyEndFrom(ast);
                Node result = chain.copyStartFrom(ast).copyEndFrom(ast);
                tracer.remove(ast);

                return tracer.replace(result);
            }
        }
    }

    private static boolean matchesCall(Node ast, String owner, String name) {
        if (!(ast instanceof CompositeExpression)) {
            return false;
        } else {
            CompositeExpression ce = (CompositeExpression) ast;

            Node part = ce.operation;
            
            if (!(part instanceof InvokeInstruction)) {
                return false;
            } else {
                InvokeInstruction invocation = (InvokeInstruction) part;

                PoolEntry target = invocation.getMember();
                if (!target.resolve().name().equals(owner)) {
                    return false;
                } else {
                    return (target.name().equals(name));
                }
            }
        }
    }

    // Number of append calls back to the StringBuffer constructor, negative if the chain starts elsewhere.
    private int countAppends(CompositeExpression ce) {
        if (matchesCall(ce, "StringBuffer", "<init>")) {
            // new StringBuffer(s) starts with s, like an append
            return ce.arity();
        }
        if (matchesCall(ce, "StringBuffer", "append")) {
            return countAppends(ce.getOperand(0)) + 1;
        }
        // -1000 keeps the total below 2 even after the +1 added for each append above it, unless
        // the chain holds over a thousand appends.
        return -1000;
    }

    /**
     * Each append's argument is passed down as originalRoot, and the caller's originalRoot as
     * accumulator, so the first two arguments meet at the constructor. Trace for
     * append(a).append(b).append(c): the innermost call returns a+b, the next wraps it as (a+b)+c,
     * and the outer calls return that unchanged because their accumulator is null.
     */
    private CompositeExpression buildChain(CompositeExpression node, CompositeExpression originalRoot, CompositeExpression accumulator) {
        if (matchesCall(node, "StringBuffer", "append")) {
            originalRoot = buildChain(node.getOperand(0), node.getOperand(1), originalRoot);
        } else if (node.arity() == 1) {
            // the constructor's argument is the leftmost part
            CompositeExpression[] parts = {node.getOperand(0), originalRoot};
            originalRoot = new CompositeExpression(new BinaryInstruction(0, 0, "Ljava/lang/String;", "+"), parts);
        }
        if (accumulator == null) {
            return originalRoot;
        }
        CompositeExpression[] operands = new CompositeExpression[2];
        operands[0] = originalRoot;
        operands[1] = accumulator;
        // The new node carries the String type descriptor and the "+" operator, with the earlier
        // part on the left.
        BinaryInstruction kind = new BinaryInstruction(0, 0, "Ljava/lang/String;", "+");
        return new CompositeExpression(kind, operands);
    }
}
