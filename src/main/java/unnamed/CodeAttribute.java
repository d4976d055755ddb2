package unnamed;

import java.io.IOException;

/**
 * A method's Code attribute: stack and locals sizes, the code bytes, the exception table and the
 * LocalVariableTable; other attributes (LineNumberTable, StackMap, ...) are skipped.
 */
final class CodeAttribute {
    int maxStack;
    int maxLocals;
    byte[] bytecode;
    ExceptionHandler[] exceptionTable;
    LocalTable localTable;
    // the structured method body, printed by MethodDeclaration
    Statement body;
    // the decoded instructions by pc, then what the rules make of them
    Tracer graph;
    Node firstBlock;
    Node lastBlock;

    CodeAttribute(DataReader reader, ClassFile pool, LocalTable table) throws IOException {
        localTable = table;
        maxStack = reader.readU2();
        maxLocals = reader.readU2();
        bytecode = new byte[reader.readInt()];
        reader.readFully(bytecode);
        exceptionTable = new ExceptionHandler[reader.readU2()];
        for (int i = 0; i < exceptionTable.length; i++) {
            exceptionTable[i] = new ExceptionHandler(reader, pool);
        }
        int count = reader.readU2();
        for (int i = 0; i < count; i++) {
            String name = pool.readPoolEntry(reader).toString();
            int length = reader.readInt();
            if (name.equals("LocalVariableTable")) {
                table.read(reader);
            } else {
                reader.skip(length);
            }
        }
        graph = new Tracer(bytecode, exceptionTable, pool, table);
        firstBlock = graph.blockAt(0);
        lastBlock = graph.blockAt(bytecode.length);
    }

    /**
     * The entry is also reached by the call and the end by leaving the code: one more reference
     * each, so no rule joins them to what lies before.
     */
    final void mark(Node block, boolean end) {
        block.refs++;
    }

    /**
     * Runs the rules over the graph until none applies; the body holds what is left.
     */
    final void build() {
        // creations and assignments take their raw parts before the generic merge does; conditions
        // become ternaries before statements are made of them
        LoopRule loops = new LoopRule();
        Rewrite[] rules = {new SuperCallRemoval(), new InvokeRewrite(), new StringAppendRewrite(), new CompoundAssignRewrite(),
            new IncrementRewriter(), new AssignBlockRewrite(), new OperandMerge(), new ChainMarkRule(), new ReferenceMarkRule(),
            new FlagSetRewrite(), new ArrayInitRule(), new StringConcatOptimizer(), new PopRule(), new BooleanInlineRule(),
            new ComparisonRewriteRule(), new TernaryRule(), new LoopRecognizer(), new IfRule(), loops, new ForLoopRule(), new ConditionalMerger(), new SwitchRule(), new JsrRule(), new FinallyInliner(), new SyncRule(), new TryRule(), new StatementRule()};
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int pc = 0; pc < graph.nodes.length; pc++) {
                Node node = graph.nodes[pc];
                for (int i = 0; node != null && i < rules.length; i++) {
                    // what a rule returns is tried again from the first rule, unless it was taken out
                    Node result = rules[i].apply(node, graph);
                    if (result != null) {
                        changed = true;
                        node = graph.nodes[result.index()] == result ? result : null;
                        i = -1;
                    }
                }
            }
            // when nothing applies, once more with the loop rule's late step
            loops.late = !changed && !loops.late;
            changed |= loops.late;
        }
        body = new InstructionList(graph);
        // the declarations go to their scopes, the literals take their types
        body.setContext(localTable.scope);
        localTable.scope.separate();
        // twice: a use met late can still type a local that an earlier literal is stored into
        body.resolve();
        body.resolve();
    }

    /**
     * Null when the body is Java; else what was left undone.
     */
    final String error() {
        return body instanceof InstructionList ? ((InstructionList) body).error() : null;
    }
}
