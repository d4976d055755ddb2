/*
 * Tracks the locals of one method by slot and pc range, giving the name and descriptor of the
 * variable live at a pc. The constructor counts parameter slots from the method descriptor. read
 * binds declared locals from a local variable table; initialize does nothing once read has run,
 * and otherwise binds this and generated parameter names instead. variableAt invents locals on
 * demand, and recordLoad, recordStore and noteComparison refine the descriptors of locals that
 * have no declared range.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class LocalTable {

    ClassFile pool;
    String signature;
    int paramStart;
    /**
     * Counts parameter slots only, with long and double taking two each; slots below paramStart +
     * paramSlots are never retyped.
     */
    int paramSlots;
    /**
     * Variable objects indexed by slot; entries stay null until slot() creates them.
     */
    Vector slots;
    boolean hasTable;
    Scope scope;
    Hashtable nameCounts;

    LocalTable(ClassFile pool, boolean isStatic, String descriptor) {
        this.pool = pool;
        signature = descriptor;
        // A static method has no receiver slot, so parameters start at slot 0; otherwise slot 0 is
        // reserved for this.
        paramStart = isStatic ? 0 : 1;
        paramSlots = countParameterSlots(descriptor);
        slots = new Vector();
        hasTable = false;
        nameCounts = new Hashtable();
    }

    /**
     * Each entry gives a start pc, a length, name and descriptor pool entries, and a slot; a start
     * of 4 with a length of 10 gives end pc 14.
     */
    final void read(DataReader reader) throws IOException {
        int count = reader.readU2();
        for (int j = 0; j < count; j++) {
            int start = reader.readU2();
            int end = start + reader.readU2();
            String name = pool.readPoolEntry(reader).toString();
            String descriptor = pool.readPoolEntry(reader).toString();
            int index = reader.readU2();
            LocalVar local = new LocalVar(index, name, descriptor, start, end, pool);
            slot(local.slot).bind(local);
        }
        hasTable = true;
    }

    private Variable slot(int i) {
        if (i >= slots.size())
            slots.setSize(i + 1);
        Variable variable = (Variable) slots.elementAt(i);
        if (variable == null)
            slots.setElementAt(variable = new Variable(i), i);
        return variable;
    }

    /**
     * Returns the local in slot i that is live at pc j, inventing one of unknown type when none is
     * bound. Numbering starts after the parameters: for an instance method (IJ)V the parameters
     * fill slots 1 to 3, so slot 4 becomes local1.
     */
    final LocalVar variableAt(int i, int j) {
        Variable variable = slot(i);
        LocalVar local = variable.at(j);
        if (local == null) {
            local = new LocalVar(i, "local" + (i - paramStart - paramSlots + 1), "<unknownType>", pool);
            variable.bind(local);
        }
        return local;
    }

    /**
     * Reaches the i-th parameter by adding each earlier parameter's size to paramStart, so a long
     * parameter moves the next one two slots on.
     */
    final LocalVar parameter(int i) {
        int j = paramStart;
        for (int k = 0; k < i; k++) {
            LocalVar local = variableAt(j, 0);
            j += local.size();
        }
        return variableAt(j, 0);
    }

    final Enumeration variablesAt(int i) {
        Vector vector = new Vector();
        for (int j = 0; j < slots.size(); j++) {
            Variable variable = (Variable) slots.elementAt(j);
            if (variable != null) {
                LocalVar local = variable.at(i);
                if (local != null)
                    vector.addElement(local);
            }
        }

        return vector.elements();
    }

    /**
     * Reads one parameter descriptor per turn after '(': k skips '[' and, for class types, runs to
     * ';'. So ([Ljava/lang/String;I)V yields [Ljava/lang/String; and then I.
     */
    private void addParameters() {
        int i = paramStart;
        int j = 1;
        while (signature.charAt(j) != ')') {
            int k;
            for (k = j; signature.charAt(k) == '['; k++);
            if (signature.charAt(k) == 'L') {
                for (; signature.charAt(k) != ';'; k++);
            }
            String s = signature.substring(j, k + 1);
            LocalName localname = nameFor(s);
            LocalVar param = new LocalVar(i, localname, s, pool);
            slot(i).bind(param);
            i += param.size();
            j = k + 1;
        }
    }

    final void initialize() {
        if (!hasTable) {
            if (paramStart > 0) {
                String s = "L" + pool.thisClass.resolve() + ";";
                LocalVar thisvar = new LocalVar(0, "this", s, pool);
                slot(0).bind(thisvar);
            }
            addParameters();
        }
    }

    /**
     * After recording the type on the slot, a local with a finite end pc keeps its descriptor when
     * a table was read. Otherwise a store replaces the descriptor, and any other kind is merged
     * into it.
     */
    final void setType(int i, int j, String s, char kind) {
        if (i < paramStart + paramSlots)
            return;
        slot(i).recordType(j, s, kind);
        // a local the table leaves out (an unused catch variable) is typed like one without a table
        if (hasTable && variableAt(i, j).endPc != Integer.MAX_VALUE) {
            return;
        } else {
            LocalVar local = variableAt(i, j);
            if (kind != 'S')
                s = TypeUtil.merge(local.descriptor, s);
            s.equals("<unknownType>");
            local.descriptor = s;
            return;
        }
    }

    final void recordLoad(int i, int j, String s) {
        setType(i, j, s, 'L');
    }

    final void recordStore(int i, int j, String s) {
        setType(i, j, s, 'S');
    }

    /**
     * Acts only when there is no table and the operand is a local, marking that local with
     * descriptor Y and kind X.
     */
    final void noteComparison(Expression expression, int i) {
        if (hasTable)
            return;
        if ((expression instanceof LocalExpr))
            setType(((LocalExpr) expression).slot, i, "Y", 'X');
    }

    /**
     * Counts requests per base name. The base n is counted and then passed on as i, j or k in
     * turn, so the first, second and fourth n give i with count 1, j with count 1 and i with count
     * 2.
     */
    private LocalName uniqueName(String s) {
        Integer integer = (Integer) nameCounts.get(s);
        int i = integer != null ? integer.intValue() + 1 : 1;
        nameCounts.put(s, new Integer(i));
        if (s.equals("n")) {
            // numeric locals cycle through i, j, k
            switch ((i - 1) % 3) {
                case 0:
                    s = "i";
                    break;

                case 1:
                    s = "j";
                    break;

                case 2:
                    s = "k";
                    break;

                default:
                    break;
            }
            return uniqueName(s);
        } else {
            return new LocalName(s, i, this);
        }
    }

    final LocalName nameFor(String s) {
        StringBuffer name = new StringBuffer();
        for (; s.startsWith("["); s = s.substring(1))
            name.append("a");

        if (s.equals("Z"))
            name.append("flag");
        else if (s.equals("B"))
            name.append("b");
        else if (s.equals("C"))
            name.append("ch");
        else if (s.equals("S"))
            name.append("s");
        else if (s.equals("I"))
            name.append("n");
        else if (s.equals("J"))
            name.append("n");
        else if (s.equals("F"))
            name.append("f");
        else if (s.equals("D"))
            name.append("d");
        else if (s.equals("W"))
            name.append("n");
        else if (s.equals("Y"))
            name.append("n");
        else if (s.startsWith("L")) {
            String className = s.replace('/', '.').substring(1, s.length() - 1);
            if (className.endsWith("Exception") || className.endsWith("Error"))
                name.append("e");
            else if (className.equals("java.awt.Graphics"))
                name.append("g");
            else {
                String simpleName = className.substring(className.lastIndexOf('.') + 1, className.length());
                char first = simpleName.charAt(0);
                name.append(Character.isUpperCase(first) ? Character.toLowerCase(first) : Character.toUpperCase(first));
                name.append(simpleName.substring(1));
            }
        } else
            name.append("local");
        return uniqueName(name.toString());
    }

    // Counts the argument slots of a method descriptor and registers the classes it mentions
    private int countParameterSlots(String s) {
        int i = 0;
        for (int j = 0; j < s.length(); j++) {
            if (s.charAt(j) == ')')
                break;
            switch (s.charAt(j)) {
                case '(':
                    break;

                case '[':
                    // An array is one reference slot; an object element is read as the next letter.
                    for (; s.charAt(j + 1) == '['; j++);
                    // A primitive element counts one slot and its letter is skipped. A class
                    // element is left to the 'L' case on the next turn, so
                    // ([[IJLjava/lang/String;)V counts 1 + 2 + 1 = 4.
                    if (s.charAt(j + 1) != 'L') {
                        i++;
                        j++;
                    }
                    break;

                case 'D':
                case 'J':
                    i += 2;
                    break;

                case 'L': {
                    i++;
                    int k = ++j;
                    for (; s.charAt(j) != ';'; j++);
                    pool.addClassReference(s.substring(k, j));
                    break;
                }

                default:
                    i++;
                    break;
            }
        }

        // The return type adds no slots, but a class return type is registered as well.
        String returnType = s.substring(s.lastIndexOf(')') + 1);
        if (returnType.startsWith("L"))
            pool.addClassReference(returnType.substring(1, returnType.length() - 1));
        return i;
    }
}
