package unnamed;

/**
 * One value of a pipeline register, with the value it takes in a bubble.
 */
public class Signal {

    final int bubble;
    private int value;

    Signal(int bubble) {
        this.bubble = bubble;
        value = bubble;
    }

    public int get() {
        return value;
    }

    public void set(long value) {
        // The cast keeps the low 32 bits; anything above them is dropped.
        this.value = (int) value;
    }
}
