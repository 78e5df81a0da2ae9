/*
 * The table events that BaseTableModel.fireTableEvent turns into Swing notifications.
 */
package unnamed;

public enum EventType {
    ROWS_INSERTED, ROWS_DELETED, ROWS_UPDATED, WRITE_BY_USER
}
