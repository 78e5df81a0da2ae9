/*
 * Identifies a row by address and bit value. The owning model has no part in equals or hashCode,
 * so keys from different models with the same address and bits are equal.
 */
package unnamed;

class RowKey {
    final InstructionTableModel owner;
    private int address;
    private BitValue value;

    public RowKey(InstructionTableModel m, Row line) {
        owner = m;
        address = line.getAddress();
        value = line.getValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RowKey)) return false;
        RowKey l = (RowKey)obj;
        return address == l.address && value.equals(l.value);
    }

    @Override
    public int hashCode() {
        return address + value.hashCode();
    }
}
