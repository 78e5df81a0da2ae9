package unnamed;

/**
 * A register id outside 0..7.
 */
public class LookupException extends CpuException {

    /**
     * ExecutionException may wrap it as its cause.
     */
    public LookupException(int id) {
        super("no register " + id);
    }
}
