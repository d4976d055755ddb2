package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The accesses and the LocalVar entries of one local slot. reaching splits a slot into webs, each
 * also a Variable: the stores and the loads they reach.
 */
final class Variable {
    int slot;
    // the LocalVar entries bound to this slot or web
    Vector entries;
    Vector accesses;
    Vector writes;

    Variable(int slot) {
        this.slot = slot;
        entries = new Vector();
        accesses = new Vector();
        writes = new Vector();
    }

    final void bind(LocalVar v) {
        entries.addElement(v);
    }

    /**
     * The entry whose range holds pc; else the latest one started before pc (generated entries
     * carry no real end); else the first one, which a store just before a table entry's start
     * belongs to.
     */
    final LocalVar at(int pc) {
        LocalVar found = null;
        for (int i = 0; i < entries.size(); i++) {
            LocalVar v = (LocalVar) entries.elementAt(i);
            if (v.isLiveAt(pc) && pc < v.endPc && (found == null || v.startPc >= found.startPc)) {
                found = v;
            }
        }
        // a store just before an entry's start (a catch variable's) belongs to that entry
        for (int i = 0; found == null && i < entries.size(); i++) {
            LocalVar v = (LocalVar) entries.elementAt(i);
            if (v.startPc > pc && v.startPc <= pc + 4 && v.endPc > v.startPc) {
                found = v;
            }
        }
        for (int pass = 0; found == null && pass < 2; pass++) {
            for (int i = 0; i < entries.size(); i++) {
                LocalVar v = (LocalVar) entries.elementAt(i);
                if (pass == 0 ? v.isLiveAt(pc) && (found == null || v.startPc >= found.startPc)
                        : found == null || v.startPc < found.startPc) {
                    found = v;
                }
            }
        }
        return found;
    }

    /**
     * Takes the accesses of another web of the slot, keeping them in pc order.
     */
    final void join(Variable other) {
        for (int k = 0; k < other.accesses.size(); k++) {
            Access a = (Access) other.accesses.elementAt(k);
            int i = accesses.size();
            while (i > 0 && ((Access) accesses.elementAt(i - 1)).pc > a.pc) {
                i--;
            }
            accesses.insertElementAt(a, i);
        }
        for (int k = 0; k < other.writes.size(); k++) {
            writes.addElement(other.writes.elementAt(k));
        }
    }

    final void recordType(int pc, String type, char kind) {
        Access a = new Access(pc, type, kind);
        int i = accesses.size();
        while (i > 0 && ((Access) accesses.elementAt(i - 1)).pc > pc) {
            i--;
        }
        accesses.insertElementAt(a, i);
        if (kind == 'S' || kind == 'T') {
            writes.addElement(a);
        }
    }

    /**
     * The first pc of the accesses.
     */
    final int pc() {
        return accesses.size() > 0 ? ((Access) accesses.elementAt(0)).pc : 0;
    }

    final int endPc() {
        return accesses.size() > 0 ? ((Access) accesses.elementAt(accesses.size() - 1)).pc : 0;
    }

    /**
     * The type descriptor of the web: stores set it, other accesses merge into it.
     */
    final String type() {
        String type = null;
        for (int i = 0; i < accesses.size(); i++) {
            Access a = (Access) accesses.elementAt(i);
            type = type == null ? a.type : TypeUtil.merge(type, a.type);
        }
        return type == null ? "<unknownType>" : type;
    }

