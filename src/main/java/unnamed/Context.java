package unnamed;

/**
 * The machine a step runs on: its memory and its register file.
 */
public class Context {

    final Binary memory;
    /**
     * Steps built on the same context share these registers and this memory.
     */
    final RegisterFile registers = new RegisterFile();

    public Context(Binary memory) {
        this.memory = memory;
    }
}
