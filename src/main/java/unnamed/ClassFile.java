/*
 * Parses a class file from a DataReader in the constructor, and write prints it back as Java
 * source. The constant pool is read first because every later section refers to it by index. Next
 * the class names from the pool and from field descriptors go into shortNames, which toClassName
 * and the import list both use to decide which names print short. write emits the package, the
 * sorted imports, the header, the fields, and then each method through a buffer of its own.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The whole class file: the constant pool, the class header, fields and methods. Class names are
 * printed short when imported (or in java.lang or this package), else in full.
 */
final class ClassFile {
    PoolEntry[] entries;
    Hashtable entryTypes;
    TypeRef thisClass;
    private AccessFlags accessFlags;
    private TypeRef superClass;
    private TypeRef[] interfaces;
    private FieldDeclaration[] fields;
    MethodDeclaration[] methods;
    // short name -> internal name of the class it stands for
    private Hashtable shortNames;

    ClassFile(DataReader reader) throws IOException, ClassFormatException {
        // Anything but the class-file magic stops parsing.
        if (reader.readInt() != 0xCAFEBABE) {
            throw new ClassFormatException("bad magic");
        }
        // The minor and major versions are read past without checks.
        reader.readU2();
        reader.readU2();
        entryTypes = new Hashtable();
        shortNames = new Hashtable();
        // The count is one more than the entries, so slot 0 stays null and the loop starts at 1.
        entries = new PoolEntry[reader.readU2()];
        for (int i = 1; i < entries.length; i++) {
            int tag = reader.readU1();
            switch (tag) {
                case 1:
                    entries[i] = new Utf8Constant(reader);
                    break;
                case 3:
                    entries[i] = new IntConstant(reader);
                    break;
                case 4:
                    entries[i] = new FloatConstant(reader);
                    break;
                case 5:
                    // long and double take two pool slots
                    entries[i++] = new LongConstant(reader);
                    break;
                case 6:
                    entries[i++] = new DoubleConstant(reader);
                    break;
                case 7:
                    entries[i] = new TypeRef(reader, this);
                    break;
                case 8:
                    entries[i] = new StringConstant(reader, this);
                    break;
                case 9:
                    entries[i] = new FieldRefConstant(reader, this);
                    break;
                case 10:
                    entries[i] = new MethodRef(reader, this);
                    break;
                case 11:
                    entries[i] = new InterfaceMethodRef(reader, this);
                    break;
                case 12:
                    entries[i] = new NameAndType(reader, this);
                    break;
                // An unknown tag stops parsing, because its entry's length is unknown and it
                // cannot be skipped.
                default:
                    throw new ClassFormatException("constant tag " + tag);
            }
        }
        accessFlags = new AccessFlags(reader);
        thisClass = (TypeRef) readPoolEntry(reader);
        String name = thisClass.resolve().toString();
        // The class claims its own short name first, so another referenced class with the same
        // short name prints in full.
        shortNames.put(dots(name.substring(name.lastIndexOf('/') + 1)), name);
        int index = reader.readU2();
        // Index 0 means there is no superclass, so superClass stays null and write prints no
        // extends clause.
        if (index != 0) {
            superClass = (TypeRef) entries[index];
        }
        interfaces = new TypeRef[reader.readU2()];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = (TypeRef) readPoolEntry(reader);
        }
        for (Enumeration e = entryTypes.keys(); e.hasMoreElements(); ) {
            // The keys of entryTypes are pool indices, and each entry there is registered as a
            // class reference. When two classes share a short name, the first one enumerated keeps
            // it.
            addClassReference(entries[((Integer) e.nextElement()).intValue()].toString());
        }
        fields = new FieldDeclaration[reader.readU2()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = readField(reader);
        }
        methods = new MethodDeclaration[reader.readU2()];
        for (int i = 0; i < methods.length; i++) {
            methods[i] = new MethodDeclaration(reader, this);
        }
        // Class attributes are all skipped by their length.
        int count = reader.readU2();
        for (int i = 0; i < count; i++) {
            reader.readU2();
            reader.skip(reader.readInt());
        }
    }

    /**
     * A field as its declaration text; its ConstantValue, if any, is written by the
     * ConstantField as " = value".
     */
    private FieldDeclaration readField(DataReader reader) throws IOException {
        AccessFlags flags = new AccessFlags(reader);
        int nameIndex = reader.readU2();
        String descriptor = readPoolEntry(reader).toString();
        // Only an object type ends with ';'. For example, Ljava/util/Vector; registers
        // java/util/Vector. [Ljava/lang/String; registers java/lang/String, since the substring
        // starts after the first L.
        if (descriptor.endsWith(";")) {
            addClassReference(descriptor.substring(descriptor.indexOf('L') + 1, descriptor.length() - 1));
        }
        // The declaration text is the modifiers followed by the type and name as LocalRef prints
        // them.
        String text = flags.text(AccessFlags.FIELD) + new LocalRef(entries[nameIndex].toString(), descriptor, this);
        String value = null;
        int count = reader.readU2();
        for (int i = 0; i < count; i++) {
            String attribute = readPoolEntry(reader).toString();
            int length = reader.readInt();
            if (attribute.equals("ConstantValue")) {
                // A ConstantValue body is a two-byte pool index, so it is read here rather than
                // skipped.
                PoolEntry constant = readPoolEntry(reader);
                value = constant.toString();
                if (constant instanceof IntConstant) {
                    // printed as the field's type (boolean, char, ...), then back to int for the code
                    IntConstant c = (IntConstant) constant;
                    c.type = descriptor;
                    value = c.toString();
                    c.type = "I";
                }
            } else {
                reader.skip(length);
            }
        }
        // Only a field with a ConstantValue becomes a ConstantField.
        if (value != null) {
            return new ConstantField(text, nameIndex, flags.modifiers, value);
        }
        return new FieldDeclaration(text, nameIndex, flags.modifiers);
    }

    final PoolEntry readPoolEntry(DataReader reader) throws IOException {
        return entries[reader.readU2()];
    }

    /**
     * Registers a class named in a descriptor or class entry; the first class with a given short
     * name is imported.
     */
    final void addClassReference(String name) {
        // an array class entry names its element type
        if (name.startsWith("[")) {
            name = name.substring(name.lastIndexOf('[') + 1);
            if (!name.startsWith("L")) {
                return;
            }
            name = name.substring(1, name.length() - 1);
        }
        String shortName = dots(name.substring(name.lastIndexOf('/') + 1));
        // A later class with a short name that is already taken is not stored, so toClassName
        // prints it in full.
        if (shortNames.get(shortName) == null) {
            shortNames.put(shortName, name);
        }
    }

    /**
     * The source name of a class given in internal form.
     */
    final String toClassName(String name) {
        String shortName = dots(name.substring(name.lastIndexOf('/') + 1));
        // For example, java/util/Map$Entry has the short name Map.Entry. It prints as Map.Entry
        // only if shortNames maps that short name to this exact class, and as java.util.Map.Entry
        // otherwise.
        if (name.equals(shortNames.get(shortName))) {
            return shortName;
        }
        return dots(name.replace('/', '.'));
    }

    /**
     * A nested class is written with '.'; an anonymous one (a digit after '$') keeps its binary
     * name, the only one source can use for it.
     */
    private static String dots(String name) {
        StringBuffer b = new StringBuffer(name);
        // The loop stops one short of the end, so charAt(i + 1) stays in range. Outer$Inner
        // becomes Outer.Inner, while Outer$1 stays as it is.
        for (int i = 0; i < b.length() - 1; i++) {
            if (b.charAt(i) == '$' && !Character.isDigit(b.charAt(i + 1))) {
                b.setCharAt(i, '.');
            }
        }
        return b.toString();
    }

    private static String packageOf(String name) {
        // A class in the default package gives the empty string.
        return name.lastIndexOf('/') < 0 ? "" : name.substring(0, name.lastIndexOf('/'));
    }

    final void write(OutputStream stream) throws IOException {
        CodeWriter out = new CodeWriter(stream);
        String name = thisClass.resolve().toString();
        String pkg = packageOf(name);
        if (pkg.length() > 0) {
            out.println("package " + pkg.replace('/', '.') + ";");
            out.newLine();
        }
        Vector imports = new Vector();
        for (Enumeration e = shortNames.elements(); e.hasMoreElements(); ) {
            String c = (String) e.nextElement();
            String p = packageOf(c);
            // No import is written for the default package, this class's own package or java.lang.
            if (p.length() > 0 && !p.equals(pkg) && !p.equals("java/lang")) {
                // a nested class is reached through its top-level class
                if (c.indexOf('$') > 0) {
                    // For example, java/util/Map$Entry imports java.util.Map.
                    c = c.substring(0, c.indexOf('$'));
                }
                String line = "import " + c.replace('/', '.') + ";";
                // This is an insertion sort by string order. A line already present gets -1 and is
                // skipped, as happens when several nested classes share one top-level class.
                int i = imports.contains(line) ? -1 : imports.size();
                while (i > 0 && ((String) imports.elementAt(i - 1)).compareTo(line) > 0) {
                    i--;
                }
                if (i >= 0) {
                    imports.insertElementAt(line, i);
                }
            }
        }
        for (int i = 0; i < imports.size(); i++) {
            out.println(imports.elementAt(i));
        }
        if (imports.size() > 0) {
            out.newLine();
        }
        // In the JVM access flags, 0x0200 is ACC_INTERFACE and 0x0400 is ACC_ABSTRACT.
        boolean isInterface = (accessFlags.modifiers & 0x0200) != 0;
        if (isInterface) {
            // an interface is abstract by definition
            accessFlags.modifiers &= ~0x0400;
        }
        out.print(accessFlags.text(AccessFlags.CLASS) + (isInterface ? "interface " : "class ") + thisClass);
        // A superclass of java.lang.Object is implied, so it is left out.
        if (superClass != null && !superClass.resolve().toString().equals("java/lang/Object")) {
            out.print(" extends " + superClass);
        }
        for (int i = 0; i < interfaces.length; i++) {
            // The first interface is preceded by " implements ", or by " extends " for an
            // interface, and each later one by ", ".
            out.print(i > 0 ? ", " : isInterface ? " extends " : " implements ");
            out.print(interfaces[i]);
        }
        out.newLine();
        out.println("{");
        for (int i = 0; i < fields.length; i++) {
            out.print(LocalVar.indent(1) + fields[i].declaration);
            // A ConstantField appends " = value" here before the semicolon.
            fields[i].write(stream, 1);
            out.println(";");
        }
        for (int i = 0; i < methods.length; i++) {
            // A blank line separates each method from any member before it.
            if (i > 0 || fields.length > 0) {
                out.newLine();
            }
            // Each method is printed apart, so one that fails prints its header and the error.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                methods[i].print(new CodeWriter(buffer));
            } catch (Throwable e) {
                methods[i].failure = e.toString();
                // The buffer is cleared so nothing from the failed attempt appears before the
                // header and error text of the second print.
                buffer.reset();
                methods[i].print(new CodeWriter(buffer));
            }
            // Method text goes straight to the stream, so an IOException here propagates at once
            // instead of going through out.error.
            stream.write(buffer.toByteArray());
        }
        out.println("}");
        // CodeWriter keeps only the last IOException from its prints, and that one is thrown once
        // the whole class is written.
        if (out.error != null) {
            throw out.error;
        }
    }
}
