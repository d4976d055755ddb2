package unnamed;

/**
 * Catch block around a body instruction; pushScope must run before write when no exception type
 * was given, because write prints the declaration from the scope pushScope creates.
 */
final class CatchClause extends Instruction {

  private Instruction tryBody;
  // Body of the catch block

  private String exceptionType;
  private Type exceptionVar;
  private Scope catchScope;

  /**
  * Catch clause whose variable is printed from its scope.
  */

  CatchClause(Instruction tryBody) {
    this.tryBody = tryBody;
  }

  CatchClause(Instruction tryBody, String exceptionType, Type exceptionVar) {
    this.tryBody = tryBody;
    this.exceptionType = exceptionType;
    this.exceptionVar = exceptionVar;
  }
  
  /**
   * With a body, the depth is the body's depth; without one, the clause's own.
   */
  public final int depth() {

    if (tryBody == null) {

       return ownDepth();

     } else {

       return tryBody.depth(); 
     }
   }
  
   public final void pushScope(Scope ctx) {

    // The scope covers the range of this clause.
    this.catchScope = new Scope(ctx, startOffset(), depth());

    // The body is nested in the catch scope, not in the outer one.
    if (tryBody != null) { 

        tryBody.pushScope(catchScope);
    }

   }
  
  public final void popScope() {

    if (tryBody != null) {
    
        tryBody.popScope();
    }

   }

  public final int chainLength() {

    // A clause without a body still counts as one link.
    if (tryBody == null) {

        return 1;
     }

     return tryBody.chainLength();
   }

  public final void write(CodeWriter w, int indent) {

    w.print(ArrayBase.indent(indent) + "catch (");

    // The one-argument constructor leaves the type null, so the variable comes from catchScope.
    if (exceptionType == null) {

       w.printDeclaration(catchScope);

     } else {

       w.print(exceptionType + " " + exceptionVar);
     }

    w.println(")");

    // printed on another line

    w.println(ArrayBase.indent(indent) + "{");

    if (tryBody != null) {

      tryBody.writeBlock(w, indent + 1, true);
    }

     w.println(ArrayBase.indent(indent) + "}");
   }

 }
