/*
 * Holds one data row whose value is a bit field read from memory or built from an int, and renders
 * it as a .byte, .word or .long directive. cachedText keeps the last text from the binary's data
 * formatter, and change checks compare a fresh rendering against it.
 */
package unnamed;

public class DataDirective extends Row {

	String cachedText = null;

	DataDirective(Binary binary, int address, BitValue value, String label, String comment) {
		super(binary, address, value, label, comment);
    }

    public static DataDirective ofByteOffset(Binary binary, int address, int byteCount, String label, String comment) {
        // Reads 8 * byteCount bits at address, so a byteCount of 4 gives a 32 bit value.
        return new DataDirective(binary, address, new Location(binary, address).read(8 * byteCount), label, comment);
    }

    public static DataDirective ofSized(Binary binary, int address, int data, int size, String label, String comment) {
        // The int goes through binary.orderBytes for size bytes before it is wrapped, so a size of
        // 2 gives a 16 bit value.
        return new DataDirective(binary, address, new BitValue(8 * size, binary.orderBytes(data, size)), label, comment);
    }

    public static DataDirective ofLong(Binary binary, int address, int data, String label, String comment) {
        return ofSized(binary, address, data, 4, label, comment);
    }

    @Override
    public void copyFrom(Row r) {
        super.copyFrom(r);
        this.cachedText = ((DataDirective)r).cachedText;
    }

	String formatData(BitValue b) {
		String text = null;
		if (b.width() == 8) {
			text = String.format(".byte 0x%x", binary.orderBytes((int)b.toLong(), 1));
		} else if (b.width() == 16) {
			text = String.format(".word 0x%x", binary.orderBytes((int)b.toLong(), 2));
		} else if (b.width() == 32) {
			text = String.format(".long 0x%x", binary.orderBytes((int)b.toLong(), 4));
		} else {
			// Any width other than 8, 16 or 32 trips the assertion, and returns null when
			// assertions are off.
			assert(false);
		}
		return text;
	}

	@Override
	public String getText() {
	    return formatData(value);
	}

    @Override
    String getOperandText() {
        return formatData(readValue());
    }

	@Override
	public String getHexValue() {
		// one hex digit per four bits, zero padded
		String f = String.format("%%0%dx", value.width() / 4);
		return String.format(f, value.toLong());
	}

	String computeText() {
        cachedText = binary.dataFormatter().format(binary.orderBytes((int)value.toLong(), getSize()));
		return cachedText;
	}

	@Override
	boolean applyChange() {
        // The first call has no cached text, so it compares against the empty string. Each call
        // caches the new text, so hasChanged, which delegates here, also refreshes the cache, and
        // a second call with no change returns false.
        String before = cachedText != null ? cachedText : "";
        String after = computeText();
        if (after == null)
            after = "";
		if (!before.trim().equals(after.trim())) {
			return true;
		} else {
			return false;
		}
	}

    @Override
    boolean hasChanged() {
        return applyChange();
    }
}
