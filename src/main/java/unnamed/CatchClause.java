package unnamed;

/**
 * Catch block around a body statement; setContext must run before print when no exception type
 * was given, because print prints the declaration from the scope setContext creates.
 */
final class CatchClause extends Statement {

  private Statement body;
  // Body of the catch block

  private String exceptionType;
  private LocalVar exceptionVar;
  private Scope catchScope;

  /**
  * Catch clause whose variable is printed from its scope.
  */

  CatchClause(Statement body) {
    this.body = body;
  }

  CatchClause(Statement body, String exceptionType, LocalVar exceptionVar) {
    this.body = body;
    this.exceptionType = exceptionType;
    this.exceptionVar = exceptionVar;
  }
  
  /**
   * With a body, the end is the body's end; without one, the clause's own.
   */
  public final int getEnd() {

    if (body == null) {

       return super.getEnd();

     } else {

       return body.getEnd(); 
     }
   }
  
   public final void setContext(Scope ctx) {

    // The scope covers the range of this clause.
    this.catchScope = new Scope(ctx, index(), getEnd());

    // The body is nested in the catch scope, not in the outer one.
    if (body != null) { 

        body.setContext(catchScope);
    }

   }
  
  public final void resolve() {

    if (body != null) {
    
        body.resolve();
    }

   }

  public final int lineCount() {

    // A clause without a body still counts as one line.
    if (body == null) {

        return 1;
     }

     return body.lineCount();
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

    if (body != null) {

      body.printBody(w, indent + 1, true);
    }

     w.println(LocalVar.indent(indent) + "}");
   }

 }
