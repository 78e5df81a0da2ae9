/*
 * Builds the instruction set once, in the constructor, and keeps each encoding under two keys. The
 * assembler looks up its text in a normal form, with any number replaced by its format, and gets
 * the encoding's index. The decoder looks up its first one or two code bytes. Each encoding gets a
 * renderer for its hex and text; for most this is a ColumnFormatter, and each call *rA and call
 * *(rA) pair shares one BranchRow.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The instruction set: one Instruction per encoding, each with the renderer of its hex and text.
 */
public class Program {

	/**
	 * Written with %% because the names are spliced into format strings; String.format turns them
	 * into %eax.
	 */
	static final String[] REGISTERS = {"%%eax", "%%ecx", "%%edx", "%%ebx", "%%esp", "%%ebp", "%%esi", "%%edi"};
	/**
	 * Index 0 is the unconditional form, and the index goes into the low bits of the code: "le" at
	 * 1 gives jle at 0x71.
	 */
	static final String[] CONDITIONS = {"", "le", "l", "e", "ne", "ge", "g"};
	static final String[] OPERATIONS = {"add", "sub", "and", "xor", "mul", "div", "mod"};
	/**
	 * The scale itself goes into the code's second nibble, and 0 means no scale in the text: scale
	 * 4 with %eax and %ebx gives 0x4403 and "%d(%%ebx,4)".
	 */
	static final int[] SCALES = {0, 1, 2, 4};

	private final List<Instruction> instructions = new ArrayList<Instruction>();
	// The index of each instruction by its text, as keyFor gives it.
	final Map<String, Integer> indexByText = new HashMap<String, Integer>();
	private final Map<Integer, Instruction> byCode = new HashMap<Integer, Instruction>();

	public Program() {
		add(0x00, 1, false, "halt");
		add(0x10, 1, false, "nop");
		add(0x90, 1, false, "ret");
		add(0xd0, 1, false, "leave");
		for (int c = 0; c < CONDITIONS.length; c++) {
			add(0x70 | c, 1, true, (c == 0 ? "jmp" : "j" + CONDITIONS[c]) + " 0x%x");
			// Code 0x2000|c<<8|a<<4|b: c=3, a=1, b=2 gives 0x2312, "cmove %%ecx, %%edx"; c=0 gives
			// rrmovl.
			for (int a = 0; a < REGISTERS.length; a++)
				for (int b = 0; b < REGISTERS.length; b++)
					add(0x2000 | c << 8 | a << 4 | b, 2, false, (c == 0 ? "rrmovl" : "cmov" + CONDITIONS[c]) + " " + REGISTERS[a] + ", " + REGISTERS[b]);
		}
		add(0x80, 1, true, "call 0x%x");
		for (int r = 0; r < REGISTERS.length; r++) {
			add(0x30f0 | r, 2, true, "irmovl $%d, " + REGISTERS[r]);
			// The register goes in the high nibble of the second byte with f below it: pushl %esp
			// is 0xa04f.
			add(0xa00f | r << 4, 2, false, "pushl " + REGISTERS[r]);
			add(0xb00f | r << 4, 2, false, "popl " + REGISTERS[r]);
			add(0xe0f0 | r, 2, true, "jmp %d(" + REGISTERS[r] + ")");
			add(0xe1f0 | r, 2, true, "jmp *%d(" + REGISTERS[r] + ")");
			// The operation goes in the first byte's low nibble: isubl on %edx is 0xc1f2.
			for (int f = 0; f < OPERATIONS.length; f++)
				add(0xc0f0 | f << 8 | r, 2, true, "i" + OPERATIONS[f] + "l $%d, " + REGISTERS[r]);
			// call *rA and call *(rA) share one renderer, which tells them by the ifun bit.
			String direct = "call *" + REGISTERS[r], indirect = "call *(" + REGISTERS[r] + ")";
			// The indirect form sets bit 8 of this code, so for %eax the two codes are 0xf00f and
			// 0xf10f.
			int code = 0xf00f | r << 4;
			BranchRow renderer = new BranchRow(this, 16, "%04x", "%s", String.format(direct), String.format(indirect),
					"%s", String.format("%04x", code), String.format("%04x", code | 0x100));
			renderer.setField(8, 1);
			add(new Instruction(code, 2, direct, renderer));
			// Both are added separately, so each has its own text key and code key even though
			// they share a renderer.
			add(new Instruction(code | 0x100, 2, indirect, renderer));
		}
		for (int a = 0; a < REGISTERS.length; a++) {
			for (int b = 0; b < REGISTERS.length; b++) {
				for (int f = 0; f < OPERATIONS.length; f++)
					add(0x6000 | f << 8 | a << 4 | b, 2, false, OPERATIONS[f] + "l " + REGISTERS[a] + ", " + REGISTERS[b]);
				for (int s : SCALES) {
					String address = "%d(" + REGISTERS[b] + (s == 0 ? "" : "," + s) + ")";
					add(0x4000 | s << 8 | a << 4 | b, 2, true, "rmmovl " + REGISTERS[a] + ", " + address);
					add(0x5000 | s << 8 | a << 4 | b, 2, true, "mrmovl " + address + ", " + REGISTERS[a]);
				}
			}
		}
	}

