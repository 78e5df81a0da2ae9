package unnamed;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The program image: its bytes, the label and comment of each address, the span of each region,
 * the recorded changes, and the table models that show it.
 */
public class Binary extends Program {

	/**
	 * Data directives take hex only; .byte, .word and .long are 1, 2 and 4 bytes.
	 */
	private static final Pattern DIRECTIVE = Pattern.compile("\\.(byte|word|long)\\s+0x([0-9a-fA-F]+)");
	// The numbers an instruction text may hold, and the format each stands for.
	private static final Pattern[] NUMBERS = {Pattern.compile("0x([0-9a-fA-F]+)"), Pattern.compile("(-?\\d+)")};
	/**
	 * PLACES[i] takes the place of a match of NUMBERS[i] to rebuild the key an instruction was
	 * stored under.
	 */
	private static final String[] PLACES = {"0x%x", "%d"};

	private byte[] bytes = new byte[0];
	private final Map<Integer, String> labels = new HashMap<Integer, String>();
	private final Map<Integer, String> comments = new HashMap<Integer, String>();
	// Start and end of each region.
	private final Map<Arch, int[]> regions = new EnumMap<Arch, int[]>(Arch.class);
	final List<Change> changes = new ArrayList<Change>();
	boolean modified;
	/**
	 * Every view is told to update after each write, in the order added.
	 */
	private final List<BaseTableModel> views = new ArrayList<BaseTableModel>();

	public int getLength() {
		return bytes.length;
	}

	int byteAt(int address) {
		return bytes[address] & 0xff;
	}

	String labelAt(int address) {
		return labels.getOrDefault(address, "");
	}

	String commentAt(int address) {
		return comments.getOrDefault(address, "");
	}

	int regionStart(Arch arch) {
		int[] r = regions.get(arch);
		return r == null ? 0 : r[0];
	}

	int regionEnd(Arch arch) {
		int[] r = regions.get(arch);
		return r == null ? 0 : r[1];
	}

	void addView(BaseTableModel view) {
		views.add(view);
	}

	/** The instruction at the offset, or null where none decodes or it runs past the end. */
	public Instruction instructionAt(int offset) {
		if (offset < 0 || offset >= bytes.length)
			return null;
		// At the last byte the second code byte is -1, so only a one-byte code can match there.
		Instruction i = instructionByCode(byteAt(offset), offset + 1 < bytes.length ? byteAt(offset + 1) : -1);
		// An instruction whose bytes would run past the image counts as none.
		return i != null && offset + i.getRenderer().getByteSize() <= bytes.length ? i : null;
	}

	/** Writes the value's bytes, most significant first, then has every view update. */
	public void write(int address, BitValue value) {
		int size = value.width() / 8;
		// Writing past the end grows the image to fit; any bytes skipped over are 0.
		if (address + size > bytes.length)
			bytes = Arrays.copyOf(bytes, address + size);
		for (int i = 0; i < size; i++)
			bytes[address + i] = (byte) (value.toLong() >>> 8 * (size - 1 - i));
		for (BaseTableModel view : views)
			view.update();
	}

	/** Assembles one instruction or data directive at the address and returns its row. */
	public Row assemble(int address, String label, String text, String comment) {
		Row row;
		Arch arch;
		Matcher directive = DIRECTIVE.matcher(text.trim());
		if (directive.matches()) {
			int size = "byte".equals(directive.group(1)) ? 1 : "word".equals(directive.group(1)) ? 2 : 4;
			long data = parseNumber(directive.group(2), 16);
			// The value must fit the size: .byte 0x100 gives 0x100 >>> 8 = 1 and is refused.
			if (data >>> 8 * size != 0)
				throw new AssemblyException("number too large: " + text.trim());
			row = DataDirective.ofSized(this, address, (int) data, size, label, comment);
			arch = Arch.DATA;
		} else {
			// The exact text is tried first, so instructions without a number match directly.
			String line = keyFor(text);
			Integer index = indexByText.get(line);
			long word = 0;
			// Hex is tried before decimal because the decimal pattern would take the 0 of 0x10.
			// Only the first number is replaced: "irmovl $5, %eax" becomes the key "irmovl
			// $%d,%eax".
			for (int i = 0; index == null && i < NUMBERS.length; i++) {
				Matcher number = NUMBERS[i].matcher(line);
				if (number.find()) {
					index = indexByText.get(line.substring(0, number.start()) + PLACES[i] + line.substring(number.end()));
					if (index != null)
						word = parseNumber(number.group(1), i == 0 ? 16 : 10);
				}
			}
			if (index == null)
				throw new AssemblyException("unknown instruction: " + text.trim());
			// The word splits big-endian: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, and a decimal
			// -1 gives four 0xff.
			int[] operand = {(int) (word >>> 24) & 0xff, (int) (word >>> 16) & 0xff, (int) (word >>> 8) & 0xff, (int) word & 0xff};
			row = InstructionRow.findByIndex(this, address, index, operand, label, comment);
			arch = Arch.INSTRUCTIONS;
		}
		// Label and comment are stored before the write, even when empty, so views that update on
		// it can read them.
		labels.put(address, label);
		comments.put(address, comment);
		// The region grows to cover the new row before the write, since the data table adds rows
		// up to the region end.
		int[] region = regions.get(arch);
		int end = address + row.getSize();
		regions.put(arch, region == null ? new int[] {address, end} : new int[] {Math.min(region[0], address), Math.max(region[1], end)});
		write(address, row.getValue());
		return row;
	}

	/** A word in the given radix: decimal as an int, hex as 32 bits. */
	private static long parseNumber(String digits, int radix) {
		try {
			// Decimal keeps its sign within int range. Hex takes up to 8 digits and is masked, so
			// 0xffffffff stays 4294967295, not -1.
			return radix == 10 ? Integer.parseInt(digits) : Integer.parseUnsignedInt(digits, 16) & 0xffffffffL;
		} catch (NumberFormatException e) {
			throw new AssemblyException("bad number: " + digits);
		}
	}

	/** The low size bytes of data, as they are: the byte order is big-endian. */
	public int orderBytes(int data, int size) {
		// Size 4 is kept apart because 1 << 32 is 1 for an int, which would give a mask of 0. For
		// size 2, 0x12345 becomes 0x2345.
		return size >= 4 ? data : data & ((1 << 8 * size) - 1);
	}

	public NumberFormat dataFormatter() {
		return NumberFormat.getIntegerInstance();
	}

	public void recordChange(Change change) {
		changes.add(change);
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
