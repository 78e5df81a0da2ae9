/*
 * Thrown for an invalid instruction or register, naming the step; the second constructor keeps the
 * failed register lookup as its cause.
 */
package unnamed;

/**
 * An invalid instruction or register.
 */
public class ExecutionException extends CpuException {

    public ExecutionException(MicroStep step) {
        super("invalid instruction or register in " + step);
    }

    public ExecutionException(MicroStep step, LookupException cause) {
        this(step);
        initCause(cause);
    }
}
