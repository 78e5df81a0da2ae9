/*
 * Simulates one cycle of a five-stage pipelined processor: fetch reads and checks variable-length
 * instructions from memory, decode picks register indices and reads operands with forwarding,
 * execute runs the ALU and the condition test, accessMemory performs stores and loads, and
 * writeBack commits registers. Stages share state only through pipeline register objects inherited
 * from MicroStep, each stage reading its In register and filling its Out register. detectHazards
 * sets stall and bubble flags, while predictPc guesses the next fetch address and selectPc
 * overrides that guess from later stages. Status values 1 (normal), 2 (halt), 3 (invalid or failed
 * lookup) and 4 (interrupt) travel with each instruction and become exceptions only in writeBack.
 */
package unnamed;

public class InstructionStepper extends MicroStep {


    public InstructionStepper(String name, Context context) {
        super(name, context);
    }


    @Override
    protected void prepare() {
        // Delegates to the inherited reset; detectHazards only ever sets stall and bubble flags to
        // true and never clears them.
        reset();
    }

    // Decides which pipeline registers stall or receive a bubble in this cycle.
    @Override
    protected void detectHazards() throws CpuException {
        // Only the first matching branch applies, so this test outranks the load-use stall below.
        // A kind-7 instruction in execute with condition 0 was fetched along predictPc's imm
        // guess, so the two younger instructions in decode and execute are bubbled, and selectPc
        // fetches its nextPc once it reaches memory. Sub 0 always yields condition 1, so for a
        // status-1 instruction this fires only with sub 1 to 6.
        if (executeIn.kind.get() == 7 && executeOut.condition.get() == 0) {
            decoded.bubble = true; executeIn.bubble = true;
        } else if (operands.indexA.get() != 15 && operands.indexA.get() == executeIn.destM.get() || operands.indexB.get() != 15 && operands.indexB.get() == executeIn.destM.get()) {
            // && binds tighter than ||, so either source index matching the execute stage's destM
            // triggers this. destM holds a word loaded only in accessMemory, and resolveRegister
            // never forwards from executeIn.destM, so the reader holds in decode for one cycle
            // while execute gets a bubble. Index 15 means no register and is excluded.
            fetchIn.stall = true; decoded.stall = true; executeIn.bubble = true;
        } else if (decoded.kind.get() == 15 && decoded.sub.get() == 0) {
            // A kind-15 sub-0 target is executeIn.valueA, which selectPc uses only once the
            // instruction is in execute, so fetch holds and decode gets a bubble instead of
            // passing on the guessed nextPc.
            fetchIn.stall = true; decoded.bubble = true;
        } else if (decoded.kind.get() == 14 && decoded.sub.get() == 0 || executeIn.kind.get() == 14 && decoded.sub.get() == 0) {
            // A kind-14 sub-0 target is memoryIn.result, known only in the memory stage, so fetch
            // holds while the instruction is still earlier.
            fetchIn.stall = true; decoded.bubble = true;
        } else if (decoded.kind.get() != 9 && executeIn.kind.get() != 9 && memoryIn.kind.get() != 9) {
            // Kinds 14 and 15 with sub 1 take their target from a loaded word that selectPc reads
            // from writebackIn.value, so fetch holds while one sits in decode, execute or memory.
            if (((decoded.kind.get() == 14 || decoded.kind.get() == 15) && decoded.sub.get() == 1) ||
                    ((executeIn.kind.get() == 14 || executeIn.kind.get() == 15) && executeIn.sub.get() == 1) ||
                    ((memoryIn.kind.get() == 14 || memoryIn.kind.get() == 15) && memoryIn.sub.get() == 1)) {
                fetchIn.stall = true; decoded.bubble = true;
            }
        } else {
            // Reached when kind 9 is in decode, execute or memory; its target is also the loaded
            // word read from writebackIn.value.
            fetchIn.stall = true; decoded.bubble = true;
        }
    }

