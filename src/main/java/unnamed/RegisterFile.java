package unnamed;

/**
 * The eight registers %eax %ecx %edx %ebx %esp %ebp %esi %edi.
 */
public class RegisterFile {

    /**
     * Register ids run 0 to 7 in the order listed above.
     */
    private final int[] values = new int[8];

    public int read(int id) {
        check(id);
        return values[id];
    }

    public void write(int id, int value) {
        check(id);
        values[id] = value;
    }

    private void check(int id) {
        // Any id outside 0 to 7 throws LookupException, for reads and writes alike.
        if (id < 0 || id >= values.length)
            throw new LookupException(id);
    }
}
