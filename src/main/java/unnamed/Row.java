package unnamed;

/**
 * A row of a table: the value at an address of the binary, with its label and comment.
 */
public abstract class Row {

	final Binary binary;
	int address;
	BitValue value;
	String label;
	String comment;

	Row(Binary binary, int address, BitValue value, String label, String comment) {
		this.binary = binary;
		this.address = address;
		this.value = value;
		this.label = label;
		this.comment = comment;
	}

	abstract boolean applyChange();

	abstract boolean hasChanged();

	public abstract String getText();

	abstract String getOperandText();

	public abstract String getHexValue();

	/**
	 * The address is copied too, so this row then points where r does; binary is final and stays
	 * as it was.
	 */
	public void copyFrom(Row r) {
		address = r.address;
		value = r.value;
		label = r.label;
		comment = r.comment;
	}

	/** The bytes now under the row, at its width. */
	BitValue readValue() {
		// Reads at the current value's width, so a refresh never grows or shrinks the row; value
		// must not be null here.
		return new Location(binary, address).read(value.width());
	}

	/** Re-reads the bytes under the row; true when they changed. */
	boolean refresh() {
		BitValue now = readValue();
		// Compared by equals, so re-reading identical bytes counts as unchanged.
		boolean changed = !now.equals(value);
		value = now;
		return changed;
	}

	public int getAddress() {
		return address;
	}

	public BitValue getValue() {
		return value;
	}

	public int getSize() {
		// Width is in bits, so 32 gives 4; a width that is not a multiple of 8 is rounded down.
		return value.width() / 8;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