	/** An instruction whose hex is its code bytes and then its word, if it has one. */
	private void add(int code, int codeBytes, boolean word, String text) {
		// Width in bits: irmovl has 2 code bytes and a word, so 48 bits and primary "%04x%08x";
		// halt has 8 bits and "%02x".
		int bits = 8 * (codeBytes + (word ? 4 : 0));
		String primary = word ? String.format("%0" + 2 * codeBytes + "x", code) + "%08x" : "%0" + bits / 4 + "x";
		add(new Instruction(code, codeBytes, text, new ColumnFormatter(this, bits, primary, text, primary)));
	}

	private void add(Instruction instruction) {
		// The key holds % once, as a user types it, so "irmovl $%d, %%eax" is stored as "irmovl
		// $%d,%eax"; the value is the position that instructionByIndex reads.
		indexByText.put(keyFor(instruction.text.replace("%%", "%")), instructions.size());
		byCode.put(codeKey(instruction.code, instruction.codeBytes), instruction);
		instructions.add(instruction);
	}

	private static int codeKey(int code, int codeBytes) {
		// Bit 16 keeps the two lengths apart: one-byte nop stays 0x10, while two-byte 0x2001
		// becomes 0x12001.
		return codeBytes == 1 ? code : 0x10000 | code;
	}

	/** Assembly text in one form: single spaces, none after commas. */
	static String keyFor(String text) {
		// "addl   %eax,  %ebx" first becomes "addl %eax, %ebx" and then "addl %eax,%ebx"; a space
		// before a comma is kept.
		return text.trim().replaceAll("\\s+", " ").replaceAll(", ", ",");
	}

	/** The instruction whose code bytes start with first and second (-1 where there is none). */
	Instruction instructionByCode(int first, int second) {
		// One-byte codes win; the second byte is -1 at the last byte of the image, and then only a
		// one-byte code can match.
		Instruction i = byCode.get(codeKey(first, 1));
		if (i == null && second >= 0)
			i = byCode.get(codeKey(first << 8 | second, 2));
		return i;
	}

	public Instruction instructionByIndex(int index) {
		// An index outside the list gives null rather than an exception.
		return index >= 0 && index < instructions.size() ? instructions.get(index) : null;
	}

	public Instruction defaultInstruction() {
		// The first encoding added is halt, code 0x00.
		return instructions.get(0);
	}

	public BitValue defaultValue() {
		return new BitValue(8, 0);
	}

	public int signExtend(int value, int bits) {
		// Moves the field's top bit to bit 31, then shifts back arithmetically: value 0xff with 8
		// bits gives -1, and 0x7f gives 127.
		return value << (32 - bits) >> (32 - bits);
	}
}
