package unnamed;

/**
 * A value of a given width in bits; its bits are counted from the least significant.
 */
public class BitValue {

	private final int width;
	private final long bits;

	public BitValue(int width, long bits) {
		this.width = width;
		// Bits above the width are dropped here, so equal values of one width compare equal.
		this.bits = bits & mask(width);
	}

	private static long mask(int length) {
		// Shifting a long by 64 shifts by 0, so 64 bits and up take all ones; mask(8) is 0xff.
		return length >= 64 ? -1L : (1L << length) - 1;
	}

	public int width() {
		return width;
	}

	public long toLong() {
		return bits;
	}

	/** The length bits from offset up, as an int. */
	public int extract(int offset, int length) {
		return (int) ((bits >>> offset) & mask(length));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BitValue)) return false;
		BitValue b = (BitValue) obj;
		return width == b.width && bits == b.bits;
	}

	@Override
	public int hashCode() {
		return 31 * width + Long.hashCode(bits);
	}
}
