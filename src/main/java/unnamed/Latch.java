package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A pipeline register. Each field is declared once; the names the three steps give it are
 * aliases of the same Signal. stall and hold keep the latch at the clock; bubble, flush and
 * flushed load a bubble, a nop.
 */
public class Latch {

    /**
     * Every latch adds its signals in the same order, so clock pairs signal i of one latch with
     * signal i of another. Aliases add none.
     */
    private final List<Signal> signals = new ArrayList<Signal>();

    boolean stall, hold, bubble, flush, flushed;

    /**
     * The argument is the value a bubble loads; 15 lies outside the register ids 0..7.
     */
    final Signal status = signal(1);
    final Signal pc = signal(0);
    final Signal iCode = signal(1), icode = iCode, kind = iCode, opHigh = iCode;
    final Signal iFun = signal(0), ifun = iFun, sub = iFun, opLow = iFun;
    final Signal rA = signal(15), regA = rA;
    final Signal rB = signal(15), regB = rB;
    final Signal valC = signal(0), imm = valC;
    final Signal valP = signal(0), nextPc = valP;
    final Signal predictedPc = signal(0);
    final Signal srcA = signal(15), indexA = srcA;
    final Signal srcB = signal(15), indexB = srcB;
    final Signal dstE = signal(15), destE = dstE;
    final Signal dstM = signal(15), destM = dstM;
    final Signal valA = signal(0), valueA = valA;
    final Signal valB = signal(0), valueB = valB;
    final Signal valE = signal(0), result = valE;
    final Signal valM = signal(0), value = valM;
    final Signal cnd = signal(0), condition = cnd;
    final Signal flags = signal(0), bits = flags;

    private Signal signal(int bubbleValue) {
        Signal s = new Signal(bubbleValue);
        signals.add(s);
        return s;
    }

    /** True when the latch loads a bubble at this clock. */
    boolean takesBubble() {
        // stall and hold win over a bubble request.
        return !stall && !hold && (bubble || flush || flushed);
    }

    /** Takes every signal of the stage output, unless it is kept or takes a bubble. */
    void clock(Latch output) {
        // A kept latch leaves every signal as it is.
        if (!stall && !hold) {
            for (int i = 0; i < signals.size(); i++) {
                Signal s = signals.get(i);
                s.set(takesBubble() ? s.bubble : output.signals.get(i).get());
            }
        }
        // Every request lasts one clock and must be set again for the next.
        stall = hold = bubble = flush = flushed = false;
    }

    void reset() {
        bubble = true;
        stall = hold = false;
        // With bubble set, every signal takes its bubble value, so the latch passed in is never
        // read.
        clock(this);
    }
}
