package unnamed;

/**
 * The operand stack as an immutable chain: each link holds one value, long and double included.
 */
final class ContextChain {

  Expression entry;

  ContextChain parent;

  ContextChain() {
  }

  private ContextChain(Expression entry, ContextChain parent) {
    this.entry = entry;
    this.parent = parent;
  }

  /**
   * Pushing null (a void call) leaves the chain as it is.
   */
  final ContextChain push(Expression value) {
    return value == null ? this : new ContextChain(value, this);
  }

  /**
   * The entry depth links down, 0 being the top; null past the bottom.
   */
  final Expression entryAt(int depth) {
    ContextChain chain = parentAt(depth);
    return chain == null ? null : chain.entry;
  }

  /**
   * The chain with n entries popped.
   */
  final ContextChain parentAt(int n) {
    ContextChain chain = this;
    for (int i = 0; i < n && chain != null; i++)
      chain = chain.parent;
    return chain;
  }
}
