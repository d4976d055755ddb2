/*
 * Wraps a CompositeExpression as a statement and copies its position. getEnd reports the node's
 * end, resolve passes through to adjustOperands, and printing writes the node's expression
 * and a semicolon at the given indentation.
 */
package unnamed;

class ExpressionStatement extends Statement 
{
  CompositeExpression node;
  
  ExpressionStatement(CompositeExpression val)
  {
    copyStartFrom(val);
    copyEndFrom(val);
    node = val;
  }
  
  public final int getEnd()
  {
  
    return node.getEnd();
  }
  
  public void resolve()
  {
    node.adjustOperands();
  }
  
  public Expression toExpression()
  {
    return node.toExpression();
  }
  
  
  public final String toString()
  {
    return toExpression().toString();
  }
  
    
  public void print(CodeWriter os, int i)
  { 
    // Appending this goes through toString, which renders toExpression.
    os.println(LocalVar.indent(i) + this + ";");
  }
  
}
