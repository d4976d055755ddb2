package unnamed;

/**
 * A method invocation instruction.
 */

class InvokeInstruction extends RawInstruction {
    /**
     * Index of the invoked member in the constant pool.
     */
    protected int index;

    /**
     * The constant pool holding the invoked member.
     */
    protected ClassFile constantPool;

    /**
     * Passed on to the call expressions built in evaluate and toStatement.
     */
    private LocalTable locals;

    /**
     * Creates a new InvokeInstruction object.
     *
     * @param pc
     * @param length
     * @param index
     */
    InvokeInstruction(int pc, int length, int index) {
        super(pc, length);

        this.index = index;
    }

    public final void bind(ClassFile constantPool, LocalTable locals) {
        this.constantPool = constantPool;
        this.locals = locals;
    }

    /**
     * Counts the arguments in the member descriptor, plus one unless
     * isStatic() is true.
     */
    public final int popCount() {
        // Scanning starts after '('; each type counts once, array '[' prefixes count nothing, and
        // an 'L' type is skipped to ';'. For "(I[JLjava/lang/String;)V" the count is 3.
        int args = 0;
        int i = 1;
        String descriptor = constantPool.entries[index].descriptor();

        for (char letter = descriptor.charAt(i++); letter != ')'; letter = descriptor.charAt(i++)) {
            if (letter != '[') {
                args++;
            }

            if (letter == 'L') {
                while (descriptor.charAt(i++) != ';') {
                    ;
                }
            }
        }

        // When isStatic() is false, one more slot is counted for the receiver reference.
        if (!isStatic()) {
            args++;
        }

        return args;
    }

    /**
     * Returns 0 for a void method, otherwise 1.
     */
    public final int pushCount() {
        // Long and double returns still count as 1.
        return returnDescriptor().equals("V") ? 0 : 1;
    }

    /**
     * Returns the part of the descriptor after the closing parenthesis.
     */
    private String returnDescriptor() {
        String descriptor = constantPool.entries[index].descriptor();

        return descriptor.substring(descriptor.indexOf(')') + 1);
    }

    public final ContextChain evaluate(ContextChain chain) {
        Expression expressions[] = null;
        Expression result = null;

        if (pushCount() > 0) {
            // The argument array excludes the receiver slot; argument i is read from depth
            // length-1-i, so the first argument is the deepest.
            expressions = new Expression[isStatic() ? popCount() : (popCount() - 1)];

            for (int i = 0; i < expressions.length; i++) {
                expressions[i] = argument(chain.entryAt((expressions.length - 1) - i), i);
            }

            PoolEntry method = constantPool.entries[index];
            CallExpression call = new CallExpression(returnDescriptor(), method.name(), expressions);

            if (isStatic()) {
                result = new StaticMemberExpr(method.owner(), call, constantPool, locals, pc);
            } else if (isSuperReference(chain.entryAt(expressions.length))) {
                result = new SuperMemberExpr(call);
            } else {
                result = new InstanceMemberExpr(chain.entryAt(expressions.length), call, locals, pc);
            }
        }

        // All argument slots, including the receiver, are popped; a void call pushes null.
        return chain.parentAt(popCount()).push(result);
    }

    /**
     * Builds the call as a statement; returns null if the method has a result.
     */
    final Expression toStatement(ContextChain chain) {
        // Calls with a result are produced by evaluate instead.
        if (pushCount() > 0) {
            return null;
        } else {
            Expression expressions[] = new Expression[isStatic() ? popCount() : (popCount() - 1)];

            for (int i = 0; i < expressions.length; i++) {
                expressions[i] = argument(chain.entryAt((expressions.length - 1) - i), i);
            }

            PoolEntry method = constantPool.entries[index];
            String name = method.name();
            boolean superRef = isSuperReference(chain.entryAt(expressions.length));

            // A constructor call on this or super is printed as this(...) or super(...), and is
            // not also turned into a super member access.
            if (isConstructorCall()) {
                if (isThisReference(chain.entryAt(expressions.length))) {
                    name = "this";
                } else if (superRef) {
                    name = "super";
                }

                superRef = false;
            }

            CallExpression call = new CallExpression(returnDescriptor(), name, expressions);

            if (name != method.name()) {
                // this(...) and super(...) are written without a receiver
                return call;
            } else if (isStatic()) {
                return new StaticMemberExpr(method.owner(), call, constantPool, locals, pc);
            } else if (name.equals("this") || name.equals("super")) {
                // this(...) and super(...) stand without a receiver
                return call;
            } else if (superRef) {
                return new SuperMemberExpr(call);
            } else {
                return new InstanceMemberExpr(chain.entryAt(expressions.length), call, locals, pc);
            }
        }
    }

    /**
     * Argument i as printed: a char, byte or short passed for an int parameter gets its cast, or
     * the call would pick an overload taking that type, append(char) for append(int).
     */
    final Expression argument(Expression argument, int i) {
        if (argument != null && argument.descriptor.length() == 1 && "BCS".indexOf(argument.descriptor) >= 0 && CompositeExpression.parameterType(constantPool.entries[index].descriptor(), i).equals("I")) {
            return new PrefixExpression("I", argument, "(int) ", 24);
        }

        return argument;
    }

    /**
     * The base returns false; subclasses may override.
     */
    boolean isConstructorCall() {
        return false;
    }

    boolean isSuperReference(Expression reference) {
        return false;
    }

    boolean isThisReference(Expression reference) {
        return false;
    }

    boolean isStatic() {
        return false;
    }

    final PoolEntry getMember() {
        return constantPool.entries[index];
    }

    void write(CodeWriter writer) {
        writer.println("invoke " + constantPool.entries[index]);
    }
}
