/*
 * Models checkcast and instanceof, each three bytes long with a two-byte class pool index. bind
 * must run before evaluate or write, because both read the pool it stores. evaluate pops one
 * operand and pushes one result: either a cast of that operand to the class, or a boolean
 * instanceof test against it.
 */
package unnamed;

/**
 * checkcast and instanceof against a class of the pool.
 */
final class TypeTest extends RawInstruction {

  private int index;

  private boolean cast;

  private ClassFile pool;

  TypeTest(int pc, int index, boolean cast) {
    super(pc, 3);
    this.index = index;
    this.cast = cast;
  }

  public final void bind(ClassFile pool, LocalTable locals) {
    this.pool = pool;
  }

  public final int popCount() {
    return 1;
  }

  public final int pushCount() {
    return 1;
  }

  /**
   * A pool name for an array class is already a descriptor, so it is kept as it is. Any other name
   * is wrapped, so "java/lang/String" gives "Ljava/lang/String;".
   */
  private String descriptor() {
    String name = pool.entries[index].resolve().toString();
    return name.startsWith("[") ? name : "L" + name + ";";
  }

  public final ContextChain evaluate(ContextChain context) {
    String type = TypeUtil.javaType(descriptor(), pool);
    if (cast)
      return context.parent.push(new PrefixExpression(descriptor(), context.entry, "(" + type + ") ", 24));
    return context.parent.push(new InfixExpression("Z", context.entry, new LiteralExpression(descriptor(), type), "instanceof", 19));
  }

  final void write(CodeWriter out) {
    out.println((cast ? "checkcast " : "instanceof ") + pool.entries[index]);
  }
}
