/*
 * Holds a binary's instruction rows as a five column table: address, hex, label, assembly and
 * comment. When a row changes size, adjustRange calls syncRows, which removes the old rows the new
 * extent overlaps and decodes new rows until the old and new boundaries line up. Removed rows are
 * stored in lineMap by address and bits, so a later resync that decodes the same bits at the same
 * address gets their label and comment back.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class InstructionTableModel extends DataTableModel {

    private Map<RowKey, InstructionRow> lineMap = new HashMap<RowKey, InstructionRow>();

    public InstructionTableModel(Binary binary) {
        super(binary, Arch.INSTRUCTIONS);
    }

    @Override
    protected void fillRows(Vector<Row> modified, Vector<Row> source) {
        super.fillRows(modified, source);
        if (modified != null)
            for (Row l : modified)
                lineMap.put(new RowKey(this, l), (InstructionRow)l);
    }

    @Override
    Row createRow(int offset) {
        return InstructionRow.createEmpty(binary, offset, "", "");
    }

    @Override
    void adjustRange(Row row, int oldSize) {
        // The first offset is where the resized row now ends, and the second is where it used to
        // end. A row at 0x100 that grows from 2 to 4 bytes passes 0x104 and 0x102. One that
        // shrinks from 4 to 2 bytes passes 0x102 and 0x104.
        syncRows(row.getAddress() + row.getSize(), row.getAddress() + oldSize);
    }

    // Removes the old rows up to the first offset and decodes new rows until both offsets meet.
    void syncRows(int startOffsetA, int startOffsetB) {
        Vector<Row> newRows = new Vector<Row>();
        Vector<Row> removeRows = new Vector<Row>();
        String defaultLabel = "";
        String defaultComment = "";
        int maxOffset = (getStart() + getLength()) - 1;

        int endOffsetA = startOffsetA;
        int endOffsetB = startOffsetB;
        
        // Removal and decoding alternate until the two ends meet. With A at 0x104 and B at 0x102,
        // removing a 2-byte row at 0x102 moves B to 0x104 and the loop ends. If that row is 4
        // bytes, B moves to 0x106 and rows are decoded from 0x104.
        while (endOffsetA != endOffsetB) {
            while (endOffsetA > endOffsetB && endOffsetB <= maxOffset) {
                InstructionRow in = (InstructionRow)rowsByAddress.get(endOffsetB);
                // A gap in rowsByAddress stops the removal early.
                if (in == null) break;
                // The first non-empty label and the first non-empty comment among the removed rows
                // become the defaults for every decoded row.
                if (defaultLabel.equals("")) defaultLabel = in.getLabel();
                if (defaultComment.equals("")) defaultComment = in.getComment();
                removeRows.add(in);
                endOffsetB += in.getSize();
            }
            // Stops decoding once the new rows would pass the end of the range, and ends the resync
            // when a gap stopped the removal short of the new rows.
            if (endOffsetA > maxOffset || endOffsetA > endOffsetB) break;
            while (endOffsetA < endOffsetB) {
                InstructionRow il = InstructionRow.findAt(binary, endOffsetA, defaultLabel, defaultComment);
                if (il == null) il = InstructionRow.createEmpty(binary, endOffsetA, defaultLabel, defaultComment);
                InstructionRow remembered = lineMap.get(new RowKey(this, il));
                // A remembered row with the same address and bits overrides the defaults, but only
                // with a label or comment that is not empty.
                if (remembered != null) {
                    if (!remembered.getLabel().equals("")) il.setLabel(remembered.getLabel());
                    if (!remembered.getComment().equals("")) il.setComment(remembered.getComment());
                }
                endOffsetA += il.getSize();
                newRows.add(il);
            }
        }
        
        fillRows(removeRows, newRows);
        
        // Events cover the change in row count at the end of the table. If there are 10 rows after
        // the swap, 3 new rows and 1 removed row report rows 8 to 9 inserted. If there are 8 rows
        // after, 1 new row and 3 removed rows report rows 8 to 9 deleted.
        if (newRows.size() > removeRows.size())
            fireTableEvent(new TableEvent(EventType.ROWS_INSERTED, rows.size() - (newRows.size() - removeRows.size()), rows.size() - 1));
        else if (newRows.size() < removeRows.size())
            fireTableEvent(new TableEvent(EventType.ROWS_DELETED, rows.size(), (rows.size() + (removeRows.size() - newRows.size() - 1))));

        afterUpdate();
    }

    @Override
    boolean isEditableColumn(int columnIndex) {
        return columnIndex == 0 || columnIndex == 1 || columnIndex == 3;
    }

    @Override
    public int getDisplayColumn() {
        return 3;
    }

	@Override
	public Class getColumnClass(int columnIndex) {
		if (columnIndex == 0) {
			return Integer.class;
		} else if (columnIndex == 1) {
			return String.class;
        } else if (columnIndex == 2) {
            return LabelValue.class;
        } else if (columnIndex == 3) {
			return InstructionValue.class;
		} else if (columnIndex == 4) {
			return String.class;
		} else {
			throw new AssertionError();
		}
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex == 0) return "Addr";
        if (columnIndex == 1) return "Mac";
        if (columnIndex == 2) return "Label";
        if (columnIndex == 3) return "Asm";
        if (columnIndex == 4) return "Comment";
        throw new AssertionError();
    }

    @Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Row row = rows.get(rowIndex);
        // A missing row gives a null cell in every column.
        if (row == null) return null;
        if (columnIndex == 0) {
			return row.getAddress();
		} else if (columnIndex == 1) {
			return row.getHexValue();
        } else if (columnIndex == 2) {
            return new LabelValue(this, row.getAddress(), row.getLabel());
		} else if (columnIndex == 3) {
            return new InstructionValue(this, row.getAddress(), row.getLabel(), row.getText(), row.getComment());
		} else if (columnIndex == 4) {
			return row.getComment();
		} else {
			throw new AssertionError();
		}
	}

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            return false;
        } else if (columnIndex == 1) {
            return false;
        } else if (columnIndex == 2) {
            return true;
        } else if (columnIndex == 3) {
            return true;
        } else if (columnIndex == 4) {
            return true;
        } else {
            throw new AssertionError();
        }
    }

    @Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (rowIndex >= getRowCount()) {
            return;
        }
        Row row = rows.get(rowIndex);
        assert(row != null);
		if (columnIndex == 2) {
            String newLabel = ((LabelValue)value).toString().trim();
            if (!newLabel.equals(row.getLabel())) {
                // The change is recorded before the label is replaced. A trimmed label equal to
                // the current one does nothing.
                binary.recordChange(new Change(this, String.format("Label Change at 0x%x\n", row.getAddress()), rowIndex, columnIndex, ChangeKind.LABEL));
                binary.setModified(true);
                row.setLabel(newLabel);
                fireTableEvent(new TableEvent(EventType.WRITE_BY_USER, rowIndex, columnIndex));
            }
		} else if (columnIndex == 3) {
			InstructionValue in = (InstructionValue)value;
            // Unlike labels and comments, the row is not changed here and no write event is fired.
            // The text goes to binary.assemble at the row's address.
            if (in.hasChanged()) {
                binary.recordChange(new Change(this, String.format("Instruction Change at 0x%x\n", row.getAddress()), rowIndex, columnIndex, ChangeKind.VALUE));
                binary.assemble(row.getAddress(), row.getLabel(), in.toString(), row.getComment());
                binary.setModified(true);
            }
		} else if (columnIndex == 4) {
            // A new comment that trims to the current comment records no change.
            String newComment = ((String)value).trim();
            if (!newComment.equals(row.getComment())) {
                binary.recordChange(new Change(this, String.format("Comment Change at 0x%x\n", row.getAddress()), rowIndex, columnIndex, ChangeKind.COMMENT));
                row.setComment(newComment);
                binary.setModified(true);
                fireTableEvent(new TableEvent(EventType.WRITE_BY_USER, rowIndex, columnIndex));
            }
		} else {
			throw new AssertionError();
		}
	}
}
