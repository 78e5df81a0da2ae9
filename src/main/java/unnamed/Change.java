/*
 * Records one edit a user made in a table: the table model it happened in, a description, the
 * cell's row and column, and its kind.
 */
package unnamed;

/**
 * An edit a user made in a table.
 */
public class Change {

    final BaseTableModel model;
    final String description;
    final int row, column;
    final ChangeKind kind;

    public Change(BaseTableModel model, String description, int row, int column, ChangeKind kind) {
        this.model = model;
        this.description = description;
        this.row = row;
        this.column = column;
        this.kind = kind;
    }
}
