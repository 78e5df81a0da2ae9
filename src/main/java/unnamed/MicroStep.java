package unnamed;

/**
 * The base of the three CPUs: the pipeline registers under every name the steps use, the hooks
 * the steps override, and the clock. F holds the predicted address, f..w are the outputs and
 * inputs of fetch, decode, execute, memory and write-back.
 */
public abstract class MicroStep {

    private final String name;
    final Context context;
    final RegisterFile registers;

    final Latch fetchIn = new Latch();
    /**
     * Each latch has several names, which all refer to one object.
     */
    final Latch fetch = new Latch(), fetchLatch = fetch;
    final Latch idOut = new Latch(), decoded = idOut, decodeLatch = idOut;
    final Latch operands = new Latch(), issueLatch = operands;
    final Latch aluIn = new Latch(), executeIn = aluIn, executeLatch = aluIn;
    final Latch aluOut = new Latch(), executeOut = aluOut, executeResult = aluOut;
    final Latch memIn = new Latch(), memoryIn = memIn, memoryLatch = memIn;
    final Latch memOut = new Latch(), memoryOut = memOut, memoryResult = memOut;
    final Latch wbIn = new Latch(), writebackIn = wbIn, writeBackLatch = wbIn;
    final Latch commitState = new Latch(), writebackOut = commitState, retireLatch = commitState;
    final Latch ccIn = new Latch(), flagsIn = ccIn, flags = ccIn;
    final Latch ccOut = new Latch(), flagsOut = ccOut, flagsNext = ccOut;

    public MicroStep(String name, Context context) {
        this.name = name;
        this.context = context;
        registers = context.registers;
        // This is static, so it follows the last step constructed.
        MemoryAccess.memory = context.memory;
    }

    /** Every latch to a bubble, flags and registers 0, next fetch at address 0. */
    protected void reset() {
        // fetchIn is reset too, so predictedPc starts at its bubble value 0.
        for (Latch l : new Latch[] {fetchIn, fetch, idOut, operands, aluIn, aluOut, memIn, memOut, wbIn, commitState, ccIn, ccOut})
            l.reset();
        for (int i = 0; i < Program.REGISTERS.length; i++)
            registers.write(i, 0);
    }

    protected void prepare() {
        reset();
    }

    protected void tick() {
        runCycle();
    }

    /** One cycle: the stages from write-back back to fetch, the hazards, then the clock. */
    protected void runCycle() {
        writeBack();
        accessMemory();
        execute();
        decode();
        fetch();
        // Runs after every stage and before clock, which acts on the stall and bubble flags set
        // here.
        detectHazards();
        clock();
    }

    private void clock() {
        // fetchIn is never clocked whole; only predictedPc moves, and only when fetch is not
        // stalled.
        if (!fetchIn.stall)
            fetchIn.predictedPc.set(fetch.predictedPc.get());
        // Cleared here, since Latch.clock, which clears the others, never runs for fetchIn.
        fetchIn.stall = false;
        // The flags of an instruction cancelled in execute are dropped.
        if (!memIn.takesBubble())
            ccIn.clock(ccOut);
        wbIn.clock(memOut);
        // memIn is clocked after ccIn, because the guard on ccIn reads memIn's flags, which clock
        // clears.
        memIn.clock(aluOut);
        aluIn.clock(operands);
        idOut.clock(fetch);
    }

    protected void writeBack() {}
    protected void accessMemory() {}
    protected void execute() {}
    protected void decode() {}
    protected void fetch() {}
    protected void detectHazards() {}
    protected void selectPc() {}

    @Override
    public String toString() {
        // The name is what the CPU choice shows.
        return name;
    }
}