    // Chooses the address of the instruction to fetch next.
    @Override
    protected void selectPc() {
        // Tests run in order and the first match wins. Kind 15 sub 0 fetches next from its
        // register-A value read in decode.
        if (executeIn.kind.get() == 15 && executeIn.sub.get() == 0) {
            fetch.pc.set(executeIn.valueA.get());
        } else if (memoryIn.kind.get() == 7 && memoryIn.sub.get() != 0 && memoryIn.condition.get() == 0) {
            fetch.pc.set(memoryIn.nextPc.get());
        } else if (memoryIn.kind.get() == 14 && memoryIn.sub.get() == 0) {
            // result is valueB + imm from execute; for example regB holding 0x200 and imm 0x10
            // make fetch continue at 0x210.
            fetch.pc.set(memoryIn.result.get());
        } else if (writebackIn.kind.get() == 9 || ((writebackIn.kind.get() == 14 || writebackIn.kind.get() == 15) && writebackIn.sub.get() == 1)) {
            // writebackIn.value is the word accessMemory loaded: for kind 9 at register 4's old
            // value, for kind 14 sub 1 at valueB + imm, for kind 15 sub 1 at register A's value.
            fetch.pc.set(writebackIn.value.get());
        } else {
            // No correction applies, so fetch follows the guess predictPc stored in an earlier
            // fetch.
            fetch.pc.set(fetchIn.predictedPc.get());
        }
    }

    /**
     * Kinds 7 and 8 guess their imm word as the target and every other valid kind guesses the
     * fall-through nextPc. Any non-1 status, including halt and interrupt, points the guess back
     * at the same pc. Only kind 7 is ever corrected, by selectPc's memory-stage check.
     */
    private void predictPc() throws CpuException {
        if (fetch.status.get() == 1) {
            switch (fetch.opHigh.get()) {
                case 0b1000:
                case 0b0111:
                    fetch.predictedPc.set(fetch.imm.get());
                    break;
                default:
                    fetch.predictedPc.set(fetch.nextPc.get());
                    break;
            }
        } else {
            fetch.predictedPc.set(fetch.pc.get());
        }
    }

