package unnamed;

/**
 * An address of a binary, read as a big-endian value.
 */
public class Location {

	private final Binary binary;
	private final int address;

	public Location(Binary binary, int address) {
		this.binary = binary;
		this.address = address;
	}

	/** The bytes at the address as a value of the given width; bytes past the end read 0. */
	public BitValue read(int bits) {
		long value = 0;
		for (int i = 0; i < bits / 8; i++) {
			int a = address + i;
			// Out-of-range bytes read 0 rather than fault: 16 bits read at a last byte of 0xab
			// give 0xab00.
			value = value << 8 | (a >= 0 && a < binary.getLength() ? binary.byteAt(a) : 0);
		}
		return new BitValue(bits, value);
	}
}
