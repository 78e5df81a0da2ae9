package unnamed;

/**
 * A change of a table: a range of rows, or for WRITE_BY_USER a row and a column.
 */
public class TableEvent {

    final EventType type;
    /**
     * For WRITE_BY_USER these carry a row and a column instead of a range.
     */
    final int first, last;

    public TableEvent(EventType type, int first, int last) {
        this.type = type;
        this.first = first;
        this.last = last;
    }
}
