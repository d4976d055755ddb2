package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The node table of one method, indexed by pc: the decoded instructions, later the expressions and
 * statements the rules make of them. The entry after the last instruction is the end of the code.
 */
final class Tracer {

  Node[] nodes;

  ExceptionHandler[] handlers;

  LocalTable locals;

  private byte[] code;

  private ClassFile pool;

  /**
   * Loop labels by pc: the break side at the loop's exit, the continue side at its continue point.
   */
  private Hashtable breakLabels = new Hashtable();

  private Hashtable continueLabels = new Hashtable();

  private static final String TYPES = "IJFDA";

  private static final String ELEMENTS = "IJFDABCS";

  private static final String[] CONDITIONS = {"==", "!=", "<", ">=", ">", "<="};

  Tracer(byte[] code, ExceptionHandler[] handlers, ClassFile pool, LocalTable locals) {
    this.code = code;
    this.pool = pool;
    this.handlers = handlers;
    this.locals = locals;
    nodes = new Node[code.length + 1];
    int pc = 0;
    while (pc < code.length) {
      RawInstruction node = decode(pc);
      node.bind(pool, locals);
      nodes[pc] = node;
      pc = node.getEnd() + 1;
    }
    nodes[code.length] = new NopInstruction(code.length, 0);
  }

  final Node blockAt(int pc) {
    return nodes[pc];
  }

  final BlockIterator blocks() {
    return new BlockIterator(nodes);
  }

  /**
   * The node that leads straight into this one: the node before it, going nowhere else. Null when
   * the node is also reached another way.
   */
  final Node previous(Node node) {
    if (node == null || node.refs != 1)
      return null;
    for (int i = node.index() - 1; i >= 0; i--) {
      Node before = nodes[i];
      if (before != null)
        return before.length() == 1 && before.get(0) == node.index() ? before : null;
    }
    return null;
  }

  /**
   * The node this one leads straight into, on the same terms as previous.
   */
  final Node next(Node node) {
    if (node == null || node.length() != 1)
      return null;
    Node after = nodes[node.get(0)];
    return after != null && after.refs == 1 && previous(after) == node ? after : null;
  }

  /**
   * The index of the first node after index i, or -1.
   */
  final int nextIndex(int i) {
    for (int j = i + 1; j < nodes.length; j++)
      if (nodes[j] != null)
        return j;
    return -1;
  }

  /**
   * An unused index between from and to for a node made up here, or -1.
   */
  final int freeIndex(int from, int to) {
    for (int i = from + 1; i < to; i++)
      if (nodes[i] == null)
        return i;
    return -1;
  }

  final void remove(Node node) {
    if (node != null && nodes[node.index()] == node)
      nodes[node.index()] = null;
  }

  /**
   * Puts the node at its index, in place of what was there.
   */
  final Node replace(Node node) {
    nodes[node.index()] = node;
    return node;
  }

  final void addBreakLabel(int pc, LoopLabel label) {
    breakLabels.put(new Integer(pc), label);
  }

  final void addContinueLabel(int pc, LoopLabel label) {
    continueLabels.put(new Integer(pc), label);
  }

  /**
   * The break label of a loop ending at pc.
   */
  final LoopLabel breakLabelAt(int pc) {
    return (LoopLabel) breakLabels.get(new Integer(pc));
  }

  /**
   * The continue label at pc.
   */
  final LoopLabel continueLabelAt(int pc) {
    return (LoopLabel) continueLabels.get(new Integer(pc));
  }

  /**
   * The continue label of the loop whose condition is at loopIndex.
   */
  final LoopLabel startOf(int loopIndex) {
    return find(continueLabels, loopIndex);
  }

  final LoopLabel endOf(int loopIndex) {
    return find(breakLabels, loopIndex);
  }

  private static LoopLabel find(Hashtable labels, int loopIndex) {
    for (Enumeration e = labels.elements(); e.hasMoreElements(); ) {
      LoopLabel w = (LoopLabel) e.nextElement();
      if (w.loopIndex == loopIndex)
        return w;
    }
    return null;
  }

  private int u1(int pc) {
    return code[pc] & 0xff;
  }

  private int s2(int pc) {
    return (short) (u1(pc) << 8 | u1(pc + 1));
  }

  private int u2(int pc) {
    return s2(pc) & 0xffff;
  }

  private int s4(int pc) {
    return s2(pc) << 16 | u2(pc + 2);
  }

