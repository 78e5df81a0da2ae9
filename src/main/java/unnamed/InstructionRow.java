/*
 * Pairs the bit value at an address with the Instruction whose renderer turns it into hex,
 * assembly and tertiary text. getText and getOperandText overwrite cachedText, so applyChange and
 * hasChanged capture the pending text first and compare it with a fresh rendering. A pending edit
 * is written back through binary.assemble.
 */
package unnamed;

public class InstructionRow extends Row {

	private Instruction provider;
	private String cachedText;

	InstructionRow(Binary binary, Integer address, Instruction provider, BitValue value, String label, String comment) {
		super(binary, address, value, label, comment);
		assert (value != null);
		this.provider = provider;
        cachedText = null;
		// Renders once so that cachedText starts as the current text, which later change checks
		// use as their baseline.
		getText();
	}

	@Override
	boolean applyChange() {
        // This is read before getText in the condition runs, because getText replaces cachedText
        // with the current rendering.
        String toWrite = cachedText;
		if (cachedText != null && !cachedText.equals(getText())) {
			writeText(toWrite);
			return true;
		}
		return false;
	}

    @Override
    boolean hasChanged() {
        // getText overwrites cachedText, so the pending text is put back for applyChange.
        String pending = cachedText;
        if (cachedText == null || cachedText.equals(getText()))
            return false;
        cachedText = pending;
        return true;
    }

	public static InstructionRow findAt(Binary program, int offset, String label, String comment) {
		Instruction provider = program.instructionAt(offset);
		if (provider != null) {
			// Reads as many bits as the renderer's width at offset. A null result means no
			// instruction is found there.
			BitValue b = new Location(program, offset).read(provider.getRenderer().getWidth());
			return new InstructionRow(program, offset, provider, b, label, comment);
		}
		return null;
	}

    @Override
    public void copyFrom(Row r) {
        super.copyFrom(r);
        InstructionRow ir = (InstructionRow)r;
        provider = ir.provider;
        cachedText = ir.cachedText;
    }

    public static InstructionRow createEmpty(Binary program, int offset, String label, String comment) {
        return new InstructionRow(program, offset, program.defaultInstruction(), program.defaultValue(), label, comment);
    }

	public static InstructionRow findByIndex(Binary program, int offset, int index, int[] bytes, String label, String comment) {
		Instruction provider = program.instructionByIndex(index);
		if (provider != null) {
			// The value is decoded from the caller's bytes, not read from the binary.
			BitValue b = provider.decode(new Bytes(bytes), offset);
			return new InstructionRow(program, offset, provider, b, label, comment);
		}
		return null;
	}

    @Override
    boolean refresh() {
        boolean changed = super.refresh();
        if (changed) {
            // The instruction is looked up again only when the base refresh reports a change. If
            // none is found, the old value stays.
            provider = binary.instructionAt(address);
            if (provider != null)
                value = new Location(binary, address).read(provider.getRenderer().getWidth());
        }
        return changed;
    }

    private void writeText(String data) {
		try {
            binary.assemble(address, label, data, comment);
            // cachedText takes the written text only after assembly succeeds. An AssemblyException
            // becomes an AssertionError.
            cachedText = data;
		} catch (AssemblyException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String getText() {
        cachedText = (provider != null) ? provider.getRenderer().formatSecondary(value, 0, address) : "";
        return cachedText;
	}

    @Override
    String getOperandText() {
        // Works like getText but renders readValue() instead of the stored value.
        cachedText =  provider != null ? provider.getRenderer().formatSecondary(readValue(), 0, address) : "";
        return cachedText;
    }

	String getBytesText() {
		return (provider != null) ? provider.getRenderer().formatTertiary(value, 0, address) : "";
	}

	@Override
	public String getHexValue() {
		return (provider != null) ? provider.getRenderer().formatPrimary(value, 0, address) : "?";
	}
}
