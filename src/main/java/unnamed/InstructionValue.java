package unnamed;

/**
 * The assembly cell of a row, as the table shows it and the cell editor hands it back.
 */
public class InstructionValue {

    final DataTableModel model;
    final int address;
    final String label, text, comment;

    public InstructionValue(DataTableModel model, int address, String label, String text, String comment) {
        this.model = model;
        this.address = address;
        this.label = label;
        this.text = text;
        this.comment = comment;
    }

    /** True when the text differs from the text of the row at the address. */
    boolean hasChanged() {
        // There must be a row at the address, or this throws.
        return !text.equals(model.rowsByAddress.get(address).getText());
    }

    @Override
    public String toString() {
        return text;
    }
}
