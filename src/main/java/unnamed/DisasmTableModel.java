/*
 * Shows a binary as a read-only table with three columns and one row per unit of the binary's
 * length: the row index as the address, the assembly text, and the renderer's tertiary text.
 */
package unnamed;

public class DisasmTableModel extends BaseTableModel {

    Binary document;

    public DisasmTableModel(Binary doc) {
        document = doc;
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0) return "Address";
        if (column == 1) return "Asm";
        return "Dsc";
    }

    @Override
    public int getRowCount() {
        return document.getLength();
    }

    @Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			return rowIndex;
		} else if (columnIndex == 1) {
            if (rowIndex >= 0) {
                try {
                    // findAt returns null where no instruction is found, and the exception this
                    // causes, like any other, gives an empty cell.
                    return InstructionRow.findAt(document, rowIndex, "", "").getText();
                } catch (Exception e) {
                    return "";
                }
            } else {
                // A negative index renders the binary's default instruction at offset 0.
                return InstructionRow.createEmpty(document, 0, "", "").getText();
            }
        } else {
            if (rowIndex >= 0) {
                try {
                    return InstructionRow.findAt(document, rowIndex, "", "").getBytesText();
                } catch (Exception e) {
                    return "";
                }
            } else {
                return InstructionRow.createEmpty(document, 0, "", "").getText();
            }
        }
	}

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // No cell can be edited, and setValueAt ignores what it is given.
        return false;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
    }
}
