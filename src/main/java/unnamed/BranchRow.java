package unnamed;

/**
 * Renders one operand as one of two texts, chosen by the sign of a bit field whose bounds come
 * from setIndices.
 */
public class BranchRow extends ColumnFormatter {
	String onText, offText, onAltText, offAltText;
	int startIndex, endIndex;
	final Program owner;

	public BranchRow(Program m, int columnIndex,
					 String primaryFormat, String secondaryFormat, String onText, String offText,
					 String tertiaryFormat, String onAltText, String offAltText) {
		super(m, columnIndex, primaryFormat, secondaryFormat, tertiaryFormat);
		owner = m;
		this.onText = onText;
		this.offText = offText;
		this.onAltText = onAltText;
		this.offAltText = offAltText;
	}

	/**
	 * Must be called before formatting; until then both bounds are 0.
	 */
	void setIndices(int startIndex, int endIndex) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	@Override
	public String formatSecondary(BitValue instruction, int address, int columnIndex) {
		// The field is sign-extended with endIndex, so a set top bit gives a negative arg and
		// selects offText.
		int arg = owner.signExtend(instruction.extract(startIndex, endIndex), endIndex);
		return String.format(secondaryFormat, (arg >= 0) ? onText : offText);
	}

	@Override
	public String formatTertiary(BitValue instruction, int address, int columnIndex) {
		int arg =  owner.signExtend(instruction.extract(startIndex, endIndex), endIndex);
		return String.format(tertiaryFormat, (arg >= 0) ? onAltText : offAltText);
	}
}