    /**
     * Splits the accesses into webs by the stores that reach each load over the blocks recorded
     * in the scope, adds each web to the scope's declarations and returns them.
     */
    final Vector reaching(Scope scope) {
        int n = accesses.size();
        int[] root = new int[n];
        for (int i = 0; i < n; i++) {
            root[i] = i;
        }
        int nb = scope.blocks.size();
        int[] blockOf = new int[n];
        for (int i = 0; i < n; i++) {
            blockOf[i] = -1;
            Access access = (Access) accesses.elementAt(i);
            // a store is recorded after itself, as a table entry starts, but lies in its own block
            int pc = access.kind == 'S' ? access.pc - 1 : access.pc;
            for (int b = 0; b < nb; b++) {
                int[] block = (int[]) scope.blocks.elementAt(b);
                if (block[0] <= pc && pc <= block[1]) {
                    blockOf[i] = b;
                }
            }
        }
        // stores reaching the start of each block, iterated to a fixed point
        Hashtable starts = new Hashtable();
        for (int b = 0; b < nb; b++) {
            starts.put(new Integer(((int[]) scope.blocks.elementAt(b))[0]), new Integer(b));
        }
        boolean[][] in = new boolean[nb][n];
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int b = 0; b < nb; b++) {
                int[] block = (int[]) scope.blocks.elementAt(b);
                int last = -1;
                for (int i = 0; i < n; i++) {
                    if (blockOf[i] == b && isWrite(i)) {
                        last = i;
                    }
                }
                for (int k = 2; k < block.length; k++) {
                    Integer next = (Integer) starts.get(new Integer(block[k]));
                    for (int s = 0; next != null && s < n; s++) {
                        if ((last >= 0 ? s == last : in[b][s]) && !in[next.intValue()][s]) {
                            in[next.intValue()][s] = true;
                            changed = true;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (isWrite(i)) {
                continue;
            }
            boolean joined = false;
            for (int j = i - 1; j >= 0 && !joined && blockOf[i] >= 0 && blockOf[j] == blockOf[i]; j--) {
                if (isWrite(j)) {
                    union(root, i, j);
                    joined = true;
                }
            }
            boolean local = joined;
            for (int s = 0; s < n && !local && blockOf[i] >= 0; s++) {
                if (in[blockOf[i]][s]) {
                    union(root, i, s);
                    joined = true;
                }
            }
            // no recorded flow: the nearest store before it
            for (int j = i - 1; j >= 0 && !joined; j--) {
                if (isWrite(j)) {
                    union(root, i, j);
                    joined = true;
                }
            }
        }
        // webs whose accesses interleave by pc cannot be told apart by pc: they stay one
        for (boolean merged = true; merged; ) {
            merged = false;
            int[] lo = new int[n];
            int[] hi = new int[n];
            for (int i = n - 1; i >= 0; i--) {
                lo[find(root, i)] = i;
            }
            for (int i = 0; i < n; i++) {
                hi[find(root, i)] = i;
            }
            for (int i = 0; i < n && !merged; i++) {
                for (int j = 0; j < n && !merged; j++) {
                    int a = find(root, i);
                    int b = find(root, j);
                    if (a != b && lo[a] < hi[b] && lo[b] < hi[a]) {
                        union(root, i, j);
                        merged = true;
                    }
                }
            }
        }
        Vector webs = new Vector();
        Variable[] webOf = new Variable[n];
        for (int i = 0; i < n; i++) {
            int r = find(root, i);
            if (webOf[r] == null) {
                webOf[r] = new Variable(slot);
                webs.addElement(webOf[r]);
                scope.declarations.addElement(webOf[r]);
            }
            Access a = (Access) accesses.elementAt(i);
            webOf[r].accesses.addElement(a);
            if (isWrite(i)) {
                webOf[r].writes.addElement(a);
            }
        }
        return webs;
    }

    private boolean isWrite(int i) {
        char kind = ((Access) accesses.elementAt(i)).kind;
        return kind == 'S' || kind == 'T';
    }

    private static int find(int[] root, int i) {
        while (root[i] != i) {
            i = root[i];
        }
        return i;
    }

    private static void union(int[] root, int i, int j) {
        root[find(root, i)] = find(root, j);
    }

    final void print(CodeWriter out, int indent) {
        out.println(LocalVar.indent(indent) + "// slot " + slot + ": " + entries);
    }
}
