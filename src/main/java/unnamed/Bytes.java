package unnamed;

/**
 * A sequence of bytes, most significant first.
 */
public class Bytes {

	private final int[] bytes;

	public Bytes(int[] bytes) {
		this.bytes = bytes;
	}

	public int asInt() {
		int value = 0;
		// Each entry adds its low byte: {0x12, 0x34} gives 0x1234, and past four bytes the first
		// ones are shifted out.
		for (int b : bytes)
			value = value << 8 | (b & 0xff);
		return value;
	}
}