    /**
     * selectPc picks the address, the first byte yields kind and sub, then validity, registers,
     * imm and length are derived; predictPc runs last even after a HaltException.
     */
    @Override
    protected void fetch() throws CpuException {
        try {
            selectPc();

            // Both nibbles come from the same byte at pc; for example 0x61 gives kind 6 and sub 1.
            fetch.opHigh.set(MemoryAccess.read(fetch.pc.get(), 1)[0].get() >>> 4);
            fetch.opLow.set(MemoryAccess.read(fetch.pc.get(), 1)[0].get() & 0xf);
            // Each kind admits a fixed set of sub values: status 1 marks a valid pair and status 3
            // an invalid one. For example kind 4 accepts sub 0, 1, 2 and 4 but not 3.
            switch (fetch.opHigh.get()) {
                case 0b0000:
                case 0b0001:
                case 0b0011:
                case 0b1000:
                case 0b1001:
                case 0b1010:
                case 0b1011:
                case 0b1101:
                    switch (fetch.opLow.get()) {
                        case 0b0000:
                            fetch.status.set(1L);
                            break;
                        default:
                            fetch.status.set(3L);
                            break;
                    }
                    break;
                case 0b0010:
                case 0b0111:
                    switch (fetch.opLow.get()) {
                        case 0b0000:
                        case 0b0001:
                        case 0b0010:
                        case 0b0011:
                        case 0b0100:
                        case 0b0101:
                        case 0b0110:
                            fetch.status.set(1L);
                            break;
                        default:
                            fetch.status.set(3L);
                            break;
                    }
                    break;
                case 0b0100:
                case 0b0101:
                    switch (fetch.opLow.get()) {
                        case 0b0000:
                        case 0b0001:
                        case 0b0010:
                        case 0b0100:
                            fetch.status.set(1L);
                            break;
                        default:
                            fetch.status.set(3L);
                            break;
                    }
                    break;
                case 0b0110:
                case 0b1100:
                    switch (fetch.opLow.get()) {
                        case 0b0000:
                        case 0b0001:
                        case 0b0010:
                        case 0b0011:
                        case 0b0100:
                        case 0b0101:
                        case 0b0110:
                            fetch.status.set(1L);
                            break;
                        default:
                            fetch.status.set(3L);
                            break;
                    }
                    break;
                case 0b1110:
                case 0b1111:
                    switch (fetch.opLow.get()) {
                        case 0b0000:
                        case 0b0001:
                            fetch.status.set(1L);
                            break;
                        default:
                            fetch.status.set(3L);
                            break;
                    }
                    break;
                default:
                    fetch.status.set(3L);
                    break;
            }

            // Only status-1 instructions set regA, regB, imm and nextPc; otherwise these keep
            // their earlier values, and decode clears all indices for such an instruction.
            if (fetch.status.get() == 1) {
                switch (fetch.opHigh.get()) {
                    case 0b0000:
                        fetch.regA.set(15);
                        // Kind 0 decodes as valid but is turned into status 4 at once, which leads
                        // writeBack to throw InterruptException.
                        fetch.status.set(4L);
                        break;
                    case 0b0010:
                    case 0b0100:
                    case 0b0101:
                    case 0b0110:
                    case 0b1010:
                    case 0b1011:
                    case 0b1111:
                        // The byte after the opcode holds two register ids: its upper nibble is
                        // regA and its lower nibble regB.
                        fetch.regA.set(MemoryAccess.read(fetch.pc.get() + 1, 1)[0].get() >>> 4);
                        break;
                    default:
                        fetch.regA.set(15);
                        break;
                }

                switch (fetch.opHigh.get()) {
                    case 0b0010:
                    case 0b0011:
                    case 0b0100:
                    case 0b0101:
                    case 0b0110:
                    case 0b1100:
                    case 0b1110:
                        fetch.regB.set(MemoryAccess.read(fetch.pc.get() + 1, 1)[0].get() & 0xf);
                        break;
                    default:
                        fetch.regB.set(15);
                        break;
                }
                // imm is a 4-byte word, read after the register byte at pc + 2 or, for kinds 7 and
                // 8, which have no register byte, right after the opcode at pc + 1.
                switch (fetch.opHigh.get()) {
                    case 0b0011:
                    case 0b0100:
                    case 0b0101:
                    case 0b1100:
                    case 0b1110:
                        fetch.imm.set(MemoryAccess.readWord(fetch.pc.get() + 2));
                        break;
                    case 0b0111:
                    case 0b1000:
                        fetch.imm.set(MemoryAccess.readWord(fetch.pc.get() + 1));
                        break;
                    default:
                        fetch.imm.set(0);
                        break;
                }

                // nextPc is pc plus the instruction length: 1 for opcode only, 2 with a register
                // byte, 6 with register byte and word, 5 with word only. For example kind 3 at
                // 0x100 reads imm from 0x102 and gets nextPc 0x106. All 16 kinds are listed, so
                // the default cannot be reached.
                switch (fetch.opHigh.get()) {
                    case 0b0000:
                    case 0b0001:
                    case 0b1001:
                    case 0b1101:
                        fetch.nextPc.set(fetch.pc.get() + 1);
                        break;
                    case 0b0010:
                    case 0b0110:
                    case 0b1010:
                    case 0b1011:
                    case 0b1111:
                        fetch.nextPc.set(fetch.pc.get() + 2);
                        break;
                    case 0b0011:
                    case 0b0100:
                    case 0b0101:
                    case 0b1100:
                    case 0b1110:
                        fetch.nextPc.set(fetch.pc.get() + 6);
                        break;
                    case 0b0111:
                    case 0b1000:
                        fetch.nextPc.set(fetch.pc.get() + 5);
                        break;
                    default:
                        throw new AssertionError();
                }
            }
        } catch (HaltException halt) {
            // A HaltException from any memory read marks status 2; predictPc below then aims the
            // guess at this same pc.
            fetch.status.set(2L);
        }
        predictPc();
    }

