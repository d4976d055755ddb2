/*
 * Maps JVM opcode numbers to printable labels, and newarray element codes to Java type names. A
 * static table of 256 slots is filled once at class load. Each label starts with the opcode's
 * two-digit lowercase hex value followed by its mnemonic, so getMnemonic(0xb6) returns "b6
 * invokevirtual". Codes from 0xcb to 0xfd are never filled, so getMnemonic returns null for them
 * rather than "invalid code".
 */
package unnamed;

public class OpcodeTable {
    /**
     * Indexed by opcode; the array index and the hex prefix of each label must agree.
     */
    private static String mnemonics[] = new String[256];

    static {
        // Constants: iconst_m1 through iconst_5 occupy 0x02 to 0x08, so iconst_n is 0x03 + n.
        mnemonics[0x00] = "00 nop";
        mnemonics[0x01] = "01 aconst_null";
        mnemonics[0x02] = "02 iconst_m1";
        mnemonics[0x03] = "03 iconst_0";
        mnemonics[0x04] = "04 iconst_1";
        mnemonics[0x05] = "05 iconst_2";
        mnemonics[0x06] = "06 iconst_3";
        mnemonics[0x07] = "07 iconst_4";
        mnemonics[0x08] = "08 iconst_5";
        mnemonics[0x09] = "09 lconst_0";
        mnemonics[0x0a] = "0a lconst_1";
        mnemonics[0x0b] = "0b fconst_0";
        mnemonics[0x0c] = "0c fconst_1";
        mnemonics[0x0d] = "0d fconst_2";
        mnemonics[0x0e] = "0e dconst_0";
        mnemonics[0x0f] = "0f dconst_1";
        // bipush, sipush and the ldc forms push values taken from inline operands or from the
        // constant pool.
        mnemonics[0x10] = "10 bipush";
        mnemonics[0x11] = "11 sipush";
        mnemonics[0x12] = "12 ldc";
        mnemonics[0x13] = "13 ldc_w";
        mnemonics[0x14] = "14 ldc2_w";
        // Loads with an explicit slot operand, in the type order int, long, float, double,
        // reference, which the later groups repeat.
        mnemonics[0x15] = "15 iload";
        mnemonics[0x16] = "16 lload";
        mnemonics[0x17] = "17 fload";
        mnemonics[0x18] = "18 dload";
        mnemonics[0x19] = "19 aload";
        // Loads with the slot built in, four per type from 0x1a, so the code is 0x1a + 4 * type +
        // slot; aload_2 is 0x1a + 16 + 2 = 0x2c.
        mnemonics[0x1a] = "1a iload_0";
        mnemonics[0x1b] = "1b iload_1";
        mnemonics[0x1c] = "1c iload_2";
        mnemonics[0x1d] = "1d iload_3";
        mnemonics[0x1e] = "1e lload_0";
        mnemonics[0x1f] = "1f lload_1";
        mnemonics[0x20] = "20 lload_2";
        mnemonics[0x21] = "21 lload_3";
        mnemonics[0x22] = "22 fload_0";
        mnemonics[0x23] = "23 fload_1";
        mnemonics[0x24] = "24 fload_2";
        mnemonics[0x25] = "25 fload_3";
        mnemonics[0x26] = "26 dload_0";
        mnemonics[0x27] = "27 dload_1";
        mnemonics[0x28] = "28 dload_2";
        mnemonics[0x29] = "29 dload_3";
        mnemonics[0x2a] = "2a aload_0";
        mnemonics[0x2b] = "2b aload_1";
        mnemonics[0x2c] = "2c aload_2";
        mnemonics[0x2d] = "2d aload_3";
        // Array element loads, with byte, char and short following the five main types.
        mnemonics[0x2e] = "2e iaload";
        mnemonics[0x2f] = "2f laload";
        mnemonics[0x30] = "30 faload";
        mnemonics[0x31] = "31 daload";
        mnemonics[0x32] = "32 aaload";
        mnemonics[0x33] = "33 baload";
        mnemonics[0x34] = "34 caload";
        mnemonics[0x35] = "35 saload";
        // Stores mirror the loads: the explicit-slot forms come first, then 0x3b + 4 * type +
        // slot, so astore_1 is 0x3b + 16 + 1 = 0x4c.
        mnemonics[0x36] = "36 istore";
        mnemonics[0x37] = "37 lstore";
        mnemonics[0x38] = "38 fstore";
        mnemonics[0x39] = "39 dstore";
        mnemonics[0x3a] = "3a astore";
        mnemonics[0x3b] = "3b istore_0";
        mnemonics[0x3c] = "3c istore_1";
        mnemonics[0x3d] = "3d istore_2";
        mnemonics[0x3e] = "3e istore_3";
        mnemonics[0x3f] = "3f lstore_0";
        mnemonics[0x40] = "40 lstore_1";
        mnemonics[0x41] = "41 lstore_2";
        mnemonics[0x42] = "42 lstore_3";
        mnemonics[0x43] = "43 fstore_0";
        mnemonics[0x44] = "44 fstore_1";
        mnemonics[0x45] = "45 fstore_2";
        mnemonics[0x46] = "46 fstore_3";
        mnemonics[0x47] = "47 dstore_0";
        mnemonics[0x48] = "48 dstore_1";
        mnemonics[0x49] = "49 dstore_2";
        mnemonics[0x4a] = "4a dstore_3";
        mnemonics[0x4b] = "4b astore_0";
        mnemonics[0x4c] = "4c astore_1";
        mnemonics[0x4d] = "4d astore_2";
        mnemonics[0x4e] = "4e astore_3";
        mnemonics[0x4f] = "4f iastore";
        mnemonics[0x50] = "50 lastore";
        mnemonics[0x51] = "51 fastore";
        mnemonics[0x52] = "52 dastore";
        mnemonics[0x53] = "53 aastore";
        mnemonics[0x54] = "54 bastore";
        mnemonics[0x55] = "55 castore";
        mnemonics[0x56] = "56 sastore";
        // Operand stack shuffles that ignore the types of the values.
        mnemonics[0x57] = "57 pop";
        mnemonics[0x58] = "58 pop2";
        mnemonics[0x59] = "59 dup";
        mnemonics[0x5a] = "5a dup_x1";
        mnemonics[0x5b] = "5b dup_x2";
        mnemonics[0x5c] = "5c dup2";
        mnemonics[0x5d] = "5d dup2_x1";
        mnemonics[0x5e] = "5e dup2_x2";
        mnemonics[0x5f] = "5f swap";
        // Arithmetic in groups of four for int, long, float and double, so dsub is 0x60 + 4 + 3 =
        // 0x67.
        mnemonics[0x60] = "60 iadd";
        mnemonics[0x61] = "61 ladd";
        mnemonics[0x62] = "62 fadd";
        mnemonics[0x63] = "63 dadd";
        mnemonics[0x64] = "64 isub";
        mnemonics[0x65] = "65 lsub";
        mnemonics[0x66] = "66 fsub";
        mnemonics[0x67] = "67 dsub";
        mnemonics[0x68] = "68 imul";
        mnemonics[0x69] = "69 lmul";
        mnemonics[0x6a] = "6a fmul";
        mnemonics[0x6b] = "6b dmul";
        mnemonics[0x6c] = "6c idiv";
        mnemonics[0x6d] = "6d ldiv";
        mnemonics[0x6e] = "6e fdiv";
        mnemonics[0x6f] = "6f ddiv";
        mnemonics[0x70] = "70 irem";
        mnemonics[0x71] = "71 lrem";
        mnemonics[0x72] = "72 frem";
        mnemonics[0x73] = "73 drem";
        mnemonics[0x74] = "74 ineg";
        mnemonics[0x75] = "75 lneg";
        mnemonics[0x76] = "76 fneg";
        mnemonics[0x77] = "77 dneg";
        // Shifts and bitwise operations exist only for int and long, which is why they come in
        // pairs.
        mnemonics[0x78] = "78 ishl";
        mnemonics[0x79] = "79 lshl";
        mnemonics[0x7a] = "7a ishr";
        mnemonics[0x7b] = "7b lshr";
        mnemonics[0x7c] = "7c iushr";
        mnemonics[0x7d] = "7d lushr";
        mnemonics[0x7e] = "7e iand";
        mnemonics[0x7f] = "7f land";
        mnemonics[0x80] = "80 ior";
        mnemonics[0x81] = "81 lor";
        mnemonics[0x82] = "82 ixor";
        mnemonics[0x83] = "83 lxor";
        // iinc adds a constant to a local in place; the conversions that follow are named
        // source2target.
        mnemonics[0x84] = "84 iinc";
        mnemonics[0x85] = "85 i2l";
        mnemonics[0x86] = "86 i2f";
        mnemonics[0x87] = "87 i2d";
        mnemonics[0x88] = "88 l2i";
        mnemonics[0x89] = "89 l2f";
        mnemonics[0x8a] = "8a l2d";
        mnemonics[0x8b] = "8b f2i";
        mnemonics[0x8c] = "8c f2l";
        mnemonics[0x8d] = "8d f2d";
        mnemonics[0x8e] = "8e d2i";
        mnemonics[0x8f] = "8f d2l";
        mnemonics[0x90] = "90 d2f";
        mnemonics[0x91] = "91 i2b";
        mnemonics[0x92] = "92 i2c";
        mnemonics[0x93] = "93 i2s";
        // Comparisons of long, float and double that push an int result for the branches below.
        mnemonics[0x94] = "94 lcmp";
        mnemonics[0x95] = "95 fcmpl";
        mnemonics[0x96] = "96 fcmpg";
        mnemonics[0x97] = "97 dcmpl";
        mnemonics[0x98] = "98 dcmpg";
        // ifeq to ifle compare one int with zero; the if_icmp forms compare two ints, and the
        // if_acmp forms compare two references.
        mnemonics[0x99] = "99 ifeq";
        mnemonics[0x9a] = "9a ifne";
        mnemonics[0x9b] = "9b iflt";
        mnemonics[0x9c] = "9c ifge";
        mnemonics[0x9d] = "9d ifgt";
        mnemonics[0x9e] = "9e ifle";
        mnemonics[0x9f] = "9f if_icmpeq";
        mnemonics[0xa0] = "a0 if_icmpne";
        mnemonics[0xa1] = "a1 if_icmplt";
        mnemonics[0xa2] = "a2 if_icmpge";
        mnemonics[0xa3] = "a3 if_icmpgt";
        mnemonics[0xa4] = "a4 if_icmple";
        mnemonics[0xa5] = "a5 if_acmpeq";
        mnemonics[0xa6] = "a6 if_acmpne";
        mnemonics[0xa7] = "a7 goto";
        // jsr pushes a return address, and ret jumps back through a local holding one.
        mnemonics[0xa8] = "a8 jsr";
        mnemonics[0xa9] = "a9 ret";
        // The two switch forms carry variable-length, aligned operands.
        mnemonics[0xaa] = "aa tableswitch";
        mnemonics[0xab] = "ab lookupswitch";
        // Returns follow the order int, long, float, double, reference, and then plain return for
        // void.
        mnemonics[0xac] = "ac ireturn";
        mnemonics[0xad] = "ad lreturn";
        mnemonics[0xae] = "ae freturn";
        mnemonics[0xaf] = "af dreturn";
        mnemonics[0xb0] = "b0 areturn";
        mnemonics[0xb1] = "b1 return";
        // Field access and method invocation, each taking a constant pool index.
        mnemonics[0xb2] = "b2 getstatic";
        mnemonics[0xb3] = "b3 putstatic";
        mnemonics[0xb4] = "b4 getfield";
        mnemonics[0xb5] = "b5 putfield";
        mnemonics[0xb6] = "b6 invokevirtual";
        mnemonics[0xb7] = "b7 invokespecial";
        mnemonics[0xb8] = "b8 invokestatic";
        mnemonics[0xb9] = "b9 invokeinterface";
        mnemonics[0xba] = "ba xxxunusedxxx";
        // Object and array creation, type checks and monitor operations.
        mnemonics[0xbb] = "bb new";
        mnemonics[0xbc] = "bc newarray";
        mnemonics[0xbd] = "bd anewarray";
        mnemonics[0xbe] = "be arraylength";
        mnemonics[0xbf] = "bf athrow";
        mnemonics[0xc0] = "c0 checkcast";
        mnemonics[0xc1] = "c1 instanceof";
        mnemonics[0xc2] = "c2 monitorenter";
        mnemonics[0xc3] = "c3 monitorexit";
        // wide widens the slot operand of the next instruction; ifnull and ifnonnull test a
        // reference, and goto_w and jsr_w take four-byte offsets.
        mnemonics[0xc4] = "c4 wide";
        mnemonics[0xc5] = "c5 multianewarray";
        mnemonics[0xc6] = "c6 ifnull";
        mnemonics[0xc7] = "c7 ifnonnull";
        mnemonics[0xc8] = "c8 goto_w";
        mnemonics[0xc9] = "c9 jsr_w";
        // breakpoint and the two impdep codes are reserved for debuggers and implementations.
        mnemonics[0xca] = "ca breakpoint";
        mnemonics[0xfe] = "fe impdep1";
        mnemonics[0xff] = "ff impdep2";
    }

    public static String getMnemonic(int code) {
        if (code < 0 || code > 0xff)
            return "invalid code";
        else
            return mnemonics[code];
    }

    // Element type codes of the newarray instruction
    public static String getArrayTypeName(int type) {
        // Codes 4 to 11 cover the eight primitive types in the order the JVM assigns them, so
        // newarray with operand 10 makes an int array. Any other code gives a marker string
        // instead of a type name.
        switch (type) {
            case 4:
                return "boolean";
            case 5:
                return "char";
            case 6:
                return "float";
            case 7:
                return "double";
            case 8:
                return "byte";
            case 9:
                return "short";
            case 10:
                return "int";
            case 11:
                return "long";
            default:
                return "invalid array type";
        }
    }
}
