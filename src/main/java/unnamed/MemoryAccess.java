package unnamed;

/**
 * Access to the memory of the context of the last step made. An address outside the image
 * throws HaltException.
 */
public class MemoryAccess {

    /**
     * Each MicroStep constructor sets this, and all steps share it, so it is the binary of the
     * last step built.
     */
    static Binary memory;

    /** The count bytes at the address, one Signal each. */
    public static Signal[] read(int address, int count) {
        check(address, count);
        Signal[] bytes = new Signal[count];
        for (int i = 0; i < count; i++)
            bytes[i] = new Signal(memory.byteAt(address + i));
        return bytes;
    }

    public static int readWord(int address) {
        int word = 0;
        for (Signal b : read(address, 4))
            word = word << 8 | b.get();
        return word;
    }

    public static void write(int address, int value) {
        check(address, 4);
        memory.write(address, new BitValue(32, value));
    }

    private static void check(int address, int count) {
        // Allows addresses up to length - count: with 10 bytes, a word may start at 0..6. This
        // keeps write from growing the image.
        if (address < 0 || address > memory.getLength() - count)
            throw new HaltException();
    }
}
