package unnamed;

/**
 * The kinds of region of a binary: lines assembled as instructions, and as data directives.
 */
public enum Arch {
    /**
     * Binary keeps one start and end per kind, and each assembled line widens the span of its own
     * kind.
     */
    INSTRUCTIONS, DATA
}
