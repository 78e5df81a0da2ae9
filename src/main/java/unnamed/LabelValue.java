package unnamed;

/**
 * The label cell of a row, as the table shows it and the cell editor hands it back.
 */
public class LabelValue {

    final DataTableModel model;
    final int address;
    final String label;

    /**
     * The new label the editor returns for the row at the address.
     */
    public LabelValue(DataTableModel model, int address, String label) {
        this.model = model;
        this.address = address;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
