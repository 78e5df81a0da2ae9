package unnamed;

/**
 * One encoding of the instruction set: its code bytes, optionally followed by a 4-byte word, and
 * the text the assembler reads (a format with one number where it has a word).
 */
public class Instruction {

	final int code;
	final int codeBytes;
	final String text;
	private final Renderer renderer;

	Instruction(int code, int codeBytes, String text, Renderer renderer) {
		this.code = code;
		this.codeBytes = codeBytes;
		this.text = text;
		this.renderer = renderer;
	}

	public Renderer getRenderer() {
		return renderer;
	}

	boolean hasWord() {
		// True when the renderer's width exceeds the code bytes, that is, when a 4-byte word
		// follows.
		return renderer.getWidth() > 8 * codeBytes;
	}

	/** The value of this instruction: its code bytes followed by the operand word. */
	public BitValue decode(Bytes operand, int address) {
		// irmovl with code 0x30f0 and word 5 gives 0x30f000000005 at 48 bits.
		long bits = hasWord() ? (long) code << 32 | (operand.asInt() & 0xffffffffL) : code;
		return new BitValue(renderer.getWidth(), bits);
	}
}
