/*
 * Which part of a row an edit touched: label, value or comment.
 */
package unnamed;

public enum ChangeKind {
    LABEL, VALUE, COMMENT
}
