/*
 * Groups a sequence of instructions as one; its span runs from the first child's start to the last
 * child's end. Calls are forwarded to the children: enter and leave go only to the first, while
 * resolve, applyTo, countItems and setContext go to all. setContext must run before writeTo, since
 * writeTo reads the Scope it creates and merges its declarations into the children before
 * printing.
 */
package unnamed;

import java.util.Vector;

final class CompositeNode extends Instruction
 {
  Instruction[] children;
  private Scope layout;
    
  CompositeNode(Instruction[] instructions)       
  {       
    // The array must hold at least one instruction, since the first and last are read here.
    copyStartFrom(instructions[0]);
    copyEndFrom(instructions[instructions.length - 1]);
    children = instructions;
  } 
  
  public final void enter()
  {
    depth++;
    if (children.length > 0) children[0].enter();
  }
  
  public final void leave()
  { 
    depth--;
    if (children.length > 0) children[0].leave();
  }
  
  public final int getEnd()
  {
    if (children.length > 0) return children[children.length - 1].getEnd();
    else return getStart();
  }
  
  public final void setContext(Scope context)
  { 
    // A new scope spans this node, is parented to the given context and is shared by every child.
    layout = new Scope(context, getStart(), getEnd());
      
    for(int i = 0; i < children.length; i++) 
     children[i].setContext(layout);
  }
  
  public final void resolve()
  {
    for (int i = 0; i < children.length; i++) children[i].resolve();
  }
  
  final boolean applyTo(Watcher watcher, int i)
  {
    boolean result = false;
    // Every child is visited even after one returns true; the result is true if any child returned
    // true.
    for(int k = 0; k < children.length; k++) {
      if(children[k].applyTo(watcher, i)) result = true;
    }
    
    return result;    
  }
  
  final int size()
  {
    return children.length;
  }
  
  final Instruction childAt(int i)
  {
    return children[i];
  }
  
  public final int countItems()
  {
    int count = 0;
    
    for(int i = 0; i < children.length; i++) {
      count += children[i].countItems();
    }
    
    return count;
  }
  
  public final void writeTo(CodeWriter os, int i) 
  {
     Vector metadata = layout.declarations;
     
     // a declaration that directly follows a binary expression becomes an assignment of its first operand
     int k = 0;
     // For each declaration, the first child that ends just before the declaration's offset and is
     // a Target over a BinaryExpr is replaced by an Assign of the declared target to operand 0,
     // keeping the child's position. The matched declaration is removed so the scope no longer
     // prints it; k advances only past declarations left unmatched.
     while(k < metadata.size())
     {
      Statement ent = (Statement)metadata.elementAt(k);
      Instruction in;
      int offset = ent.getOffset();
      
      for(int l = 0; ent != null && l < children.length; l++)
      {               
       
       if ((in = children[l]).getEnd() != offset - 1 
        || !(in instanceof Target) 
        || !(((Target)in).node instanceof BinaryExpr)) continue;
              
       Assign assign = new Assign(ent.getTarget(offset), ((Target)in).node.getOperand(0));
       
       assign.copyStartFrom(children[l]);
       assign.copyEndFrom(children[l]);
       children[l] = assign;
       
       ent = null;
      }
      
      if (ent == null) metadata.removeElementAt(k);
      else k++;
   }
   
     if (layout != null) layout.writeTo(os, i, "sequence");

    for(int l = 0; l < children.length; l++)      
      children[l].writeStatement(os, i, true);
  }

 }
