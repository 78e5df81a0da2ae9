package unnamed;

/**
 * Renders one operand as one of two texts, chosen by the sign of a bit field whose bounds come
 * from setField.
 */
public class BranchRow extends ColumnFormatter {
	String onText, offText, onAltText, offAltText;
	int fieldOffset, fieldLength;
	final Program owner;

	public BranchRow(Program m, int width,
					 String primaryFormat, String secondaryFormat, String onText, String offText,
					 String tertiaryFormat, String onAltText, String offAltText) {
		super(m, width, primaryFormat, secondaryFormat, tertiaryFormat);
		owner = m;
		this.onText = onText;
		this.offText = offText;
		this.onAltText = onAltText;
		this.offAltText = offAltText;
	}

	/**
	 * Must be called before formatting; until then both bounds are 0.
	 */
	void setField(int fieldOffset, int fieldLength) {
		this.fieldOffset = fieldOffset;
		this.fieldLength = fieldLength;
	}

	@Override
	public String formatSecondary(BitValue instruction, int offset, int address) {
		// The field is sign-extended with fieldLength, so a set top bit gives a negative arg and
		// selects offText.
		int arg = owner.signExtend(instruction.extract(fieldOffset, fieldLength), fieldLength);
		return String.format(secondaryFormat, (arg >= 0) ? onText : offText);
	}

	@Override
	public String formatTertiary(BitValue instruction, int offset, int address) {
		int arg =  owner.signExtend(instruction.extract(fieldOffset, fieldLength), fieldLength);
		return String.format(tertiaryFormat, (arg >= 0) ? onAltText : offAltText);
	}
}
