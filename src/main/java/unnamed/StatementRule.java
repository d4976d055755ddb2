package unnamed;

/**
 * Makes statements: a void call, a return or throw with its value, and two statements where one
 * flows into the other alone become a sequence.
 */
final class StatementRule extends Rewrite {
    final Node apply(Node clause, Tracer tracer) {
        Statement statement;
        Node value = tracer.previous(clause);
        if (value == null && (clause instanceof ReturnInstruction || clause instanceof ThrowInstr)) {
            // a try range may end between a value and its return or throw
            int ends = 1;
            for (int i = 0; i < tracer.handlers.length; i++) {
                ends += tracer.handlers[i].endPc == clause.index() ? 1 : 0;
            }
            int before = clause.index() - 1;
            while (before >= 0 && tracer.nodes[before] == null) {
                before--;
            }
            if (before >= 0 && clause.refs == ends && tracer.nodes[before].length() == 1 && tracer.nodes[before].get(0) == clause.index()) {
                value = tracer.nodes[before];
            }
        }
        if (clause instanceof NopInstruction && clause.getEnd() >= clause.index() && clause.refs == 0) {
            // a goto nothing leads to (after a return) is dropped
            applied++;
            tracer.remove(clause);
            return clause;
        } else if (clause instanceof NopInstruction && clause.getEnd() >= clause.index()) {
            // a goto or nop goes into the node before it, which then leads where it led
            if (!(value instanceof Statement) && !(value instanceof CompositeExpression)) {
                return null;
            }
            applied++;
            tracer.remove(clause);
            return value.copyEndFrom(clause);
        } else if (clause instanceof VoidCall) {
            statement = new ExpressionStatement((CompositeExpression) clause);
        } else if (clause instanceof ReturnInstruction && clause.popCount() == 0) {
            // the return that ends the code goes without saying (and may not stand in an initialiser)
            statement = clause.getEnd() == tracer.nodes.length - 2 ? (Statement) new CommentStatement(clause)
                : new ReturnStatement();
            statement.copyStartFrom(clause);
        } else if (clause instanceof ReturnInstruction && value instanceof CompositeExpression
                && !(value instanceof VoidCall)) {
            // the value takes the method's return type, so an int 1 returns as true from a boolean method
            String signature = tracer.locals.signature;
            statement = new ReturnValueStatement((CompositeExpression) value, signature.substring(signature.indexOf(')') + 1));
            tracer.remove(value);
        } else if (clause instanceof ThrowInstr && value instanceof CompositeExpression
                && !(value instanceof VoidCall)) {
            statement = new ThrowStatement((CompositeExpression) value);
            tracer.remove(value);
        } else if (clause instanceof Statement && tracer.next(clause) instanceof Statement) {
            Node next = tracer.next(clause);
            Statement first = (Statement) clause;
            Statement second = (Statement) next;
            Statement[] children = new Statement[first.childCount() + second.childCount()];
            for (int i = 0; i < children.length; i++) {
                children[i] = i < first.childCount() ? first.childAt(i) : second.childAt(i - first.childCount());
            }
            tracer.remove(next);
            applied++;
            // the sequence starts where the first statement does and leads where the second does (a finally
            // copy is not where its body is)
            return tracer.replace(new CompositeNode(children).copyStartFrom(clause).copyEndFrom(next));
        } else {
            return null;
        }
        applied++;
        statement.copyEndFrom(clause);
        tracer.remove(clause);
        return tracer.replace(statement);
    }
}
