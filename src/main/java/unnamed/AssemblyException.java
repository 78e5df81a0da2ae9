package unnamed;

/**
 * Text the assembler does not know, or a number it cannot take.
 */
public class AssemblyException extends RuntimeException {

	/**
	 * Main.assemble rethrows it with the 1-based line number put in front of the message.
	 */
	public AssemblyException(String message) {
		super(message);
	}
}
