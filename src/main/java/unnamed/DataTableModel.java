package unnamed;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The rows over one region of a binary: Addr, Mac, Label, Data, Comment, read-only. The
 * constructor only registers it; rows come as the binary is written.
 */
public class DataTableModel extends BaseTableModel {

    final Binary binary;
    final Arch arch;
    final Vector<Row> rows = new Vector<Row>();
    /**
     * The TreeMap keeps rows in address order; rows is rebuilt from it, so row index follows
     * address.
     */
    final Map<Integer, Row> rowsByAddress = new TreeMap<Integer, Row>();

    public DataTableModel(Binary binary, Arch arch) {
        this.binary = binary;
        this.arch = arch;
        // From here on every Binary.write calls update.
        binary.addView(this);
    }

    int getStart() {
        return binary.regionStart(arch);
    }

    int getLength() {
        // This is 0 while the region has no line yet.
        return binary.regionEnd(arch) - getStart();
    }

    Row createRow(int offset) {
        // Rows are made with a size argument of 4 and an empty label and comment; update sets the
        // label and comment from the binary.
        return DataDirective.ofByteOffset(binary, offset, 4, "", "");
    }

    /** Takes the removed rows out and puts the added ones in, in address order. */
    protected void fillRows(Vector<Row> removed, Vector<Row> added) {
        if (removed != null)
            for (Row r : removed)
                rowsByAddress.remove(r.getAddress());
        if (added != null)
            for (Row r : added)
                rowsByAddress.put(r.getAddress(), r);
        rows.clear();
        // The list is rebuilt whole, so the indices of rows after an insertion shift.
        rows.addAll(rowsByAddress.values());
    }

    /** Called when a row's size changed from oldSize. */
    void adjustRange(Row row, int oldSize) {
    }

    /** Rows moved: repaint them all. */
    void afterUpdate() {
        fireTableDataChanged();
    }

    boolean isEditableColumn(int columnIndex) {
        return false;
    }

    public int getDisplayColumn() {
        // The Data column.
        return 3;
    }

    /** Adds rows for the bytes the region has grown by, then re-reads every row. */
    @Override
    void update() {
        Vector<Row> added = new Vector<Row>();
        // Continues after the last row; with no rows it starts at the region start.
        int offset = rows.isEmpty() ? getStart() : rows.lastElement().getAddress() + rows.lastElement().getSize();
        // Each row must have a positive size, or this loop does not end.
        while (offset < getStart() + getLength()) {
            Row row = createRow(offset);
            row.setLabel(binary.labelAt(offset));
            row.setComment(binary.commentAt(offset));
            added.add(row);
            offset += row.getSize();
        }
        if (!added.isEmpty()) {
            fillRows(null, added);
            // The added rows start past the last row, so they sit at the end of the list.
            fireTableEvent(new TableEvent(EventType.ROWS_INSERTED, rows.size() - added.size(), rows.size() - 1));
        }
        // A copy, because adjustRange may change the rows while they are walked.
        for (Row row : new Vector<Row>(rows)) {
            // Skips a row that an earlier adjustRange replaced or removed.
            if (rowsByAddress.get(row.getAddress()) != row)
                continue;
            int oldSize = row.getSize();
            row.refresh();
            if (row.getSize() != oldSize)
                adjustRange(row, oldSize);
            if (row.hasChanged()) {
                // Looked up after adjustRange, which may have moved the row.
                int index = rows.indexOf(row);
                fireTableEvent(new TableEvent(EventType.ROWS_UPDATED, index, index));
            }
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return 5;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // An index outside 0..4 throws.
        return new String[] {"Addr", "Mac", "Label", "Data", "Comment"}[columnIndex];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Row row = rows.get(rowIndex);
        switch (columnIndex) {
            case 0: return row.getAddress();
            case 1: return row.getHexValue();
            case 2: return row.getLabel();
            case 3: return row.getText();
            default: return row.getComment();
        }
    }
}
