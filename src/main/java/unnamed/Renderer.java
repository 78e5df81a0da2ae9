package unnamed;

/**
 * Renders the value of an instruction: primary is its hex, secondary its assembly text, tertiary
 * the bytes shown in the disassembly.
 */
public interface Renderer {

	/**
	 * Each format takes the instruction with its offset and address; the three strings differ only
	 * in what they render.
	 */
	String formatPrimary(BitValue instruction, int offset, int address);

	String formatSecondary(BitValue instruction, int offset, int address);

	String formatTertiary(BitValue instruction, int offset, int address);

	BitValue createCell(Bytes memory, int address);

	BitValue cellAt(Location location);

	/** The width of the value in bits. */
	int getWidth();

	int getByteSize();

	int checkSelf(Renderer r);

	/**
	 * AssemblerTest shows that a BranchRow is used as a Renderer.
	 */
	Renderer asType(Class type);
}