    // Reads a register, preferring values still in flight in later stages.
    private int resolveRegister(int id) throws CpuException, LookupException {
        // 15 means no register and reads as 0; testing it first also keeps a destination of 15 in
        // later stages from ever matching.
        if (id == 15) {
            return 0;
        }

        // Sources are checked youngest first, so when several in-flight instructions write one
        // register the most recent value wins. destE counts only with condition 1, so a kind-2
        // instruction whose condition failed is skipped.
        if (id == executeIn.destE.get() && executeOut.condition.get() == 1) {
            return executeOut.result.get();
        }
        // In the memory stage destM is checked before destE; for kind 11 with regA 4 both name
        // register 4 and the loaded word wins, matching writeBack, which writes destM after destE.
        if (id == memoryIn.destM.get()) {
            return memoryOut.value.get();
        }
        if (id == memoryIn.destE.get() && memoryIn.condition.get() == 1) {
            return memoryIn.result.get();
        }
        if (id == writebackIn.destM.get()) {
            return writebackIn.value.get();
        }

        if (id == writebackIn.destE.get() && writebackIn.condition.get() == 1) {
            return writebackIn.result.get();
        }

        // No in-flight producer matched, so the register file is read; a LookupException is turned
        // into status 3 by decode.
        return registers.read(id);
    }

    /**
     * Copies the fields that pass through unchanged, maps the kind to source indices and
     * destinations, then reads valueA and valueB through resolveRegister.
     */
    @Override
    protected void decode() throws CpuException {
        operands.status.set(decoded.status.get());
        operands.kind.set(decoded.kind.get());
        operands.sub.set(decoded.sub.get());
        operands.imm.set(decoded.imm.get());
        operands.nextPc.set(decoded.nextPc.get());

        if (decoded.status.get() == 1) {
            try {
                switch (decoded.kind.get()) {
                    case 0b0010:
                    case 0b0100:
                    case 0b0110:
                    case 0b1010:
                    case 0b1111:
                        operands.indexA.set(decoded.regA.get());
                        break;
                    // Kinds 9, 11 and 13 read register 4 as valueA, which accessMemory uses as
                    // their load address.
                    case 0b1001:
                    case 0b1011:
                    case 0b1101:
                        operands.indexA.set(4L);
                        break;
                    default:
                        operands.indexA.set(15L);
                        break;
                }
                switch (decoded.kind.get()) {
                    case 0b0100:
                    case 0b0101:
                    case 0b0110:
                    case 0b1100:
                    case 0b1110:
                        operands.indexB.set(decoded.regB.get());
                        break;
                    // These kinds use register 4 as the ALU's left operand, to which execute adds
                    // 4 or -4.
                    case 0b1000:
                    case 0b1001:
                    case 0b1010:
                    case 0b1011:
                    case 0b1101:
                    case 0b1111:
                        operands.indexB.set(4L);
                        break;
                    default:
                        operands.indexB.set(15L);
                        break;
                }
                // Kinds 2, 3, 6 and 12 send the ALU result to regB; the register-4 kinds write
                // their adjusted register 4 back.
                switch (decoded.kind.get()) {
                    case 0b0010:
                    case 0b0011:
                    case 0b0110:
                    case 0b1100:
                        operands.destE.set(decoded.regB.get());
                        break;
                    case 0b1000:
                    case 0b1001:
                    case 0b1010:
                    case 0b1011:
                    case 0b1101:
                    case 0b1111:
                        operands.destE.set(4L);
                        break;
                    default:
                        operands.destE.set(15L);
                        break;
                }
                // Kinds 5 and 11 load into regA and kind 13 into register 5; the rest load nothing
                // into a register.
                switch (decoded.kind.get()) {
                    case 0b0101:
                    case 0b1011:
                        operands.destM.set(decoded.regA.get());
                        break;
                    case 0b1101:
                        operands.destM.set(5L);
                        break;
                    default:
                        operands.destM.set(15L);
                        break;
                }

                try {
                    operands.valueA.set(resolveRegister(operands.indexA.get()));
                    operands.valueB.set(resolveRegister(operands.indexB.get()));

                } catch (LookupException lookup) {
                    // A failed register read becomes status 3 through the outer catch.
                    throw new ExecutionException(this, lookup);
                }

            } catch (ExecutionException execFault) {
                operands.status.set(3L);
            }
        }
        // A non-1 status, incoming or from a failed read, sets every index to 15 so the
        // instruction writes no register, causes no load-use stall and is never forwarded.
        if (operands.status.get() != 1) {
            operands.indexA.set(15L);
            operands.indexB.set(15L);
            operands.destE.set(15L);
            operands.destM.set(15L);
        }
    }

