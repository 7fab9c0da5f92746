/*
 * Parses a JVM class file and writes a text listing of it next to the file. The constructor reads
 * the whole file through FileStore, then follows the class-file layout in order: header, constant
 * pool, class line, fields and methods. readConstantPool must run first, because every later name
 * comes from constant(), which resolves pool indexes through the parallel tags, refs, refs2 and
 * values arrays. Each Code attribute is loaded into the shared code array and turned into lines by
 * disassemble and switchCases. All output collects in out and is written only after the last
 * method. A bad magic number, an unknown pool tag, truncated input or a failed write ends in an
 * IOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Disassembles a class file into a plain-text listing written beside it at path + ".dis": the class
 * with its super class and interfaces, its fields, and its methods with their bytecode, one
 * instruction a line as "offset: mnemonic operands".
 */
public class ClassFileReader {

    /**
     * Mnemonics in opcode order, each followed by one space; the static block splits them so
     * OPCODES[op] is the name of opcode op. The trailing space lets the last name be found like
     * the others.
     */
    private static final String MNEMONICS = "nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 "
            + "iconst_4 iconst_5 lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 bipush sipush "
            + "ldc ldc_w ldc2_w iload lload fload dload aload iload_0 iload_1 iload_2 iload_3 lload_0 lload_1 "
            + "lload_2 lload_3 fload_0 fload_1 fload_2 fload_3 dload_0 dload_1 dload_2 dload_3 aload_0 aload_1 "
            + "aload_2 aload_3 iaload laload faload daload aaload baload caload saload istore lstore fstore "
            + "dstore astore istore_0 istore_1 istore_2 istore_3 lstore_0 lstore_1 lstore_2 lstore_3 fstore_0 "
            + "fstore_1 fstore_2 fstore_3 dstore_0 dstore_1 dstore_2 dstore_3 astore_0 astore_1 astore_2 "
            + "astore_3 iastore lastore fastore dastore aastore bastore castore sastore pop pop2 dup dup_x1 "
            + "dup_x2 dup2 dup2_x1 dup2_x2 swap iadd ladd fadd dadd isub lsub fsub dsub imul lmul fmul dmul idiv "
            + "ldiv fdiv ddiv irem lrem frem drem ineg lneg fneg dneg ishl lshl ishr lshr iushr lushr iand land "
            + "ior lor ixor lxor iinc i2l i2f i2d l2i l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl "
            + "fcmpg dcmpl dcmpg ifeq ifne iflt ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge "
            + "if_icmpgt if_icmple if_acmpeq if_acmpne goto jsr ret tableswitch lookupswitch ireturn lreturn "
            + "freturn dreturn areturn return getstatic putstatic getfield putfield invokevirtual "
            + "invokespecial invokestatic invokeinterface invokedynamic new newarray anewarray arraylength "
            + "athrow checkcast instanceof monitorenter monitorexit wide multianewarray ifnull ifnonnull "
            + "goto_w jsr_w ";
    /**
     * One slot per opcode from 0x00 to 0xC9; with fewer names in MNEMONICS, indexOf would return
     * -1 and substring would throw during class initialization.
     */
    private static final String[] OPCODES = new String[202];
    /**
     * Indexed by newarray's type code minus 4, so code 10 gives "int".
     */
    private static final String[] ARRAY_TYPES = {
        "boolean", "char", "float", "double", "byte", "short", "int", "long"
    };
    /**
     * Bit n of an access word is FLAGS[n], from bit 0 (0x001) public up to bit 11 (0x800) strict.
     */
    private static final String[] FLAGS = {
        "public", "private", "protected", "static", "final", "synchronized", "volatile", "transient",
        "native", "interface", "abstract", "strict"
    };

    static {
        int start = 0;
        for (int op = 0; op < OPCODES.length; op++) {
            int end = MNEMONICS.indexOf(' ', start);
            OPCODES[op] = MNEMONICS.substring(start, end);
            start = end + 1;
        }
    }

