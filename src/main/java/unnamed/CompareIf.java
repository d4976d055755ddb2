package unnamed;

final class CompareIf extends ConditionalBase {
  CompareIf(final int addr0, final int addr1,
            final String operator, final int target) {
    super(addr0, 3, operator, target);
  }
  
  public final int precedence() {
    return 2;
  }
  
  public final void apply(final ContextChain chain,
                          final Tracer tracer) {
    // Runs only while no condition has been built yet.
    if (condition == null) {
      // For == and != only the side that is not Z is adjusted, and only when exactly one side is
      // Z; other operators adjust both sides.
      if (op.equals("==") || op.equals("!=")) {
        final String descriptor0, descriptor1;
        descriptor0 = ((Expression) chain.get(0)).descriptor;
        descriptor1 = ((Expression) chain.get(1)).descriptor;
        if (!descriptor0.equals("Z") && descriptor1.equals("Z")) {
          super.operand.apply(chain.get(1), argIndex);
        } else if (descriptor0.equals("Z") && !descriptor1.equals("Z")) {
          super.operand.apply(chain.get(0), argIndex);
        }
      } else {
        super.operand.apply(chain.get(0), argIndex);
        super.operand.apply(chain.get(1), argIndex);
      }
      super.apply(chain, tracer);
    }
  }
  
  public final ContextChain simplify(final ContextChain chain) {
    // Drops the two compared operands from the chain.
    return chain.drop(2);
  }
  
  @Override
  final void emit(final CodeWriter out) {
    out.writeLine(new StringBuffer().append("compare and if ")
                    .append(op)
                    .append(" goto ")
                    .append(target)
                    .toString());
  }
}
