package unnamed;

import javax.swing.table.AbstractTableModel;

/**
 * A table over a binary; the binary has it update after every write.
 */
public abstract class BaseTableModel extends AbstractTableModel {

    /**
     * Repaints every row. Binary.write calls this after each write, so subclasses may override it
     * to report narrower changes.
     */
    void update() {
        fireTableDataChanged();
    }

    /**
     * Maps a TableEvent to the matching fire method; for the row events first and last are
     * inclusive row indices.
     */
    void fireTableEvent(TableEvent event) {
        switch (event.type) {
            case ROWS_INSERTED:
                fireTableRowsInserted(event.first, event.last);
                break;
            case ROWS_DELETED:
                fireTableRowsDeleted(event.first, event.last);
                break;
            case ROWS_UPDATED:
                fireTableRowsUpdated(event.first, event.last);
                break;
            case WRITE_BY_USER:
                // first is the row and last the column of the cell the user wrote
                fireTableCellUpdated(event.first, event.last);
                break;
        }
    }
}
