/*
 * Parses a class from bytes, runs a per-method analysis over each method's control-flow graph, and
 * writes the class back out. process calls parseClass, which fills the shared classFile field, and
 * then optimizeAndWrite, which reads that field; the field is cleared afterwards, so the two must
 * run in that order within one call. For each method with code, its blocks are reset and execution
 * is simulated from the entry and from every handler. The blocks are then recorded into a root
 * Scope and given their handler edges, and each local slot's uses are bound to named entries
 * before code.build runs. A failure inside one method is stored on that method and printed without
 * stopping the others, while a failure to write makes process throw.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class BytecodeProcessor
{
  /**
   * Static, so every instance shares them; only verbose is read here, where it gates the
   * per-method header line, and both the constructor and process set the two back to false.
   */
  public static boolean enabled;
  public static boolean verbose;
  /**
   * Set by parseClass and read by optimizeAndWrite within one process call, then cleared, so each
   * call parses its own bytes afresh.
   */
  private ClassFile classFile;
  private String name;

  public BytecodeProcessor(String name, boolean enableFlag, boolean verboseFlag) {
    this.name = name;
    enabled = false;
    verbose = false;
  }

  public final void process(byte[] data, boolean optimize, OutputStream out)
  {
    // On a parse failure the stack trace has already been printed and nothing is written to out.
    if (!parseClass(name, new ByteArrayInputStream(data)))
    {
      return;
    }

    // Analysis always runs, whatever the optimize argument; a text that fails to be written fails
    // the call, so the caller does not take what was written so far for the whole.
    if (!optimizeAndWrite(true, out))
    {
      throw new RuntimeException("class not written");
    }

    classFile = null;
    enabled = false;
    verbose = false;
  }

  private boolean parseClass(String className, InputStream in)
  {
    // Any exception while reading, including one thrown by the ClassFile constructor, is printed
    // and reported as false.
    try {
      DataReader reader = new DataReader(in);
      classFile = new ClassFile(reader);
      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Returns true only once classFile.write completes; analysis errors are caught per method, so
   * false comes from an exception outside that per-method try, such as one thrown by write.
   */
  private boolean optimizeAndWrite(boolean process, OutputStream out)
  {
    try
    {
      if (process) {
        ClassFile pool = classFile;
          for (int i = 0; i < pool.methods.length; i++) {
            MethodDeclaration method;
            if ((method = pool.methods[i]).code != null)
            {
             // A method whose analysis fails prints its header and the error; the others go on.
             try {
              if (verbose)
                System.out.println(" Method " + method.name);
              CodeAttribute code = method.code;
              // Resets the entry block and every block whose index a node lists, so the simulation
              // below starts from cleared block state.
              code.graph.blockAt(0).reset();
              BlockIterator blocks = code.graph.blocks();
              while (blocks.hasNext())
              {
                Node block = blocks.next();
                for (int k = 0; k < block.length(); k++) {
                  code.graph.blockAt(block.get(k)).reset();
                }
              }

              // Handler, start and end blocks of each exception range are reset as well, even when
              // no node lists them.
              for (int j = 0; j < code.exceptionTable.length; j++) {
                code.graph.blockAt(code.exceptionTable[j].handlerPc).reset();
                code.graph.blockAt(code.exceptionTable[j].startPc).reset();
                code.graph.blockAt(code.exceptionTable[j].endPc).reset();
              }

              // simulate from the entry point, then from each handler with the caught exception pushed
              ContextChain context = new ContextChain();
              // The entry runs with an empty context; each handler runs with a literal "e" of the
              // caught type on top, standing for the thrown object on the stack.
              code.graph.blockAt(0).simulate(context, code.graph);
              for (int m = 0; m < code.exceptionTable.length; m++)
              {
                String typeName = code.exceptionTable[m].getTypeName();
                ContextChain handlerContext = context.push(new LiteralExpression(typeName, "e"));
                code.graph.blockAt(code.exceptionTable[m].handlerPc).simulate(handlerContext, code.graph);
              }
              code.mark(code.firstBlock, false);
              code.mark(code.lastBlock, true);
              // Root scope with no parent, spanning pc 0 up to Integer.MAX_VALUE, so every
              // recorded block falls inside it.
              Scope scope = new Scope(null, 0, Integer.MAX_VALUE);
              BlockIterator frameBlocks = code.graph.blocks();
              while (frameBlocks.hasNext())
              {
                frameBlocks.next().record(scope);
              }
              // a handler is reached from every node it covers, so the locals it reads join their stores
              for (int b = 0; b < scope.blocks.size(); b++) {
                // The first element is a pc tested against the half-open range startPc..endPc; a
                // match gets a copy one longer with the handler pc appended, e.g. [12, 20] inside
                // 10..30 with handler 40 becomes [12, 20, 40], and each further covering range
                // appends again.
                int[] block = (int[]) scope.blocks.elementAt(b);
                for (int h = 0; h < code.exceptionTable.length; h++) {
                  if (block[0] >= code.exceptionTable[h].startPc && block[0] < code.exceptionTable[h].endPc) {
                    int[] more = new int[block.length + 1];
                    System.arraycopy(block, 0, more, 0, block.length);
                    more[block.length] = code.exceptionTable[h].handlerPc;
                    scope.blocks.setElementAt(block = more, b);
                  }
                }
              }
              LocalTable table = code.localTable;

              table.scope = scope;

              // bind the uses reaching each non-argument local slot
              for (int k = table.paramStart + table.paramSlots; k < table.slots.size(); k++) {
                // Slots from paramStart + paramSlots upward are visited, e.g. paramStart 1 and
                // paramSlots 2 start at slot 3; null slots are skipped.
                Variable variable;
                if ((variable = (Variable)table.slots.elementAt(k)) != null) {
                  // With a local variable table, names come from the entry found for the slot at
                  // each use's pc; without one, names are made from the use's type.
                  if (table.hasTable)
                  {
                    Vector reached = variable.reaching(scope);
                    for (int n = 0; n < reached.size(); n++) {
                      Variable use = (Variable)reached.elementAt(n);
                      LocalVar entry = table.variableAt(variable.slot, use.pc());
                      // a web no entry of the table covers (an unused catch variable, a compiler's
                      // temporary) gets a name of its own rather than a neighbour's
                      if (entry.endPc != Integer.MAX_VALUE && (use.pc() < entry.startPc || use.pc() > entry.endPc)) {
                        // An entry ending at Integer.MAX_VALUE counts as covering every use;
                        // otherwise the new entry runs from the use's pc to one past its endPc,
                        // e.g. pc 50 and endPc 58 give 50 to 59, and the slot variable is bound to
                        // it too.
                        entry = new LocalVar(variable.slot, table.nameFor(use.type()), use.type(), use.pc(), use.endPc() + 1, table.pool);
                        variable.bind(entry);
                      }
                      use.bind(entry);
                    }
                    // webs bound to the same table entry are the one variable it declares
                    for (int n = 0; n < reached.size(); n++) {
                      Variable web = (Variable)reached.elementAt(n);
                      for (int m = reached.size() - 1; m > n; m--) {
                        Variable other = (Variable)reached.elementAt(m);
                        // Entries are compared by identity; the inner loop runs backwards, so
                        // removing element m never shifts an index it has still to visit.
                        if (other.entries.elementAt(0) == web.entries.elementAt(0)) {
                          web.join(other);
                          // The joined web leaves the scope's declarations, so only one
                          // declaration remains for the entry.
                          scope.declarations.removeElement(other);
                          reached.removeElementAt(m);
                        }
                      }
                    }

                  }
                  else
                  {
                    ClassFile owner = table.pool;

                    // The slot's entries start empty here, and every reaching use gets a fresh
                    // LocalVar that is bound to both the use and the slot variable.
                    variable.entries = new Vector();

                    Vector reached = variable.reaching(scope);
                    for (int n = 0; n < reached.size(); n++) {
                      Variable use = (Variable)reached.elementAt(n);
                      String type = use.type();

                      LocalName localName = table.nameFor(type);

                      // The end pc is the pc of the use's last recorded write, or -1 when the use
                      // has no writes.
                      LocalVar localVar = new LocalVar(variable.slot, localName, type, use.pc(), use.writes.size() > 0 ? ((Access)use.writes.elementAt(use.writes.size() - 1)).pc : -1, owner);

                      use.bind(localVar);
                      variable.bind(localVar);
                    }
                  }
                }
              }
              // build runs only after every slot is bound; a non-null error is printed, but the
              // method stays in the class that is written.
              code.build();
              String error;
              if ((error = code.error()) != null)
                System.out.println("Method " + method.name + ": " + error);
             } catch (Throwable e) {
               // The failure text is kept on the method and the loop moves on to the next method.
               method.failure = e.toString();
               System.out.println("Method " + method.name + ": " + e);
             }
            }
          }

      }

      // The whole class is written after all methods, including any that failed analysis.
      classFile.write(out);
      return true;
    } catch (Exception e) {
    }
    return false;
  }
}
