package unnamed;

/**
 * The halt instruction reached write-back: the normal end of a run.
 */
public class InterruptException extends CpuException {

    /**
     * The message is always "halt", which Main.run reports as the end of the run.
     */
    public InterruptException(MicroStep step) {
        super("halt");
    }
}
