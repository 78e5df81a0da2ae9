package unnamed;

/**
 * Default renderer: each text is the primary, secondary or tertiary format applied to the field
 * of width bits extracted at the offset.
 */
public class ColumnFormatter implements Renderer {
	int width;
	String primaryFormat, secondaryFormat, tertiaryFormat;
    final Program owner;

    public ColumnFormatter(Program m, int width,
						   String primaryFormat, String secondaryFormat, String tertiaryFormat) {
        owner = m;
		this.width = width;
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
	public String formatPrimary(BitValue instruction, int offset, int address) {
		return String.format(primaryFormat,
				instruction.extract(offset, width),
				address);
	}
	
	@Override
	public String formatSecondary(BitValue instruction, int offset, int address) {
		int value = instruction.extract(offset, width);
		return String.format(secondaryFormat, mapSecond(value, address));
	}

	@Override
	public String formatTertiary(BitValue instruction, int offset, int address) {
		int value = instruction.extract(offset, width);
		return String.format(tertiaryFormat, mapSecond(value, address));
	}
	
	@Override
	public BitValue createCell(Bytes memory, int address) {
		return new BitValue(width, mapFirst(memory.asInt(), address));
	}

    @Override
    public BitValue cellAt(Location location) {
        return location.read(width);
    }

	@Override
	public int getWidth() {
		return width;
	}
	
	/**
	 * The width is in bits, so 32 gives 4 bytes; widths that are not a multiple of 8 are
	 * truncated.
	 */
	@Override
	public int getByteSize() {
		return getWidth() / 8;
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
