package unnamed;

final class PushInstruction extends LoadInstruction {

  private int index; 
  private boolean isStatic;

  private ClassFile pool;
  private LocalTable locals;

  PushInstruction(int pc, int length, int index, boolean isStatic) {

    super(pc, 3);
    this.index = index;
    this.isStatic = isStatic;
  }

  /**
   * Must be called before evaluate or write, which read the pool.
   */
  public final void bind(ClassFile pool, LocalTable locals) {

    this.pool = pool; 
    this.locals = locals; 
   }

  /**
   * An instance access takes one object operand from the stack; a static access takes none.
   */
  public final int popCount() {

    // an instance access takes its object from the stack

    if (isStatic) {

      return 0;

    } else {

      return 1;
    }
  }

  public final ContextChain evaluate(ContextChain context) {

    PoolEntry constant = pool.entries[index];

    LiteralExpression expr = new LiteralExpression(constant.descriptor(), constant.name());

    Expression obj;

    if (isStatic) {

      obj = new StaticMemberExpr(constant.owner(), expr, pool, locals, pc);

    } else {

      obj = new InstanceMemberExpr(context.entry, expr, locals, pc);
    }

    // An instance access drops the object entry it consumed before pushing the field access.
    return context.parentAt(isStatic ? 0 : 1).push(obj);
  }

  /**
   * Matches only a FieldOperand of the same field index and the same static flag.
   */
  final boolean matches(RawInstruction o) {

    if (!(o instanceof FieldOperand)) {

      return false;
    }

    FieldOperand store = (FieldOperand) o;

    if (index != store.slot || isStatic != store.isStatic) {

      return false;
    }

    return true;
  }

  final void write(CodeWriter w) {

    w.println("push " + pool.entries[index]);
  }
}
