/*
 * Groups a sequence of instructions as one; its span runs from the first child's start to the last
 * child's end. Calls are forwarded to the children: reset and leave go only to the first, while
 * resolve, containsLabel, lineCount and setContext go to all. setContext must run before print, since
 * print reads the Scope it creates and merges its declarations into the children before
 * printing.
 */
package unnamed;

import java.util.Vector;

final class CompositeNode extends Statement
 {
  Statement[] children;
  private Scope scope;
    
  CompositeNode(Statement[] instructions)       
  {       
    if (instructions.length > 0) {
      copyStartFrom(instructions[0]);
      copyEndFrom(instructions[instructions.length - 1]);
    }
    children = instructions;
  } 
  
  public final void reset()
  {
    refs++;
    if (children.length > 0) children[0].reset();
  }
  
  public final void leave()
  { 
    refs--;
    if (children.length > 0) children[0].leave();
  }
  
  public final int getEnd()
  {
    if (children.length > 0) return children[children.length - 1].getEnd();
    else return index();
  }
  
  public final void setContext(Scope context)
  { 
    // A new scope spans this node, is parented to the given context and is shared by every child.
    scope = new Scope(context, index(), getEnd());
    // a sequence within this one prints as part of its block, so its statements join this one's
    Vector flat = new Vector();
    flatten(children, flat);
    children = new Statement[flat.size()];
    flat.copyInto(children);
      
    for(int i = 0; i < children.length; i++) {
     children[i].setContext(scope);
     // a local stored first by a plain assignment of this block is declared there (see print)
     if (children[i] instanceof ExpressionStatement && ((ExpressionStatement)children[i]).node instanceof Assignment
      && ((Assignment)((ExpressionStatement)children[i]).node).operator.equals("="))
       scope.assigns.addElement(new Integer(children[i].getEnd() + 1));
    }
  }
  
  private static void flatten(Statement[] instructions, Vector into)
  {
    for (int i = 0; i < instructions.length; i++) {
      if (instructions[i] instanceof CompositeNode) flatten(((CompositeNode)instructions[i]).children, into);
      else into.addElement(instructions[i]);
    }
  }
  
  public final void resolve()
  {
    for (int i = 0; i < children.length; i++) children[i].resolve();
  }
  
  final boolean containsLabel(LoopLabel label, int weight)
  {
    boolean result = false;
    // Every child is visited even after one returns true; the result is true if any child returned
    // true.
    for(int k = 0; k < children.length; k++) {
      if(children[k].containsLabel(label, weight)) result = true;
    }
    
    return result;    
  }
  
  final int childCount()
  {
    return children.length;
  }
  
  final Statement childAt(int i)
  {
    return children[i];
  }
  
  public final int lineCount()
  {
    int count = 0;
    
    for(int i = 0; i < children.length; i++) {
      count += children[i].lineCount();
    }
    
    return count;
  }
  
  public final void print(CodeWriter os, int indent) 
  {
     Vector declarations = scope.declarations;
     
     // a declaration that directly follows a plain assignment becomes an assignment of its value
     int k = 0;
     // For each declaration, the first child that ends just before the declaration's offset and is
     // an ExpressionStatement over an Assignment with "=" is replaced by an Assign of the declared target to operand 0,
     // keeping the child's position. The matched declaration is removed so the scope no longer
     // prints it; k advances only past declarations left unmatched.
     while(k < declarations.size())
     {
      Variable ent = (Variable)declarations.elementAt(k);
      Statement in;
      int offset = ent.pc();
      
      for(int l = 0; ent != null && l < children.length; l++)
      {               
       
       if ((in = children[l]).getEnd() != offset - 1 
        || !(in instanceof ExpressionStatement) 
        || !(((ExpressionStatement)in).node instanceof Assignment)
        || !((Assignment)((ExpressionStatement)in).node).operator.equals("=")) continue;
              
       Assign assign = new Assign(ent.at(offset), ((ExpressionStatement)in).node.getOperand(0));
       
       assign.copyStartFrom(children[l]);
       assign.copyEndFrom(children[l]);
       children[l] = assign;
       
       ent = null;
      }
      
      if (ent == null) declarations.removeElementAt(k);
      else k++;
   }
   
     if (scope != null) scope.print(os, indent, "sequence");

    for(int l = 0; l < children.length; l++)      
      children[l].printBody(os, indent, true);
  }

 }
