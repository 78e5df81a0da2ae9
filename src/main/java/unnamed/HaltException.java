package unnamed;

/**
 * A memory access outside the image.
 */
public class HaltException extends CpuException {

    /**
     * MemoryAccess throws this before any out-of-range read or write.
     */
    public HaltException() {
        super("memory fault");
    }
}