    /**
     * Parallel arrays indexed by constant-pool index: the entry's tag, its first and second
     * referenced indexes, and the text of Utf8 and numeric entries.
     */
    private int[] tags, refs, refs2;
    private String[] values;
    /**
     * Bytecode of the method being listed, replaced at each Code attribute.
     */
    private byte[] code;
    private StringBuffer out = new StringBuffer();

    public ClassFileReader(String path) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(FileStore.readFile(path)));
        if (in.readInt() != 0xCAFEBABE) {
            throw new IOException(path + " is not a class file");
        }
        in.readInt(); // minor and major version
        readConstantPool(in);
        int access = in.readUnsignedShort();
        // The mask keeps public, final, interface and abstract and drops the 0x20 bit, which means
        // something else on classes, so an access word of 0x21 prints just "public ".
        out.append(modifiers(access, 0x611)).append("class ").append(constant(in.readUnsignedShort()));
        int superClass = in.readUnsignedShort();
        // A zero index means the class names no super class.
        if (superClass != 0) {
            out.append(" extends ").append(constant(superClass));
        }
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            // The first interface is introduced by " implements " and the rest are joined with ",
            // ".
            out.append(i == 0 ? " implements " : ", ").append(constant(in.readUnsignedShort()));
        }
        out.append('\n');
        count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            // The masks drop bits whose meaning differs by member kind: for fields, 0xDF leaves
            // out 0x20 and everything above 0x80; for methods, 0xD3F leaves out 0x40, 0x80 and
            // 0x200.
            readMember(in, "field ", 0xDF);
        }
        count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            readMember(in, "method ", 0xD3F);
        }

        // A listing already there is replaced, as the editor's save does it.
        String listing = path + ".dis";
        if (FileStore.fileExists(listing)) {
            FileStore.deleteFile(listing);
        }
        // writeFile creates the file and reports failure by returning false, which is turned into
        // an IOException here.
        if (!FileStore.writeFile(listing, out.toString().getBytes("UTF-8"))) {
            throw new IOException("can't write " + listing);
        }
    }

    private void readConstantPool(DataInputStream in) throws IOException {
        // The stored count is one more than the last index; entry 0 never appears in the file, so
        // the loop starts at 1.
        int count = in.readUnsignedShort();
        tags = new int[count];
        refs = new int[count];
        refs2 = new int[count];
        values = new String[count];
        for (int i = 1; i < count; i++) {
            tags[i] = in.readUnsignedByte();
            switch (tags[i]) {
                case 1:
                    values[i] = in.readUTF();
                    break;
                case 3:
                    values[i] = "" + in.readInt();
                    break;
                case 4:
                    values[i] = in.readFloat() + "f";
                    break;
                case 5: // Long and Double take two slots
                    // The post-increment stores the value at i and steps past the second slot
                    // before the loop's own increment, so that slot keeps tag 0 and no value.
                    values[i++] = in.readLong() + "L";
                    break;
                case 6:
                    values[i++] = in.readDouble() + "d";
                    break;
                case 15: // MethodHandle: reference kind, then the reference
                    in.readUnsignedByte();
                    refs[i] = in.readUnsignedShort();
                    break;
                case 7: case 8: case 16: case 19: case 20:
                    refs[i] = in.readUnsignedShort();
                    break;
                case 9: case 10: case 11: case 12: case 17: case 18:
                    refs[i] = in.readUnsignedShort();
                    refs2[i] = in.readUnsignedShort();
                    break;
                // An unknown tag gives no entry length, so the rest of the file could not be read
                // in step.
                default:
                    throw new IOException("unknown constant tag " + tags[i]);
            }
        }
    }

    /** What a constant-pool entry names: a class, a field or method with its descriptor, a value. */
    private String constant(int i) {
        // Resolves recursively through refs: a Methodref gives its class name, a dot, then its
        // NameAndType as name, space and descriptor, such as
        // "javax/microedition/lcdui/Graphics.getFont ()Ljavax/microedition/lcdui/Font;".
        switch (tags[i]) {
            case 1: case 3: case 4: case 5: case 6:
                return values[i];
            case 8:
                return "\"" + constant(refs[i]) + "\"";
            case 9: case 10: case 11:
                return constant(refs[i]) + "." + constant(refs2[i]);
            case 12:
                return constant(refs[i]) + " " + constant(refs2[i]);
            case 17: case 18: // Dynamic and InvokeDynamic: bootstrap method index, name and type
                // The bootstrap method index is printed as a number after '#' and is not resolved.
                return "#" + refs[i] + ":" + constant(refs2[i]);
            default: // Class, MethodHandle, MethodType, Module, Package
                return constant(refs[i]);
        }
    }

    /**
     * Lists, in FLAGS order, each flag set in both access and mask, each followed by a space; with
     * none set it returns "".
     */
    private static String modifiers(int access, int mask) {
        StringBuffer s = new StringBuffer();
        for (int bit = 0; bit < FLAGS.length; bit++) {
            if ((access & mask & (1 << bit)) != 0) {
                s.append(FLAGS[bit]).append(' ');
            }
        }
        return s.toString();
    }

    private void readMember(DataInputStream in, String kind, int mask) throws IOException {
        int access = in.readUnsignedShort();
        String name = constant(in.readUnsignedShort());
        // Writes a line such as "method public static drawText (...)V": kind, modifiers, name, a
        // space, then the descriptor.
        out.append(kind).append(modifiers(access, mask)).append(name).append(' ')
                .append(constant(in.readUnsignedShort())).append('\n');
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            // length counts the bytes after the attribute's six-byte name-and-length header.
            String attribute = constant(in.readUnsignedShort());
            int length = in.readInt();
            if (attribute.equals("Code")) {
                in.readInt(); // max stack and max locals
                code = new byte[in.readInt()];
                in.readFully(code);
                disassemble();
                // The 8 covers the max-stack, max-locals and code-length fields; what remains, the
                // exception table and the Code attribute's own attributes, is skipped.
                in.skipBytes(length - 8 - code.length);
            } else {
                in.skipBytes(length);
            }
        }
    }

    private int u1(int p) {
        return code[p] & 0xFF;
    }

    private int s2(int p) {
        // The cast to short sign-extends, so bytes 0xFF 0xF6 give -10, as branch offsets need.
        return (short) ((code[p] << 8) | (code[p + 1] & 0xFF));
    }

    private int u2(int p) {
        return s2(p) & 0xFFFF;
    }

    private int s4(int p) {
        // Joins two unsigned halves; the high half's top bit lands in the int's sign bit, so
        // negative offsets come out right.
        return (u2(p) << 16) | u2(p + 2);
    }

    /**
     * Walks the code one instruction at a time. Each case sets the operand text and next, the
     * start of the following instruction, from that opcode's operand length. Opcodes with no case
     * have no operands and advance by one byte.
     */
    private void disassemble() {
        int pc = 0;
        while (pc < code.length) {
            int op = u1(pc);
            int next = pc + 1;
            String operands = "";
            if (op == 0x10) { // bipush
                operands = "" + code[pc + 1];
                next = pc + 2;
            } else if (op == 0x11) { // sipush
                operands = "" + s2(pc + 1);
                next = pc + 3;
            } else if (op == 0x12) { // ldc
                // ldc's pool index is a single unsigned byte; ldc_w and ldc2_w use two bytes and
                // are handled by a later case.
                operands = constant(u1(pc + 1));
                next = pc + 2;
            } else if ((op >= 0x15 && op <= 0x19) || (op >= 0x36 && op <= 0x3a) || op == 0xa9) {
                operands = "" + u1(pc + 1); // loads, stores and ret take a local index
                next = pc + 2;
            } else if (op == 0x84) { // iinc
                // A local index, then a signed byte constant, so a stored 0xFF prints as -1.
                operands = u1(pc + 1) + " " + code[pc + 2];
                next = pc + 3;
            } else if ((op >= 0x99 && op <= 0xa8) || op == 0xc6 || op == 0xc7) {
                // Targets are printed as absolute offsets: a goto at 42 with offset 12 prints "42:
                // goto 54".
                operands = "" + (pc + s2(pc + 1)); // branches
                next = pc + 3;
            } else if (op == 0xc8 || op == 0xc9) { // goto_w, jsr_w
                operands = "" + (pc + s4(pc + 1));
                next = pc + 5;
            } else if (op == 0xaa || op == 0xab) {
                // The switch header goes on its own line and its cases on indented lines; continue
                // skips the common output, since switchCases has already returned the next offset.
                out.append(pc).append(": ").append(OPCODES[op]).append('\n');
                pc = switchCases(op, pc);
                continue;
            } else if (op == 0xbc) { // newarray
                operands = ARRAY_TYPES[u1(pc + 1) - 4];
                next = pc + 2;
            } else if (op == 0xc5) { // multianewarray
                // A class constant, then a one-byte dimension count, four bytes in all.
                operands = constant(u2(pc + 1)) + " " + u1(pc + 3);
                next = pc + 4;
            } else if (op == 0xb9 || op == 0xba) { // invokeinterface, invokedynamic
                operands = constant(u2(pc + 1));
                // Both carry two more bytes after the pool index, so each instruction is five
                // bytes long.
                next = pc + 5;
            } else if (op == 0x13 || op == 0x14 || (op >= 0xb2 && op <= 0xb8) || op == 0xbb || op == 0xbd
                    || op == 0xc0 || op == 0xc1) {
                operands = constant(u2(pc + 1)); // constant-pool operands
                next = pc + 3;
            } else if (op == 0xc4) { // wide: the next opcode with a two-byte index
                // The wrapped opcode is printed after "wide" with a two-byte local index; wide
                // iinc adds a signed two-byte constant, making six bytes, as in "36: wide iinc 0
                // 1000".
                op = u1(pc + 1);
                operands = OPCODES[op] + " " + u2(pc + 2);
                next = pc + 4;
                if (op == 0x84) {
                    operands += " " + s2(pc + 4);
                    next = pc + 6;
                }
                // Restored so the line's mnemonic is "wide", not the wrapped opcode's.
                op = 0xc4;
            }
            out.append(pc).append(": ").append(OPCODES[op]);
            if (operands.length() > 0) {
                out.append(' ').append(operands);
            }
            out.append('\n');
            pc = next;
        }
    }

    /** Lists a tableswitch's or lookupswitch's cases and default; returns the next offset. */
    private int switchCases(int op, int pc) {
        // Pads from the byte after the opcode up to a multiple of four: a lookupswitch at 8 has
        // padding at 9 to 11 and its default offset at 12.
        int p = (pc + 4) & ~3; // the operands start at the next multiple of four
        // Every offset is relative to the switch opcode's own pc.
        int defaultTarget = pc + s4(p);
        if (op == 0xaa) {
            int high = s4(p + 8);
            p += 12;
            // p - 8 is the low bound, just past the default; one four-byte offset follows for each
            // key from low to high inclusive, so low 1 and high 3 give three case lines.
            for (int key = s4(p - 8); key <= high; key++, p += 4) {
                out.append("    ").append(key).append(": ").append(pc + s4(p)).append('\n');
            }
        } else {
            // A pair count comes next, then that many key-and-offset pairs of eight bytes each;
            // two pairs after a default at 12 end at 36.
            int pairs = s4(p + 4);
            p += 8;
            for (int i = 0; i < pairs; i++, p += 8) {
                out.append("    ").append(s4(p)).append(": ").append(pc + s4(p + 4)).append('\n');
            }
        }
        out.append("    default: ").append(defaultTarget).append('\n');
        // p now points just past the last case, which is the next instruction's offset.
        return p;
    }
}
