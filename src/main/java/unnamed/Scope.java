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
    Vector children;
    // the pcs a statement of the block stores a local at, declaring it there
    Vector assigns;
    // a case group's body: the switch's later groups share its block
    boolean caseGroup;

    Scope(Scope parent, int startPc, int endPc) {
        this.parent = parent;
        this.startPc = startPc;
        this.endPc = endPc;
        declarations = new Vector();
        blocks = new Vector();
        children = new Vector();
        assigns = new Vector();
        if (parent != null) {
            parent.children.addElement(this);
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

    /**
     * A local cannot be declared where one of its name already is: in its own scope a later local
     * of the same declaration is joined to the earlier one and declared once; any other is renamed.
     */
    final void separate() {
        for (int i = 0; i < declarations.size(); i++) {
            Variable v = (Variable) declarations.elementAt(i);
            LocalVar local = v.at(v.pc());
            Variable u = local == null ? null : declaredBefore(v, local);
            if (u != null && declarations.contains(u)
                    && String.valueOf(u.at(u.pc()).toLocal()).equals(String.valueOf(local.toLocal()))) {
                u.join(v);
                declarations.removeElementAt(i--);
            } else if (u != null) {
                Scope root = this;
                while (root.parent != null) {
                    root = root.parent;
                }
                int n = 2;
                while (root.declares(local + "" + n)) {
                    n++;
                }
                local.value = local + "" + n;
            }
        }
        for (int i = 0; i < children.size(); i++) {
            ((Scope) children.elementAt(i)).separate();
        }
    }

    /**
     * The local of the same name already declared where v is: earlier in this scope; in one around
     * it, earlier or at its top (stored first in a statement of its own, a local is declared
     * there, else at the top); or in an earlier case group of the same switch.
     */
    private Variable declaredBefore(Variable v, LocalVar local) {
        for (Scope s = this; s != null; s = s.parent) {
            for (int k = 0; k < s.declarations.size(); k++) {
                Variable u = (Variable) s.declarations.elementAt(k);
                LocalVar other = u.at(u.pc());
                if (other != null && other != local && other.toString().equals(local.toString())
                        && (u.pc() < v.pc() || s != this && !s.assigns.contains(new Integer(u.pc())))) {
                    return u;
                }
            }
            for (int c = 0; s.caseGroup && c < s.parent.children.size(); c++) {
                Scope group = (Scope) s.parent.children.elementAt(c);
                for (int k = 0; group.caseGroup && group.startPc < s.startPc && k < group.declarations.size(); k++) {
                    Variable u = (Variable) group.declarations.elementAt(k);
                    LocalVar other = u.at(u.pc());
                    if (other != null && other != local && other.toString().equals(local.toString())) {
                        return u;
                    }
                }
            }
        }
        return null;
    }

    private boolean declares(String name) {
        for (int i = 0; i < declarations.size(); i++) {
            Variable v = (Variable) declarations.elementAt(i);
            LocalVar local = v.at(v.pc());
            if (local != null && local.toString().equals(name)) {
                return true;
            }
        }
        for (int i = 0; i < children.size(); i++) {
            if (((Scope) children.elementAt(i)).declares(name)) {
                return true;
            }
        }
        return false;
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
