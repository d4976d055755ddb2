/*
 * Models an expression-tree node: one operation applied to operand subtrees, with the first
 * operand's start and the operation's end as its source range. evaluate replays each operand onto
 * a ContextChain and then lets the operation consume them, and toExpression reads the single
 * resulting entry. adjustOperands pushes types down the tree from call descriptors, equality tests
 * and bitwise operators. negate rewrites a condition into its opposite.
 */
package unnamed;

class CompositeExpression extends Node {
    Node operation;
    CompositeExpression operands[];

    CompositeExpression() {}

    CompositeExpression(Node operation, CompositeExpression operands[]) {
        // Operands come before the operation, so the node starts at the first operand; with no
        // operands it starts at the operation itself.
        copyStartFrom((operands.length > 0) ? operands[0] : operation);
        copyEndFrom(operation);
        this.operation = operation;
        this.operands = operands;
    }

    public int arity() {
        return operands.length;
    }

    public final int stackEffect() {
        return -1;
    }

    public int getEnd() {
        return operation.getEnd();
    }

    /**
     * Each operand pushes its result onto the chain in turn, so the operation finds them on top in
     * the order they were evaluated.
     */
    public ContextChain evaluate(ContextChain chain) {
        for (int i = 0; i < operands.length; i++) {
            chain = operands[i].evaluate(chain);
        }

        return operation.evaluate(chain);
    }

    public Expression toExpression() {
        // A fresh chain is used on every call, so toString and contains rebuild the whole
        // expression each time.
        return evaluate(new ContextChain()).entry;
    }

    public final String toString() {
        return toExpression().toString();
    }

    CompositeExpression getOperand(int i) {
        return operands[i];
    }

    public void adjustOperands() {
        if (operation instanceof InvokeInstruction) {
            String descriptor = ((InvokeInstruction) operation).getMember().descriptor();
            // When isStatic() is false, operand 0 is the receiver and takes no parameter type,
            // so parameters start at 1; a creation "new X(...)" has only the arguments.
            int start = (((InvokeInstruction) operation).isStatic() || this instanceof InvokeExpression) ? 0 : 1;

            // Operand i maps to parameter i - start. For an instance call with operands (receiver,
            // a, b), a gets parameter 0 and b gets parameter 1.
            for (int i = start; i < operands.length; i++) {
                operands[i] = operands[i].withType(parameterType(descriptor, i - start));
            }
        }

        // an equality test gives each side the type of the other, so 0 compared with a boolean is false
        if (operation instanceof BinaryInstruction && operands.length == 2
                && (((BinaryInstruction) operation).operator.equals("==") || ((BinaryInstruction) operation).operator.equals("!="))) {
            // Operand 1 takes operand 0's type first; operand 0 then takes operand 1's type, which
            // may have just changed.
            operands[1] = operands[1].withType(operands[0].toExpression().descriptor);
            operands[0] = operands[0].withType(operands[1].toExpression().descriptor);
        }
        // a bit operation with a boolean on one side is a boolean one
        if (operation instanceof BinaryInstruction && operands.length == 2 && "&|^".indexOf(((BinaryInstruction) operation).operator) >= 0) {
            for (int i = 0; i < 2; i++) {
                // With x & true where x is a variable use, the true side is "Z", so x is noted as
                // "Z" too.
                if (operands[1 - i].toExpression().descriptor.equals("Z")) {
                    operands[i] = operands[i].withType("Z");
                }
            }
        }

        // Children are adjusted after this node has typed them, so their own rules see the updated
        // types.
        for (int i = 0; i < operands.length; i++) {
            operands[i].adjustOperands();
        }
    }

    /**
     * The descriptor of parameter i of a method descriptor such as "(I[JLjava/lang/String;)V".
     */
    static String parameterType(String descriptor, int i) {
        // j is the start of the current parameter and k its last character. For
        // "(I[JLjava/lang/String;)V" and i = 2: "I" ends at 1, "[J" spans 2 to 3, and the result
        // is "Ljava/lang/String;".
        int j = 1;
        for (;; i--) {
            int k;
            for (k = j; descriptor.charAt(k) == '['; k++);
            if (descriptor.charAt(k) == 'L') {
                // An object type runs through its ';', which substring(j, k + 1) includes.
                for (; descriptor.charAt(k) != ';'; k++);
            }
            if (i == 0) {
                return descriptor.substring(j, k + 1);
            }
            j = k + 1;
        }
    }

    CompositeExpression withType(String type) {
        // Only literal and variable-use operations react to a type. Other nodes are returned
        // unchanged.
        if (operation instanceof Literal) {
            ((Literal) operation).convert(type);
        } else if (operation instanceof VariableUse) {
            ((VariableUse) operation).noteType(type);
        }

        return this;
    }

    final CompositeExpression negate() {
        String newOp;

        // Comparisons flip to their complements, && and || swap with their operands negated, a "!"
        // node is unwrapped, and anything else is wrapped in a new "!".
        if (operation instanceof OperatorInstruction) {
            String op = ((OperatorInstruction) operation).operator;

            if (op.equals("==")) {
                newOp = "!=";
            } else if (op.equals("!=")) {
                newOp = "==";
            } else if (op.equals("<")) {
                newOp = ">=";
            } else if (op.equals(">")) {
                newOp = "<=";
            } else if (op.equals("<=")) {
                newOp = ">";
            } else if (op.equals(">=")) {
                newOp = "<";
            } else if (op.equals("&&")) {
                newOp = "||";
            } else if (op.equals("||")) {
                newOp = "&&";
            } else if (op.equals("!")) {
                newOp = null;
            } else {
                newOp = "!";
            }
        } else {
            newOp = "!";
        }

        if (newOp == null) {
            // The negation of !a is simply a.
            return operands[0];
        } else if (newOp.equals("!")) {
            // Wraps this node unchanged under a new "!" node that uses this node's index.
            return new CompositeExpression(new UnaryInstruction(index(), 0, "Z", "!"), new CompositeExpression[] {this});
        } else {
            // Comparisons and && / || are rewritten in place, so this node itself changes.
            operation = new BinaryInstruction(0, 0, "Z", newOp);
        }

        // De Morgan's law: !(a && b) becomes !a || !b, so each operand is negated as well.
        if (newOp.equals("&&") || newOp.equals("||")) {
            for (int j = 0; j < operands.length; j++) {
                operands[j] = operands[j].negate();
            }
        }

        return this;
    }

    Expression getAssignee() {
        return null;
    }

    boolean contains(Expression x) {
        // Matching compares rendered text, so two trees with the same printed form count as equal.
        if (toString().equals(x.toString())) {
            return true;
        }

        for (int i = 0; i < operands.length; i++) {
            if (operands[i].contains(x)) {
                return true;
            }
        }

        return false;
    }

    public final void print(CodeWriter writer, int indent) {
        writer.println(LocalVar.indent(indent) + "expression " + this);
    }
}
