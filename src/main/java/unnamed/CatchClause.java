package unnamed;

/**
 * Catch block around a body instruction; pushScope must run before write when no exception type
 * was given, because write prints the declaration from the scope pushScope creates.
 */
final class CatchClause extends Instruction {

  private Instruction tryBody;
  // Body of the catch block

  private String exceptionType;
  private LocalVar exceptionVar;
  private Scope catchScope;

  /**
  * Catch clause whose variable is printed from its scope.
  */

  CatchClause(Instruction tryBody) {
    this.tryBody = tryBody;
  }

  CatchClause(Instruction tryBody, String exceptionType, LocalVar exceptionVar) {
    this.tryBody = tryBody;
    this.exceptionType = exceptionType;
    this.exceptionVar = exceptionVar;
  }
  
  /**
   * With a body, the depth is the body's depth; without one, the clause's own.
   */
  public final int getEnd() {

    if (tryBody == null) {

       return super.getEnd();

     } else {

       return tryBody.getEnd(); 
     }
   }
  
   public final void setContext(Scope ctx) {

    // The scope covers the range of this clause.
    this.catchScope = new Scope(ctx, index(), getEnd());

    // The body is nested in the catch scope, not in the outer one.
    if (tryBody != null) { 

        tryBody.setContext(catchScope);
    }

   }
  
  public final void resolve() {

    if (tryBody != null) {
    
        tryBody.resolve();
    }

   }

  public final int lineCount() {

    // A clause without a body still counts as one link.
    if (tryBody == null) {

        return 1;
     }

     return tryBody.lineCount();
   }

  public final void print(CodeWriter w, int indent) {

    w.print(LocalVar.indent(indent) + "catch (");

    // The one-argument constructor leaves the type null, so the variable comes from catchScope.
    if (exceptionType == null) {

       w.printDeclaration(catchScope);

     } else {

       w.print(exceptionType + " " + exceptionVar);
     }

    w.println(")");

    // printed on another line

    w.println(LocalVar.indent(indent) + "{");

    if (tryBody != null) {

      tryBody.printBody(w, indent + 1, true);
    }

     w.println(LocalVar.indent(indent) + "}");
   }

 }