    /**
     * Copies the passing fields, then for a status-1 instruction computes the ALU result, the
     * flags and the condition.
     */
    @Override
    protected void execute() throws CpuException {
        executeOut.status.set(executeIn.status.get());
        executeOut.kind.set(executeIn.kind.get());
        executeOut.sub.set(executeIn.sub.get());
        executeOut.imm.set(executeIn.imm.get());
        executeOut.valueA.set(executeIn.valueA.get());
        executeOut.destE.set(executeIn.destE.get());
        executeOut.destM.set(executeIn.destM.get());
        executeOut.nextPc.set(executeIn.nextPc.get());

        if (executeIn.status.get() == 1) {
            // Kinds 8, 10 and 15 add -4 to register 4, and kinds 9, 11 and 13 add 4. The address
            // calculation happens in this ALU.
            int opRight;
            switch (executeIn.kind.get()) {
                case 0b0010:
                case 0b0110:
                    // With opLeft 0 below, kind 2 produces valueA itself as its result.
                    opRight = executeIn.valueA.get();
                    break;
                case 0b0011:
                case 0b0100:
                case 0b0101:
                case 0b1100:
                case 0b1110:
                    opRight = executeIn.imm.get();
                    break;
                case 0b1000:
                case 0b1010:
                case 0b1111:
                    opRight = -4;
                    break;
                case 0b1001:
                case 0b1011:
                case 0b1101:
                    opRight = 4;
                    break;
                default:
                    opRight = 0;
                    break;
            }

            int opLeft;
            switch (executeIn.kind.get()) {
                case 0b0010:
                case 0b0011:
                    // Kinds 2 and 3 add to 0, so the ALU passes opRight through; kind 3 thus
                    // yields its imm.
                    opLeft = 0;
                    break;
                case 0b0100:
                case 0b0101:
                case 0b0110:
                case 0b1000:
                case 0b1001:
                case 0b1010:
                case 0b1011:
                case 0b1100:
                case 0b1101:
                case 0b1110:
                case 0b1111:
                    opLeft = executeIn.valueB.get();
                    break;
                default:
                    opLeft = 0;
                    break;
            }

            int operation;
            boolean updateFlags;
            switch (executeIn.kind.get()) {
                case 0b0010:
                case 0b0011:
                case 0b1000:
                case 0b1001:
                case 0b1010:
                case 0b1011:
                case 0b1110:
                case 0b1111:
                    operation = 0;
                    updateFlags = false;
                    break;
                case 0b0100:
                case 0b0101:
                    updateFlags = false;
                    // Kinds 4 and 5 build an address: sub 0 or 1 gives valueB + imm, sub 2 gives
                    // valueB*2 + imm, sub 4 gives valueB*4 + imm. For example valueB 3, imm 0x100
                    // and sub 4 give 0x10c.
                    switch (executeIn.sub.get()) {
                        case 0b0000:
                        case 0b0001:
                            operation = 0;
                            break;
                        case 0b0010:
                            operation = 7;
                            break;
                        case 0b0100:
                            operation = 8;
                            break;
                        default:
                            operation = 0;
                            break;
                    }
                    break;
                case 0b0110:
                case 0b1100:
                    // Kinds 6 and 12 use sub directly as the operation; fetch admits only sub 0 to
                    // 6 for them, and they are the only kinds that update the flags.
                    operation = executeIn.sub.get();
                    updateFlags = true;
                    break;
                default:
                    operation = 0;
                    updateFlags = false;
                    break;
            }

            // 0 add, 1 subtract, 2 and, 3 xor, 4 multiply, 5 divide, 6 modulo, 7/8 scaled add
            boolean overflow = false;
            switch (operation) {
                case 0:
                    executeOut.result.set(opLeft + opRight);
                    // Overflow when both operands share a sign and the result's sign differs;
                    // 0x7fffffff + 1 gives 0x80000000 with overflow true.
                    overflow = (opLeft < 0) == (opRight < 0) && (executeOut.result.get() < 0) != (opLeft < 0);
                    break;
                case 1:
                    executeOut.result.set(opLeft - opRight);
                    // 0x80000000 - 1 wraps to 0x7fffffff: the operands differ in sign and the
                    // result's sign differs from opLeft, so overflow is true.
                    overflow = (opLeft < 0) != (opRight < 0) && (executeOut.result.get() < 0) != (opLeft < 0);
                    break;
                case 2:
                    executeOut.result.set(opLeft & opRight);
                    break;
                case 3:
                    executeOut.result.set(opLeft ^ opRight);
                    break;
                case 4:
                    int product = opLeft * opRight;
                    executeOut.result.set(product);
                    // Dividing back detects lost bits: 0x10000 * 0x10000 wraps to 0, and 0 /
                    // 0x10000 is not 0x10000, so overflow is true. opLeft 0 never overflows.
                    overflow = opLeft != 0 && product / opLeft != opRight;
                    break;
                case 5:
                    // A zero divisor returns opLeft unchanged and reports overflow instead of
                    // throwing ArithmeticException.
                    executeOut.result.set(opRight != 0 ? opLeft / opRight : opLeft);
                    overflow = opRight == 0;
                    break;
                case 6:
                    executeOut.result.set(opRight != 0 ? opLeft % opRight : opLeft);
                    overflow = opRight == 0;
                    break;
                case 7:
                    executeOut.result.set((opLeft << 1) + opRight);
                    overflow = (opLeft < 0) == (opRight < 0) && (executeOut.result.get() < 0) != (opLeft < 0);
                    break;
                case 8:
                    executeOut.result.set((opLeft << 2) + opRight);
                    overflow = (opLeft < 0) == (opRight < 0) && (executeOut.result.get() < 0) != (opLeft < 0);
                    break;
            }

            if (updateFlags) {
                // Bit 0x100 is zero, 0x10 negative and 0x1 overflow; a result of 0 without
                // overflow stores 0x100.
                flagsOut.flags.set(
                    (executeOut.result.get() == 0 ? 0x100 : 0) |
                    (executeOut.result.get() < 0 ? 0x10 : 0) |
                    (overflow ? 0x1 : 0)
                );
            } else {
                flagsOut.flags.set(flagsIn.flags.get());
            }

            boolean writeEnableOut;
            switch (executeIn.kind.get()) {
                case 0b0010:
                case 0b0111:
                    // Kinds 2 and 7 test the incoming flags. N xor O recovers the true sign:
                    // 0x80000000 - 1 leaves N 0 and O 1, so N xor O is true.
                    boolean fZ = (flagsIn.flags.get() & 0x100) != 0;
                    boolean fN = (flagsIn.flags.get() & 0x010) != 0;
                    boolean fO = (flagsIn.flags.get() & 0x001) != 0;
                    // Sub 1 holds when that true sign is negative or the result zero, 2 when
                    // negative, 3 when zero, 4 when nonzero, 5 when not negative, 6 when positive.
                    // fetch admits only sub 0 to 6 for these kinds, so the default is not reached
                    // by a status-1 instruction.
                    switch (executeIn.sub.get()) {
                        case 0:
                            writeEnableOut = true;
                            break;
                        case 1:
                            writeEnableOut = (fN ^ fO) | fZ;
                            break;
                        case 2:
                            writeEnableOut = fN ^ fO;
                            break;
                        case 3:
                            writeEnableOut = fZ;
                            break;
                        case 4:
                            writeEnableOut = !fZ;
                            break;
                        case 5:
                            writeEnableOut = !(fN ^ fO);
                            break;
                        case 6:
                            writeEnableOut = !(fN ^ fO) & !fZ;
                            break;
                        default:
                            throw new AssertionError();
                    }
                    break;
                default:
                    writeEnableOut = true;
                    break;
            }
            // For kind 7, condition 0 means the jump is not taken, and detectHazards and
            // selectPc act on that. For kind 2 it blocks the register write.
            executeOut.condition.set(writeEnableOut ? 1L : 0L);
        } else {
            // A non-1 instruction gets condition 0, so its destE is neither forwarded nor written.
            executeOut.condition.set(0L);
        }
    }

