/*
 * Folds a constructor call that pushes no result into one InvokeExpression, together with its
 * arguments, an optional dup and the new-object expression before them, and that expression
 * replaces the call. With the dup the created object stays on the stack and the invocation remains
 * an expression; without it, it is wrapped as a statement.
 */
package unnamed;

final class InvokeRewrite extends Rewrite {
    final Node apply(Node clause, Tracer tracer) {
        if (!(clause instanceof InvokeInstruction)) {
            return null;
        } else if (clause.pushCount() > 0) {
            return null;
        } else {
            InvokeInstruction call;
            if (!(call = (InvokeInstruction)clause).isConstructorCall()) {
                return null;
            } else {
                // One popped slot is the new object itself, so a two-argument constructor pops 3
                // and two argument expressions are read.
                CompositeExpression[] arguments = new CompositeExpression[clause.popCount() - 1];
                Node node = clause;

                for(int index = 0; index < arguments.length; ++index) {
                    node = tracer.previous(node);
                    if (!(node instanceof CompositeExpression)) {
                        return null;
                    }

                    // Filled from the end, so arguments keep source order.
                    arguments[arguments.length - index - 1] = (CompositeExpression)node;
                }

                DupInstruction dupRange = null;
                node = tracer.previous(node);
                if (node instanceof DupInstruction) {
                    if ((dupRange = (DupInstruction)node).start != 0) {
                        return null;
                    }

                    node = tracer.previous(node);
                }

                if (!(node instanceof CompositeExpression)) {
                    return null;
                } else {
                    CompositeExpression creation;
                    // Only a node whose operation is a NewInstruction qualifies, so constructor
                    // calls on any other receiver are not matched.
                    if (!((creation = (CompositeExpression)node).operation instanceof NewInstruction)) {
                        return null;
                    } else {
                        ++this.applied;
                        InvokeExpression invocation = new InvokeExpression(creation, arguments, call);
                        Node statement;
                        if (dupRange == null) {
                            statement = new ExpressionStatement(invocation);
                        } else {
                            statement = invocation;
                        }

                        tracer.remove(creation);
                        tracer.remove(dupRange);

                        for(int index = 0; index < arguments.length; ++index) {
                            tracer.remove(arguments[index]);
                        }

                        tracer.remove(call);
                        return tracer.replace(statement);
                    }
                }
            }
        }
    }
}
