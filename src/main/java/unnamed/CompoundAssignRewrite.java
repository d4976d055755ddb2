/*
 * Walks backwards from a store through the tracer to find the instruction run of an assignment,
 * and rebuilds that run as one node: a plain =, a compound op=, or ++/-- when the operand is one.
 * The run is read as target operands, an optional receiver dup, a load of the same target, the
 * value, the operator, an optional narrowing cast and the store. A dup marks that the result stays
 * on the stack. Every consumed node is removed and the new node replaces the clause; any mismatch
 * returns null.
 */
package unnamed;

final class CompoundAssignRewrite extends Rewrite {
    final Node apply(Node clause, Tracer tracer) {
        boolean hasDup = false;
        boolean dupBeforeValue = false;
        String operator = null;
        DupInstruction dupRange = null;
        DupInstruction receiverRange = null;
        LoadInstruction test = null;
        BinaryInstruction operatorMarker = null;
        Node first = clause;
        // When reached from the binary operator itself, matching starts at the node after it,
        // which must be the store.
        if (clause instanceof BinaryInstruction) {
            first = tracer.next(first);
        }

        if (!(first instanceof StoreOperation)) {
            return null;
        } else {
            StoreOperation store = (StoreOperation)first;
            int operandCount = store.popCount();
            Node node = tracer.previous(first);
            Node anchor;
            // A dup just before the store keeps the new value on the stack, so an increment found
            // with it becomes prefix.
            if (node instanceof DupInstruction) {
                hasDup = true;
                dupBeforeValue = true;
                dupRange = (DupInstruction)node;
                node = tracer.previous(node);
            }

            // a byte, char or short target narrows the result of its operator again
            UnaryInstruction cast = null;
            if (node instanceof UnaryInstruction && ((UnaryInstruction)node).operator.startsWith("(")
                    && tracer.previous(node) instanceof BinaryInstruction) {
                cast = (UnaryInstruction)node;
                node = tracer.previous(node);
            }

            if (node instanceof BinaryInstruction) {
                operatorMarker = (BinaryInstruction)node;
                operator = operatorMarker.operator;
                node = tracer.previous(node);
            }

            if (!(node instanceof CompositeExpression)) {
                return null;
            } else {
                CompositeExpression value = (CompositeExpression)node;
                int valueSize = value.toExpression().size();
                anchor = node;
                node = tracer.previous(node);
                // A dup between the load and the value keeps the old value instead, which later
                // makes an increment postfix; only one dup is accepted.
                if (!hasDup && node instanceof DupInstruction) {
                    hasDup = true;
                    dupRange = (DupInstruction)node;
                    anchor = node;
                    node = tracer.previous(node);
                }

                if (hasDup) {
                    // The dup must start at the last target operand and copy exactly the value's
                    // size: with three operands and a value of size 1, start must be 2 and
                    // popCount 3.
                    if (dupRange.start != operandCount - 1) {
                        return null;
                    }

                    if (valueSize != dupRange.popCount() - dupRange.start) {
                        return null;
                    }
                }

                Node source;
                // Only an operator needs the target's current value, so the load and the receiver
                // dup are required only then.
                if (operator != null) {
                    source = node;
                    if (node instanceof CompositeExpression) {
                        source = ((CompositeExpression)node).operation;
                    }

                    if (!(source instanceof LoadInstruction)) {
                        return null;
                    }

                    test = (LoadInstruction)source;
                    // The load must read the same target the store writes, or this is not a
                    // compound assignment.
                    if (!test.matches(store)) {
                        return null;
                    }

                    anchor = node;
                    node = tracer.previous(node);
                    // Target operands were duplicated once before the load: the dup must start at
                    // 0 and cover operandCount - 1 slots, so three store operands need popCount 2.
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

                        anchor = node;
                        node = tracer.previous(node);
                    }
                }

                CompositeExpression[] indices = new CompositeExpression[operandCount - 1];

                for(int position = 1; position < operandCount; ++position) {
                    if (!(node instanceof CompositeExpression)) {
                        return null;
                    }

                    // Filled from the end so indices keeps source order: the node nearest the
                    // store lands at operandCount - 2 and the earliest at 0.
                    indices[operandCount - position - 1] = (CompositeExpression)node;
                    anchor = node;
                    node = tracer.previous(node);
                }

                // the narrowing must be the target's own, which the compound assignment implies
                if (cast != null && !store.buildExpression(indices).descriptor.equals(cast.type)) {
                    return null;
                }

                ++this.applied;
                String assignOperator = operator == null ? "=" : operator + "=";
                // Adding or subtracting exactly one becomes ++ or --
                boolean increment = false;
                if (assignOperator.equals("+=") || assignOperator.equals("-=")) {
                    String text;
                    // The value's printed text must be one of these literals; for example "+="
                    // with "1L" becomes "++".
                    if ((text = value.toString()).equals("1") || text.equals("1L") || text.equals("1.0") || text.equals("1.0F")) {
                        increment = true;
                        if (assignOperator.equals("+=")) {
                            assignOperator = "++";
                        } else {
                            assignOperator = "--";
                        }
                    }
                }

                Expression target = store.buildExpression(indices);
                CompositeExpression assignment;
                if (!increment) {
                    assignment = new Assignment(target, store, assignOperator, value);
                } else if (dupBeforeValue) {
                    assignment = new PrefixIncrement(target, store, assignOperator);
                } else {
                    // With no dup at all, PostfixIncrement is used.
                    assignment = new PostfixIncrement(target, store, assignOperator);
                }

                Node statement;
                // With a dup the result stays on the stack, so the assignment remains a bare
                // expression instead of a statement.
                if (hasDup) {
                    statement = assignment;
                } else {
                    statement = new ExpressionStatement(assignment);
                }

                // anchor is the earliest node matched, so the span covers every node removed
                // below.
                statement.copyStartFrom(anchor).copyEndFrom(store);
                tracer.remove(store);
                // Optional parts that did not match are still null when passed here.
                tracer.remove(dupRange);
                tracer.remove(operatorMarker);
                tracer.remove(cast);
                tracer.remove(value);
                tracer.remove(test);
                tracer.remove(receiverRange);

                for(int i = 0; i < operandCount - 1; ++i) {
                    tracer.remove(indices[i]);
                }

                return tracer.replace(statement);
            }
        }
    }
}