  /**
   * The instruction at pc, with its successors: the next pc unless it branches or ends the method.
   */
  private RawInstruction decode(int pc) {
    int op = u1(pc);
    RawInstruction node = decode(pc, op);
    if (node.length() == 0 && op != 0xa9 && op != 0xbf && (op < 0xac || op > 0xb1))
      node.elements = new int[] {node.getEnd() + 1};
    return node;
  }

  private RawInstruction decode(int pc, int op) {
    if (op == 0x01)
      return new Literal(pc, 1, "A", "null");
    if (op <= 0x08 && op >= 0x02)
      return new Literal(pc, 1, "I", "" + (op - 0x03));
    if (op == 0x09 || op == 0x0a)
      return new Literal(pc, 1, "J", (op - 0x09) + "L");
    if (op >= 0x0b && op <= 0x0d)
      return new Literal(pc, 1, "F", (op - 0x0b) + ".0F");
    if (op == 0x0e || op == 0x0f)
      return new Literal(pc, 1, "D", (op - 0x0e) + ".0");
    if (op == 0x10)
      return new Literal(pc, 2, "I", "" + (byte) code[pc + 1]);
    if (op == 0x11)
      return new Literal(pc, 3, "I", "" + s2(pc + 1));
    if (op >= 0x12 && op <= 0x14)
      return constant(pc, op == 0x12 ? 2 : 3, op == 0x12 ? u1(pc + 1) : u2(pc + 1));
    if (op >= 0x15 && op <= 0x19)
      return new VariableUse(pc, 2, u1(pc + 1), type(op - 0x15));
    if (op >= 0x1a && op <= 0x2d)
      return new VariableUse(pc, 1, (op - 0x1a) % 4, type((op - 0x1a) / 4));
    if (op >= 0x2e && op <= 0x35)
      return new PushArrayOp(pc, 1, "" + ELEMENTS.charAt(op - 0x2e));
    if (op >= 0x36 && op <= 0x3a)
      return new StoreInstruction(pc, 2, u1(pc + 1), type(op - 0x36));
    if (op >= 0x3b && op <= 0x4e)
      return new StoreInstruction(pc, 1, (op - 0x3b) % 4, type((op - 0x3b) / 4));
    if (op >= 0x4f && op <= 0x56)
      return new PopArrayOp(pc, 1, "" + ELEMENTS.charAt(op - 0x4f));
    if (op == 0x57 || op == 0x58)
      return new PopInstruction(pc, op == 0x58);
    if (op >= 0x59 && op <= 0x5b)
      return new DupInstruction(pc, op - 0x59, 1);
    if (op >= 0x5c && op <= 0x5e)
      return new DupInstruction(pc, op - 0x5c, 2);
    if (op == 0x5f)
      return new SwapInstruction(pc);
    if (op >= 0x60 && op <= 0x73)
      return new BinaryInstruction(pc, 1, type((op - 0x60) % 4), "+-*/%".substring((op - 0x60) / 4, (op - 0x60) / 4 + 1));
    if (op >= 0x74 && op <= 0x77)
      return new UnaryInstruction(pc, 1, type(op - 0x74), "-");
    if (op >= 0x78 && op <= 0x83)
      return new BinaryInstruction(pc, 1, type(op % 2), new String[] {"<<", ">>", ">>>", "&", "|", "^"}[(op - 0x78) / 2]);
    if (op == 0x84)
      return new IncrementInstruction(pc, 3, u1(pc + 1), (byte) code[pc + 2]);
    if (op >= 0x85 && op <= 0x93) {
      String to = "JFDIFDIJDIJFBCS".substring(op - 0x85, op - 0x85 + 1);
      return new UnaryInstruction(pc, 1, to, "(" + TypeUtil.javaType(to, null) + ") ");
    }
    if (op >= 0x94 && op <= 0x98)
      return new CompareInstruction(pc, 1, "I");
    if (op >= 0x99 && op <= 0x9e)
      return new IfGoto(pc, 3, CONDITIONS[op - 0x99], pc + s2(pc + 1));
    if (op >= 0x9f && op <= 0xa6)
      return new CompareIf(pc, 3, CONDITIONS[(op - 0x9f) % 6], pc + s2(pc + 1));
    if (op == 0xa7 || op == 0xc8) {
      NopInstruction jump = new NopInstruction(pc, op == 0xa7 ? 3 : 5);
      jump.elements = new int[] {pc + (op == 0xa7 ? s2(pc + 1) : s4(pc + 1))};
      return jump;
    }
    if (op == 0xa8 || op == 0xc9)
      return new JsrInstruction(pc, op == 0xa8 ? 3 : 5, pc + (op == 0xa8 ? s2(pc + 1) : s4(pc + 1)));
    if (op == 0xa9)
      return new FinallyInstr(pc, 2, u1(pc + 1));
    if (op == 0xaa || op == 0xab)
      return switchAt(pc, op);
    if (op >= 0xac && op <= 0xb0)
      return new ReturnInstruction(pc, type(op - 0xac));
    if (op == 0xb1)
      return new ReturnInstruction(pc, "V");
    if (op == 0xb2 || op == 0xb4)
      return new PushInstruction(pc, 3, u2(pc + 1), op == 0xb2);
    if (op == 0xb3 || op == 0xb5)
      return new FieldOperand(pc, u2(pc + 1), op == 0xb3);
    if (op == 0xb6)
      return new InvokeInstruction(pc, 3, u2(pc + 1));
    if (op == 0xb7)
      return new InvokeSpecial(pc, u2(pc + 1));
    if (op == 0xb8)
      return new InvokeStatic(pc, u2(pc + 1));
    if (op == 0xb9)
      return new InvokeInstruction(pc, 5, u2(pc + 1));
    if (op == 0xbb)
      return new NewInstruction(pc, 0, u2(pc + 1));
    if (op == 0xbc)
      return new NewArrayInstr(pc, 2, "[" + "ZCFDBSIJ".charAt(u1(pc + 1) - 4));
    if (op == 0xbd)
      return new NewArrayInstr(pc, 3, u2(pc + 1));
    if (op == 0xbe)
      return new ArrayLength(pc);
    if (op == 0xbf)
      return new ThrowInstr(pc, 1);
    if (op == 0xc0 || op == 0xc1)
      return new TypeTest(pc, u2(pc + 1), op == 0xc0);
    if (op == 0xc2 || op == 0xc3)
      return new MonitorInstruction(pc, op == 0xc2);
    if (op == 0xc4)
      return wideAt(pc);
    if (op == 0xc5)
      return new NewArrayInstr(pc, 4, u2(pc + 1), u1(pc + 3));
    if (op == 0xc6 || op == 0xc7)
      return new IfNullOp(pc, 3, op == 0xc6 ? "==" : "!=", pc + s2(pc + 1));
    // nop, and the codes no class file holds
    return new NopInstruction(pc, op == 0xba ? 5 : 1);
  }

