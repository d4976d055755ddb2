package unnamed;

final class CompareIf extends BranchInstruction {
  CompareIf(final int pc, final int length,
            final String operator, final int target) {
    super(pc, 3, operator, target);
  }
  
  public final int popCount() {
    return 2;
  }
  
  public final void emit(final ContextChain chain,
                          final Tracer tracer) {
    // Runs only while no condition has been built yet.
    if (emitted == null) {
      // For == and != only the side that is Z is noted, as a boolean compared with a number is a
      // number, and only when exactly one side is Z; other operators note both sides.
      if (operator.equals("==") || operator.equals("!=")) {
        final String rightType, leftType;
        rightType = chain.entryAt(0).descriptor;
        leftType = chain.entryAt(1).descriptor;
        if (!rightType.equals("Z") && leftType.equals("Z")) {
          locals.noteComparison(chain.entryAt(1), pc);
        } else if (rightType.equals("Z") && !leftType.equals("Z")) {
          locals.noteComparison(chain.entryAt(0), pc);
        }
      } else {
        locals.noteComparison(chain.entryAt(0), pc);
        locals.noteComparison(chain.entryAt(1), pc);
      }
      super.emit(chain, tracer);
    }
  }
  
  public final ContextChain evaluate(final ContextChain chain) {
    // Drops the two compared operands from the chain.
    return chain.parentAt(2);
  }
  
  @Override
  final void write(final CodeWriter out) {
    out.println("compare and if " + operator + " goto " + target);
  }
}
