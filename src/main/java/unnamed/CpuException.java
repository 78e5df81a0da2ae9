package unnamed;

/**
 * How a run ends: the halt instruction, a memory fault or an invalid instruction or register.
 */
public class CpuException extends RuntimeException {

    /**
     * Main.run ends a run on any subclass and shows its message.
     */
    public CpuException(String message) {
        super(message);
    }
}
