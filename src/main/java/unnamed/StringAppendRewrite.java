/*
 * Walks backwards from a store to find the run that builds a string by appending to a buffer: the
 * target operands, a load of the stored target, a new empty StringBuffer, a swap, one append per
 * piece and a final toString, optionally followed by a dup. A first pass only counts the pieces
 * and a second collects them into arrays. The pieces are rebuilt as a left-nested chain of String
 * + joins, and a += assignment to the same target is emitted. Every matched node is removed and
 * the new node replaces the store; any mismatch returns null.
 */
package unnamed;

// Turns "x = new StringBuffer().append(x).append(a)...toString()" into "x += a + ..."
final class StringAppendRewrite extends Rewrite {
    /**
     * Compares the name of the member's resolved owner first, then the member name; anything other
     * than an invoke is false.
     */
    private static boolean isCallTo(Node clause, String owner, String name) {
        if (!(clause instanceof InvokeInstruction)) {
            return false;
        } else {
            PoolEntry member = ((InvokeInstruction)clause).getMember();
            if (!member.resolve().name().equals(owner)) {
                return false;
            } else {
                return member.name().equals(name);
            }
        }
    }

    final Node apply(Node clause, Tracer tracer) {
        boolean hasDup = false;
        DupInstruction dupRange = null;
        DupInstruction receiverRange = null;
        if (!(clause instanceof StoreOperation)) {
            return null;
        } else {
            StoreOperation store = (StoreOperation)clause;
            int operandCount = store.popCount();
            Node current = tracer.previous(clause);
            // A dup right before the store means the assigned value is kept on the stack,
            // so the result becomes an expression rather than a statement.
            if (current instanceof DupInstruction) {
                hasDup = true;
                dupRange = (DupInstruction)current;
                // The dup must start at the last target operand and copy exactly one slot beyond
                // it.
                if (dupRange.start != operandCount - 1) {
                    return null;
                }

                if (dupRange.popCount() - dupRange.start != 1) {
                    return null;
                }

                current = tracer.previous(current);
            }

            // The stored value must come straight from StringBuffer.toString.
            if (!isCallTo(current, "StringBuffer", "toString")) {
                return null;
            } else {
                InvokeInstruction toStringCall = (InvokeInstruction)current;
                int appendCount = 0;

                Node node;
                // First pass only counts appends; the chain ends at the append whose argument is a
                // swap, which is the append of the receiver itself.
                do {
                    node = tracer.previous(current);
                    if (!isCallTo(node, "StringBuffer", "append")) {
                        return null;
                    }

                    // Each append is preceded either by its argument expression or, for the first
                    // append, by the swap that ends the walk.
                    current = tracer.previous(node);
                    if (current instanceof CompositeExpression) {
                        ++appendCount;
                    } else if (!(current instanceof SwapInstruction)) {
                        return null;
                    }
                } while(current instanceof CompositeExpression);

                // A chain that appends only the target itself leaves nothing to put after +=.
                if (appendCount < 1) {
                    return null;
                } else {
                    // There is one more call than pieces, for the append of the target.
                    InvokeInstruction[] appendCalls = new InvokeInstruction[appendCount + 1];
                    CompositeExpression[] appended = new CompositeExpression[appendCount];
                    Node cursor = toStringCall;

                    // The second pass covers nodes the first already checked; entries fill in
                    // reverse, so appended[0] is the piece nearest toString.
                    for(int index = 0; index < appendCount; ++index) {
                        node = tracer.previous(cursor);
                        appendCalls[index] = (InvokeInstruction)node;
                        cursor = tracer.previous(node);
                        appended[index] = (CompositeExpression)cursor;
                    }

                    // The last call reached is the append of the target, which the swap feeds with
                    // the loaded value.
                    node = tracer.previous(cursor);
                    appendCalls[appendCount] = (InvokeInstruction)node;
                    node = tracer.previous(node);
                    if (!(node instanceof SwapInstruction)) {
                        return null;
                    } else {
                        SwapInstruction swap = (SwapInstruction)node;
                        node = tracer.previous(node);
                        if (!(node instanceof CompositeExpression)) {
                            return null;
                        } else {
                            CompositeExpression creation = (CompositeExpression)node;
                            // Only an empty buffer made by the no-argument constructor qualifies,
                            // compared by its printed text.
                            if (!creation.toExpression().toString().equals("new StringBuffer()")) {
                                return null;
                            } else {
                                // Before the buffer comes the load of the current value, which
                                // must read the same target the store writes.
                                current = tracer.previous(node);
                                Node source = current;
                                if (current instanceof CompositeExpression) {
                                    source = ((CompositeExpression)current).operation;
                                }

                                if (!(source instanceof LoadInstruction)) {
                                    return null;
                                } else {
                                    LoadInstruction load = (LoadInstruction)source;
                                    if (!load.matches(store)) {
                                        return null;
                                    } else {
                                        source = current;
                                        node = tracer.previous(current);
                                        // Target operands are duplicated once before the load: the
                                        // dup must start at 0 and cover operandCount - 1 slots, so
                                        // three store operands need popCount 2.
                                        if (operandCount > 1) {
                                            if (!(node instanceof DupInstruction)) {
                                                return null;
                                            }

                                            receiverRange = (DupInstruction)node;
                                            if (receiverRange.start != 0) {
                                                return null;
                                            }

                                            if (operandCount - 1 != receiverRange.popCount() - receiverRange.start) {
                                                return null;
                                            }

                                            source = node;
                                            node = tracer.previous(node);
                                        }

                                        // Filled from the end so indices keeps source order, while
                                        // source follows the earliest node consumed.
                                        CompositeExpression[] indices = new CompositeExpression[operandCount - 1];

                                        for(int position = 1; position < operandCount; ++position) {
                                            if (!(node instanceof CompositeExpression)) {
                                                return null;
                                            }

                                            indices[operandCount - position - 1] = (CompositeExpression)node;
                                            source = node;
                                            node = tracer.previous(node);
                                        }

                                        ++this.applied;
                                        CompositeExpression sum = null;

                                        CompositeExpression expression;
                                        int i;
                                        // Pieces are taken in source order and joined left to
                                        // right: for appends of a then b, appended is {b, a}, so
                                        // sum is a, then a + b.
                                        for(i = appendCount - 1; i >= 0; --i) {
                                            if (sum == null) {
                                                sum = appended[i];
                                            } else {
                                                CompositeExpression[] pair = new CompositeExpression[]{sum, appended[i]};
                                                BinaryInstruction plus = new BinaryInstruction(0, 0, "Ljava/lang/String;", "+");
                                                sum = new CompositeExpression(plus, pair);
                                            }
                                        }

                                        // The target is rebuilt from the same operands the store
                                        // consumed.
                                        Expression target = store.buildExpression(indices);
                                        expression = new Assignment(target, store, "+=", sum);
                                        Node statement = expression;
                                        if (!hasDup) {
                                            statement = new ExpressionStatement(expression);
                                        }

                                        // The span runs from the earliest matched node to the
                                        // store.
                                        statement.copyStartFrom(source).copyEndFrom(store);
                                        tracer.remove(store);
                                        // Optional parts that did not match are still null here.
                                        tracer.remove(dupRange);
                                        tracer.remove(toStringCall);

                                        for(i = 0; i < appendCalls.length; ++i) {
                                            tracer.remove(appendCalls[i]);
                                        }

                                        for(i = 0; i < appended.length; ++i) {
                                            tracer.remove(appended[i]);
                                        }

                                        tracer.remove(swap);
                                        tracer.remove(creation);
                                        tracer.remove(load);
                                        tracer.remove(receiverRange);

                                        for(i = 0; i < operandCount - 1; ++i) {
                                            tracer.remove(indices[i]);
                                        }

                                        return tracer.replace(statement);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
