package unnamed;

/**
 * Default renderer: each text is the primary, secondary or tertiary format applied to the field
 * extracted at (address, columnIndex).
 */
public class ColumnFormatter implements Renderer {
	int columnIndex;
	String primaryFormat, secondaryFormat, tertiaryFormat;
    final Program owner;

    public ColumnFormatter(Program m, int columnIndex,
						   String primaryFormat, String secondaryFormat, String tertiaryFormat) {
        owner = m;
		this.columnIndex = columnIndex;
		this.primaryFormat = primaryFormat;
		this.secondaryFormat = secondaryFormat;
		this.tertiaryFormat = tertiaryFormat;
	}

	/**
	 * Hooks for subclasses; mapFirst adjusts a raw value when a cell is built, mapSecond adjusts
	 * it before display.
	 */
	int mapFirst(int value, int address) { return value; }
	int mapSecond(int value, int address) { return value; }

	@Override
	public String formatPrimary(BitValue instruction, int address, int columnIndex) {
		// The field is read with this.columnIndex, while the parameter columnIndex is only passed
		// through as the second format argument.
		return String.format(primaryFormat,
				instruction.extract(address, this.columnIndex),
				columnIndex);
	}
	
	@Override
	public String formatSecondary(BitValue instruction, int address, int columnIndex) {
		int value = instruction.extract(address, this.columnIndex);
		// mapSecond receives the parameter columnIndex, not the address.
		return String.format(secondaryFormat, mapSecond(value, columnIndex));
	}

	@Override
	public String formatTertiary(BitValue instruction, int address, int columnIndex) {
		int value = instruction.extract(address, this.columnIndex);
		return String.format(tertiaryFormat, mapSecond(value, columnIndex));
	}
	
	@Override
	public BitValue createCell(Bytes memory, int address) {
		return new BitValue(columnIndex, mapFirst(memory.asInt(), address));
	}

    @Override
    public BitValue cellAt(Location location) {
        return location.read(columnIndex);
    }

	@Override
	public int getColumn() {
		return columnIndex;
	}
	
	/**
	 * The column is a width in bits, so 32 gives 4 bytes; widths that are not a multiple of 8 are
	 * truncated.
	 */
	@Override
	public int getByteSize() {
		return getColumn() / 8;
	}

	@Override
	public int checkSelf(Renderer r) {
		// Only valid when a renderer is checked against itself.
		assert (r == this);
		return 0;
	}

    @Override
    public Renderer asType(Class type) {
        // Returns null rather than throwing when this renderer is not of the requested type.
        if (type.isInstance(this))
            return this;
        return null;
    }
}
