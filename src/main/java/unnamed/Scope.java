package unnamed;

import java.util.Vector;

/**
 * Declaration scope over a pc range. A new scope takes over the parent's declarations whose
 * accesses all lie in its range, so each local is declared in the innermost scope that holds it.
 */
final class Scope {
    Scope parent;
    int startPc;
    int endPc;
    Vector declarations;
    // the recorded blocks: int[] {start pc, end pc, successor pcs...}
    Vector blocks;

    Scope(Scope parent, int startPc, int endPc) {
        this.parent = parent;
        this.startPc = startPc;
        this.endPc = endPc;
        declarations = new Vector();
        blocks = new Vector();
        if (parent != null) {
            for (int i = 0; i < parent.declarations.size(); ) {
                Variable v = (Variable) parent.declarations.elementAt(i);
                // a store is recorded after itself, so a web starting at startPc was stored before
                if (v.pc() > startPc && v.endPc() <= endPc) {
                    declarations.addElement(v);
                    parent.declarations.removeElementAt(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Records a block of the method's graph for the flow analysis of Variable.reaching.
     */
    final void addBlock(int start, int end, int[] successors) {
        int[] b = new int[successors.length + 2];
        b[0] = start;
        b[1] = end;
        System.arraycopy(successors, 0, b, 2, successors.length);
        blocks.addElement(b);
    }

    final void print(CodeWriter out, int indent, String kind) {
        if (BytecodeProcessor.enabled) {
            out.println(LocalVar.indent(indent) + "// " + kind + " " + startPc + "-" + endPc);
        }
        Vector printed = new Vector();
        for (int i = 0; i < declarations.size(); i++) {
            Variable v = (Variable) declarations.elementAt(i);
            LocalVar local = v.at(v.pc());
            LocalRef ref = local == null || printed.contains(local) ? null : local.toLocal();
            // webs of one table entry are declared once
            printed.addElement(local);
            if (ref != null) {
                out.println(LocalVar.indent(indent) + ref + ";");
            }
        }
    }
}