  private static String type(int i) {
    return i == 4 ? "Ljava/lang/Object;" : TYPES.substring(i, i + 1);
  }

  /**
   * ldc, ldc_w and ldc2_w: the pool entry gives type and text; a class entry is a class literal.
   */
  private RawInstruction constant(int pc, int length, int index) {
    PoolEntry entry = pool.entries[index];
    if (entry instanceof TypeRef)
      return new Literal(pc, length, "Ljava/lang/Class;", entry + ".class");
    return new Literal(pc, length, entry.descriptor(), entry.toString());
  }

  /**
   * wide: a load, store or ret with a two-byte slot, or iinc with a two-byte slot and delta.
   */
  private RawInstruction wideAt(int pc) {
    int op = u1(pc + 1);
    int slot = u2(pc + 2);
    if (op == 0x84)
      return new IncrementInstruction(pc, 6, slot, s2(pc + 4));
    if (op == 0xa9)
      return new FinallyInstr(pc, 4, slot);
    if (op >= 0x36)
      return new StoreInstruction(pc, 4, slot, type(op - 0x36));
    return new VariableUse(pc, 4, slot, type(op - 0x15));
  }

  private RawInstruction switchAt(int pc, int op) {
    int at = pc + 4 - pc % 4;
    int defaultTarget = pc + s4(at);
    int[] keys;
    int[] targets;
    if (op == 0xaa) {
      int low = s4(at + 4);
      keys = new int[s4(at + 8) - low + 1];
      targets = new int[keys.length];
      at += 12;
      for (int i = 0; i < keys.length; i++, at += 4) {
        keys[i] = low + i;
        targets[i] = pc + s4(at);
      }
    } else {
      keys = new int[s4(at + 4)];
      targets = new int[keys.length];
      at += 8;
      for (int i = 0; i < keys.length; i++, at += 8) {
        keys[i] = s4(at);
        targets[i] = pc + s4(at + 4);
      }
    }
    return new SwitchInstruction(pc, at - pc, keys, targets, defaultTarget);
  }

}