    /**
     * Copies the passing fields, performs a store and then a load for a status-1 instruction, and
     * marks status 2 if either raises HaltException.
     */
    @Override
    protected void accessMemory() {
        memoryOut.kind.set(memoryIn.kind.get());
        memoryOut.sub.set(memoryIn.sub.get());
        memoryOut.condition.set(memoryIn.condition.get());
        memoryOut.result.set(memoryIn.result.get());
        memoryOut.destE.set(memoryIn.destE.get());
        memoryOut.destM.set(memoryIn.destM.get());
        if (memoryIn.status.get() == 1) {
            try {
                // Kinds 4 and 10 store valueA at the computed address; kinds 8 and 15 store nextPc
                // at register 4 minus 4. The store runs before the load, so a kind-15 sub-1 whose
                // register A equals register 4 minus 4 reads back the nextPc it just stored.
                switch (memoryIn.kind.get()) {
                    case 0b0100:
                    case 0b1010:
                        MemoryAccess.write(memoryIn.result.get(), memoryIn.valueA.get());
                        break;
                    case 0b1000:
                    case 0b1111:
                        MemoryAccess.write(memoryIn.result.get(), memoryIn.nextPc.get());
                        break;
                    default:
                        break;
                }
                switch (memoryIn.kind.get()) {
                    case 0b0101:
                        memoryOut.value.set(MemoryAccess.readWord(memoryIn.result.get()));
                        break;
                    case 0b1001:
                    case 0b1011:
                    case 0b1101:
                        // These read through the value of register 4 taken before the ALU changed
                        // it.
                        memoryOut.value.set(MemoryAccess.readWord(memoryIn.valueA.get()));
                        break;
                    case 0b1110:
                        // Sub 0 passes the computed address through as value; sub 1 loads the word
                        // there, which selectPc later takes from writebackIn.value.
                        switch (memoryIn.sub.get()) {
                            case 0:
                                memoryOut.value.set(memoryIn.result.get());
                                break;
                            case 1:
                                memoryOut.value.set(MemoryAccess.readWord(memoryIn.result.get()));
                                break;
                            default:
                                break;
                        }
                        break;
                    case 0b1111:
                        // Sub 0 passes register A's value through; sub 1 loads the word it
                        // addresses.
                        switch (memoryIn.sub.get()) {
                            case 0:
                                memoryOut.value.set(memoryIn.valueA.get());
                                break;
                            case 1:
                                memoryOut.value.set(MemoryAccess.readWord(memoryIn.valueA.get()));
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Status is copied only after both accesses finish; a HaltException during the
                // store skips the load.
                memoryOut.status.set(memoryIn.status.get());
            } catch (HaltException halt) {
                memoryOut.status.set(2L);
            }
        } else {
            // Instructions with a non-1 status skip memory entirely.
            memoryOut.status.set(memoryIn.status.get());
        }
    }

    @Override
    protected void writeBack() throws ExecutionException, InterruptException, HaltException, CpuException {
        // Only status-1 instructions write registers; any other status passes straight to
        // writebackOut.
        if (writebackIn.status.get() == 1) {
            try {
                try {
                    // A kind-2 instruction whose condition failed writes no register.
                    if (writebackIn.destE.get() != 15 && writebackIn.condition.get() == 1) {
                        registers.write(writebackIn.destE.get(), writebackIn.result.get());
                    }
                    // Written after destE, so when both name the same register, as kind 11 with
                    // regA 4 does, the loaded word is what remains.
                    if (writebackIn.destM.get() != 15) {
                        registers.write(writebackIn.destM.get(), writebackIn.value.get());
                    }
                    writebackOut.status.set(writebackIn.status.get());
                } catch (LookupException lookup) {
                    throw new ExecutionException(this, lookup);
                }
            } catch (ExecutionException execFault) {
                // A failed register write becomes status 3 and is raised below as
                // ExecutionException.
                writebackOut.status.set(3L);
            }
        } else {
            writebackOut.status.set(writebackIn.status.get());
        }

        // Needs to be last, as it interrupts execution
        if (writebackOut.status.get() == 2) {
            throw new HaltException();
        }
        if (writebackOut.status.get() == 3) {
            throw new ExecutionException(this);
        }
        if (writebackOut.status.get() == 4) {
            throw new InterruptException(this);
        }
    }
}
