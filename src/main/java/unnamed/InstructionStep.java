/*
 * Runs one clock step of a five-stage instruction pipeline. Each stage reads an input latch
 * (fetch, idOut, aluIn, memIn, wbIn) and fills an output latch (fetch, operands, aluOut, memOut,
 * commitState). An instruction is identified by a 4-bit code and a 4-bit function from its first
 * byte. Register number 15 means "no register", and status 1 marks a normal instruction. Statuses
 * 2, 3 and 4 travel down the pipe until writeBack raises them as halt, execution and interrupt
 * exceptions. detectHazards sets stall, hold and flush flags, and selectPc, called from fetch,
 * picks the next fetch address from later stages or from the prediction that predictPc stored.
 */
package unnamed;

public class InstructionStep extends MicroStep {

    public InstructionStep(String name, Context context) {
        super(name, context);
    }

    @Override
    protected void prepare() {
        reset();
    }

    @Override
    protected void detectHazards() throws CpuException {
        // A data hazard exists when a real source register (not 15) matches any dstE or dstM still
        // held in aluIn, memIn or wbIn. Decode reads values only from the register file, so the
        // instruction must wait until the writer has left wbIn. For example, srcA 3 with
        // memIn.dstE 3 stalls fetch, keeps idOut's instruction and marks aluIn as a bubble. The 15
        // test is needed because every bubble carries 15 as its destinations. Because this branch
        // comes first, a data hazard takes priority over the control cases below.
        if ((operands.srcA.get() != 15 && (operands.srcA.get() == aluIn.dstE.get() || operands.srcA.get() == aluIn.dstM.get() || operands.srcA.get() == memIn.dstE.get() || operands.srcA.get() == memIn.dstM.get() || operands.srcA.get() == wbIn.dstE.get() || operands.srcA.get() == wbIn.dstM.get()))
                || (operands.srcB.get() != 15 && (operands.srcB.get() == aluIn.dstE.get() || operands.srcB.get() == aluIn.dstM.get() || operands.srcB.get() == memIn.dstE.get() || operands.srcB.get() == memIn.dstM.get() || operands.srcB.get() == wbIn.dstE.get() || operands.srcB.get() == wbIn.dstM.get()))) {
            // a source register is still to be written by a later stage
            fetchIn.stall = true;
            idOut.hold = true;
            aluIn.flushed= true;
        } else if((idOut.iCode.get()==7 && idOut.iFun.get()!=0||aluIn.iCode.get()==7 && aluIn.iFun.get()!=0)) {
            fetchIn.stall=true;
            idOut.flush=true;
        } else if((idOut.iCode.get()==15 && idOut.iFun.get()==0)) {
            fetchIn.stall=true;
            idOut.flush=true;
        } else if((idOut.iCode.get()==14 && idOut.iFun.get()==0||aluIn.iCode.get()==14 && idOut.iFun.get()==0)){
            fetchIn.stall=true;
            idOut.flush=true;
        } else if((idOut.iCode.get()==9||aluIn.iCode.get()==9||memIn.iCode.get()==9)){
            fetchIn.stall=true;
            idOut.flush=true;
        } else if(((idOut.iCode.get()==14||idOut.iCode.get()==15)&&idOut.iFun.get()==1|| (aluIn.iCode.get()==14||aluIn.iCode.get()==15)&&aluIn.iFun.get()==1|| (memIn.iCode.get()==14||memIn.iCode.get()==15)&&memIn.iFun.get()==1)){
            fetchIn.stall=true;
            idOut.flush=true;
        }
    }

    @Override
    protected void selectPc() {
        // The checks run from the youngest stage to the oldest. Each case is stalled in
        // detectHazards until it reaches the stage tested here, so at most one case should apply at
        // a time.
        if ((aluIn.iCode.get() == 15 && aluIn.iFun.get() == 0)) {
            // valA here is the register read in decode for srcA, which is rA for code 15.
            fetch.pc.set(aluIn.valA.get());
        } else if ((memIn.iCode.get() == 7 && memIn.iFun.get() != 0 && memIn.cnd.get() == 1)) {
            // cnd was set in execute from the flags and the function, so 1 means the condition
            // held.
            fetch.pc.set(memIn.valC.get());
        } else if ((memIn.iCode.get() == 7 && memIn.iFun.get() != 0 && memIn.cnd.get() == 0)) {
            fetch.pc.set(memIn.valP.get());
        } else if ((memIn.iCode.get() == 14 && memIn.iFun.get() == 0)) {
            // For code 14, execute computed valE as valB plus valC using opcode 0.
            fetch.pc.set(memIn.valE.get());
        } else if ((wbIn.iCode.get() == 9 || ((wbIn.iCode.get() == 14 || wbIn.iCode.get() == 15) && wbIn.iFun.get() == 1))) {
            // valM holds the word that accessMemory read for these codes.
            fetch.pc.set(wbIn.valM.get());
        } else {
            // Without a redirect, fetch uses the predicted PC that predictPc stored earlier.
            fetch.pc.set(fetchIn.predictedPc.get());
        }
    }

    /**
     * Codes 7 and 8 predict their encoded constant valC, and all others predict the sequential
     * address valP. For example, code 8 at pc 0x100 with valC 0x200 predicts 0x200. A code 7 whose
     * condition turns out false is corrected later in selectPc through memIn.valP. When status is
     * not 1, the prediction is the current pc, so the same address is fetched again.
     */
    private void predictPc() throws CpuException{
        if(fetch.status.get()==1) {
            switch (fetch.iCode.get()) {
                case 7:
                case 8:
                    fetch.predictedPc.set(fetch.valC.get());
                    break;
                default:
                    fetch.predictedPc.set(fetch.valP.get());
                    break;
            }
        }else{
            fetch.predictedPc.set(fetch.pc.get());
        }
    }

    /**
     * ifetch
     * @throws CpuException
     */
    @Override
    protected void fetch() throws CpuException {
        try{
            // selectPc must run first so that every read below uses the redirected or predicted
            // address.
            selectPc();
            //fetch
            fetch.iCode.set(MemoryAccess.read(fetch.pc.get(),1)[0].get()>>>4);
            fetch.iFun.set(MemoryAccess.read(fetch.pc.get(),1)[0].get()&0xf);

            //valid
            switch (fetch.iCode.get()){
                case 0:
                case 1:
                case 3:
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                    switch (fetch.iFun.get()){
                        case 0:
                            fetch.status.set(1);
                            break;
                        default:
                            fetch.status.set(3);
                            break;
                    }
                    break;
                case 2:
                case 7:
                    switch (fetch.iFun.get()){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            fetch.status.set(1);
                            break;
                        default:
                            fetch.status.set(3);
                            break;
                    }
                    break;
                case 4:
                case 5:
                    switch (fetch.iFun.get()){
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                            fetch.status.set(1);
                            break;
                        default:
                            fetch.status.set(3);
                            break;
                    }
                    break;
                case 6:
                case 12:
                    switch (fetch.iFun.get()){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            fetch.status.set(1);
                            break;
                        default:
                            fetch.status.set(3);
                            break;
                    }
                    break;
                case 14:
                case 15:
                    switch (fetch.iFun.get()){
                        case 0:
                        case 1:
                            fetch.status.set(1);
                            break;
                        default:
                            fetch.status.set(3);
                            break;
                    }
                    break;
                default:
                    fetch.status.set(3);
                    break;
            }

            //instruction
            if(fetch.status.get()==1){
                switch (fetch.iCode.get()){
                    case 0:
                        fetch.rA.set(0xf);
                        // Code 0 is valid but gets status 4. writeBack turns status 4 into an
                        // InterruptException once it reaches write-back.
                        fetch.status.set(4);
                        break;
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 15:
                        // For these codes the byte after the opcode holds rA in its high nibble.
                        // rB comes from the low nibble of the same byte below.
                        fetch.rA.set(MemoryAccess.read(fetch.pc.get()+1,1)[0].get()>>>4);
                        break;
                    default:
                        fetch.rA.set(0xf);
                        break;
                }

                switch (fetch.iCode.get()){
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 12:
                    case 14:
                        fetch.rB.set(MemoryAccess.read(fetch.pc.get()+1,1)[0].get()&0xf);
                        break;
                    default:
                        fetch.rB.set(0xf);
                        break;
                }

                switch (fetch.iCode.get()){
                    case 3:
                    case 4:
                    case 5:
                    case 12:
                    case 14:
                        // With a register byte the constant word starts at pc+2. Codes 7 and 8
                        // have no register byte, so their word starts at pc+1.
                        fetch.valC.set(MemoryAccess.readWord(fetch.pc.get()+2));
                        break;
                    case 7:
                    case 8:
                        fetch.valC.set(MemoryAccess.readWord(fetch.pc.get()+1));
                        break;
                    default:
                        fetch.valC.set(0);
                        break;
                }

                // valP is pc plus the instruction length: 1 for the code byte alone, 2 with a
                // register byte, 5 with a word at pc+1, and 6 with a word at pc+2. For example,
                // code 3 at pc 0x40 gives valP 0x46.
                switch (fetch.iCode.get()){
                    case 0:
                    case 1:
                    case 9:
                    case 13:
                        fetch.valP.set(fetch.pc.get()+1);//incrementedPC
                        break;
                    case 2:
                    case 6:
                    case 10:
                    case 11:
                    case 15:
                        fetch.valP.set(fetch.pc.get()+2);//incrementedPC
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 12:
                    case 14:
                        fetch.valP.set(fetch.pc.get()+6);//incrementedPC
                        break;
                    case 7:
                    case 8:
                        fetch.valP.set(fetch.pc.get()+5);//incrementedPC
                        break;
                    default:
                        // Every code that can reach here with status 1 or 4 is listed above, so
                        // this is not expected to run.
                        throw new AssertionError();
                }
            }
        }catch (HaltException h){
            // If a memory read raises HaltException during fetch, the instruction is marked with
            // status 2. writeBack raises a halt for status 2 once it reaches write-back.
            fetch.status.set(2);
        }
        // This runs after the catch, so a halted fetch still stores a prediction, namely the
        // current pc.
        predictPc();
    }

    @Override
    protected void decode() throws CpuException {
        // These fields are copied even for invalid instructions so that the status and code still
        // reach later stages.
        operands.status.set(idOut.status.get());
        operands.iCode.set(idOut.iCode.get());
        operands.iFun.set(idOut.iFun.get());
        operands.valC.set(idOut.valC.get());
        operands.valP.set(idOut.valP.get());

        if(idOut.status.get()==1){
            try {
                // register number 15 means no register
                //srcA
                switch (idOut.iCode.get()){
                    case 2:
                    case 4:
                    case 6:
                    case 10:
                    case 15:
                        operands.srcA.set(idOut.rA.get());
                        break;
                    case 9:
                    case 11:
                    case 13:
                        operands.srcA.set(4);
                        break;
                    default:
                        operands.srcA.set(15);
                        break;
                }

                //srcB
                switch (idOut.iCode.get()){
                    case 4:
                    case 5:
                    case 6:
                    case 12:
                    case 14:
                        operands.srcB.set(idOut.rB.get());
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 15:
                        operands.srcB.set(4);
                        break;
                    default:
                        operands.srcB.set(15);
                        break;
                }

                //dstE
                switch (idOut.iCode.get()){
                    case 2:
                    case 3:
                    case 6:
                    case 12:
                        operands.dstE.set(idOut.rB.get());
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 15:
                        operands.dstE.set(4);
                        break;
                    default:
                        operands.dstE.set(15);
                        break;
                }

                //dstM
                switch (idOut.iCode.get()){
                    case 5:
                    case 11:
                        operands.dstM.set(idOut.rA.get());
                        break;
                    case 13:
                        operands.dstM.set(5);
                        break;
                    default:
                        operands.dstM.set(15);
                        break;
                }

                // A LookupException from the register file is turned into an ExecutionException.
                // The outer catch then marks the instruction with status 3 instead of letting it
                // escape.
                try {
                    if (operands.srcA.get() != 15) {
                        operands.valA.set(registers.read(operands.srcA.get()));
                    }else{
                        operands.valA.set(0);
                    }
                    if (operands.srcB.get() != 15) {
                        operands.valB.set(registers.read(operands.srcB.get()));
                    }else{
                        operands.valB.set(0);
                    }
                } catch (LookupException lookup){
                    throw new ExecutionException(this,lookup);
                }
            } catch (ExecutionException execution){
                operands.status.set(3);
            }
        }
        // Clearing all register fields to 15 makes a non-normal instruction invisible to
        // detectHazards, because 15 sources are skipped and 15 destinations never match a real
        // source.
        if(operands.status.get()!=1){
            operands.srcA.set(15);
            operands.srcB.set(15);
            operands.dstE.set(15);
            operands.dstM.set(15);
        }
    }

    @Override
    protected void execute() throws CpuException {
        // The pass-through fields are copied before the status check, so a failed instruction
        // still carries its code and destinations to the later stages.
        aluOut.status.set(aluIn.status.get());
        aluOut.iCode.set(aluIn.iCode.get());
        aluOut.iFun.set(aluIn.iFun.get());
        aluOut.valC.set(aluIn.valC.get());
        aluOut.valA.set(aluIn.valA.get());
        aluOut.dstE.set(aluIn.dstE.get());
        aluOut.dstM.set(aluIn.dstM.get());
        aluOut.valP.set(aluIn.valP.get());

        if(aluIn.status.get()==1){
            //aluA
            int aluA=0;
            // aluA is the second ALU input. It is ±4 for stack adjustments on register 4,
            // valC for encoded constants, and valA for codes 2 and 6.
            switch (aluIn.iCode.get()) {
                case 2:
                case 6:
                    aluA = aluIn.valA.get();
                    break;
                case 3:
                case 4:
                case 5:
                case 12:
                case 14:
                    aluA = aluIn.valC.get();
                    break;
                case 9:
                case 11:
                case 13:
                    aluA = 4;
                    break;
                case 8:
                case 10:
                case 15:
                    aluA = -4;
                    break;
                default:
                    aluA = 0;
                    break;
            }
            int aluB=0;
            // aluB is the first ALU input, taken from valB. Codes 2 and 3 use 0, so the result
            // equals aluA.
            switch (aluIn.iCode.get()){
                case 2:
                case 3:
                    aluB = 0;
                    break;
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    aluB = aluIn.valB.get();
                    break;
                default:
                    aluB = 0;
                    break;
            }
            //alu
            int opcode;
            int ccEnable;
            // For codes 4 and 5, functions 0 and 1 add, function 2 scales aluB by 2 and function 4
            // scales it by 4. Flags stay unchanged. Codes 6 and 12 use the function directly as
            // the opcode, which fetch limits to 0 to 3, and they update the flags.
            switch (aluIn.iCode.get()) {
                case 4:
                case 5:
                    switch (aluIn.iFun.get()){
                        case 0:
                        case 1:
                            opcode=0;
                            break;
                        case 2:
                            // Opcode 7 computes aluB*2+aluA and opcode 8 computes
                            // aluB*4+aluA. For example, aluB 3 with aluA 10 gives 16 or
                            // 22.
                            opcode=7;
                            break;
                        case 4:
                            opcode=8;
                            break;
                        default:
                            opcode=0;
                            break;
                    }
                    ccEnable = 0;
                    break;
                case 6:
                case 12:
                    opcode = aluIn.iFun.get();
                    ccEnable = 1;
                    break;
                case 3:
                case 8:
                case 9:
                case 10:
                case 11:
                case 14:
                case 15:
                    opcode = 0;
                    ccEnable = 0;
                    break;
                default:
                    opcode = 0;
                    ccEnable = 0;
                    break;
            }
            boolean overflow;
            //opcode
            switch (opcode) {
                case 0://add
                    aluOut.valE.set(aluB + aluA);
                    // This is signed overflow: the inputs share a sign and the result's sign
                    // differs. For example, 0x7fffffff + 1 wraps to a negative number, so overflow
                    // becomes true.
                    overflow = ((aluB < 0) == (aluA < 0)) && ((aluOut.valE.get() < 0) != (aluB < 0));
                    break;
                case 1://sub
                    aluOut.valE.set(aluB - aluA);
                    // For subtraction, overflow needs the inputs to differ in sign and the result
                    // to differ from aluB. For example, 0x80000000 - 1 wraps to a positive number
                    // and sets overflow.
                    overflow = ((aluB < 0) != (aluA < 0)) && ((aluOut.valE.get() < 0) != (aluB < 0));
                    break;
                case 7:
                    aluOut.valE.set((aluB << 1) + aluA);
                    overflow = ((aluB < 0) == (aluA < 0)) && ((aluOut.valE.get() < 0) != (aluB < 0));
                    break;
                case 8:
                    aluOut.valE.set((aluB << 2) + aluA);
                    overflow = ((aluB < 0) == (aluA < 0)) && ((aluOut.valE.get() < 0) != (aluB < 0));
                    break;
                case 2://and
                    aluOut.valE.set(aluB & aluA);
                    overflow = false;
                    break;
                case 3://xor
                    aluOut.valE.set(aluB ^ aluA);
                    overflow = false;
                    break;
                default:
                    overflow = false;
                    break;
            }

            //cc
            if (ccEnable != 0) {
                // Zero is stored as bit 0x100, negative as 0x10 and overflow as 0x1. For example,
                // a result of -5 without overflow stores 0x10. When flags are not enabled, ccIn is
                // copied so the stored flags survive.
                ccOut.flags.set(
                        ((aluOut.valE.get() == 0) ? 0x100 : 0) |
                                ((aluOut.valE.get() < 0) ? 0x10 : 0) |
                                ((overflow) ? 1 : 0));
            } else {
                ccOut.flags.set(ccIn.flags.get());
            }
            //condition
            boolean condition;
            switch(aluIn.iCode.get()) {
                case 2:
                case 7:
                    // The condition reads ccIn, the flags from before this step, not the ccOut
                    // value just computed.
                    boolean z = (ccIn.flags.get() & 0x100) != 0;
                    boolean n = (ccIn.flags.get() & 0x10) != 0;
                    boolean o = (ccIn.flags.get() & 0x1) != 0;

                    // n xor o is true when a signed result was below zero. Function 2 uses it
                    // alone, and function 1 also accepts zero. For example, flags 0x10 give true
                    // for functions 1 and 2 and false for 5 and 6.
                    switch (aluIn.iFun.get()) {
                        case 0:
                            condition = true;
                            break;
                        case 1:
                            condition = (n ^ o) | (z);
                            break;
                        case 2:
                            condition = (n ^ o);
                            break;
                        case 3:
                            condition = z;
                            break;
                        case 4:
                            condition = (!z);
                            break;
                        case 5:
                            condition = !(n ^ o);
                            break;
                        case 6:
                            condition = (!(n ^ o)) & (!z);
                            break;
                        default:
                            // fetch allows only functions 0 to 6 for codes 2 and 7, so other
                            // values are not expected here.
                            throw new AssertionError();
                    }
                    break;
                default:
                    condition = true;
                    break;
            }

            // Codes other than 2 and 7 always get cnd 1, so their dstE write in writeBack always
            // happens.
            aluOut.cnd.set((condition) ? 1 : 0);
        }else{
            // A cnd of 0 keeps selectPc from treating a non-normal code 7 as a taken branch.
            aluOut.cnd.set(0);
        }
    }

    @Override
    protected void accessMemory() {
        // These fields pass through even for invalid instructions so that writeBack still sees the
        // status and destinations.
        memOut.iCode.set(memIn.iCode.get());
        memOut.iFun.set(memIn.iFun.get());
        memOut.cnd.set(memIn.cnd.get());
        memOut.valE.set(memIn.valE.get());
        memOut.dstE.set(memIn.dstE.get());
        memOut.dstM.set(memIn.dstM.get());

        if(memIn.status.get()==1){
            try {
                //memoryaccess
                switch(memIn.iCode.get()){
                    case 4:
                    case 10:
                        MemoryAccess.write(memIn.valE.get(),memIn.valA.get());
                        break;
                    case 8:
                    case 15:
                        MemoryAccess.write(memIn.valE.get(),memIn.valP.get());
                        break;
                    default:
                        break;
                }
                switch(memIn.iCode.get()){
                    case 5:
                        memOut.valM.set(MemoryAccess.readWord(memIn.valE.get()));
                        break;
                    case 9:
                    case 11:
                    case 13:
                        // These codes read at valA, which is register 4 before execute added 4
                        // into valE. For example, register 4 equal to 0x100 reads at 0x100, while
                        // valE becomes 0x104.
                        memOut.valM.set(MemoryAccess.readWord(memIn.valA.get()));
                        break;
                    case 14:
                        switch(memIn.iFun.get()){
                            case 0:
                                // With function 0, codes 14 and 15 pass a value through valM
                                // instead of reading memory. selectPc uses these values only
                                // for function 1.
                                memOut.valM.set(memIn.valE.get());
                                break;
                            case 1:
                                memOut.valM.set(MemoryAccess.readWord(memIn.valE.get()));
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                        switch(memIn.iFun.get()){
                            case 0:
                                memOut.valM.set(memIn.valA.get());
                                break;
                            case 1:
                                memOut.valM.set(MemoryAccess.readWord(memIn.valA.get()));
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // The status is copied only after both accesses succeed, so a fault in either
                // leaves status 2 from the catch.
                memOut.status.set(memIn.status.get());
            }catch (HaltException h){
                // A memory fault becomes status 2 and is raised as a halt in writeBack.
                memOut.status.set(2);
            }
        }else{
            memOut.status.set(memIn.status.get());
        }

    }

    @Override
    protected void writeBack() throws ExecutionException, InterruptException, HaltException,CpuException{
        if(wbIn.status.get()==1){
            try {
                try {
                    // The dstE write happens only when cnd is 1, so a code 2 whose condition
                    // failed leaves its register unchanged. dstM is written second, so if both
                    // name the same register, valM wins. For example, code 11 with rA 4 ends with
                    // the loaded value in register 4.
                    if (wbIn.dstE.get() != 15 && wbIn.cnd.get() == 1) {
                        registers.write(wbIn.dstE.get(), wbIn.valE.get());
                    }
                    if (wbIn.dstM.get() != 15) {
                        registers.write(wbIn.dstM.get(), wbIn.valM.get());
                    }
                    commitState.status.set(wbIn.status.get());
                }catch (LookupException lookup){
                    throw new ExecutionException(this,lookup);
                }
            }catch (ExecutionException execution){
                // A bad register number turns the instruction into status 3, which is raised below
                // as an ExecutionException.
                commitState.status.set(3);
            }
        }else{
            commitState.status.set(wbIn.status.get());
        }

        // commitState is set before any exception is thrown, so it still records the final status
        // of the instruction that stopped the pipeline.
        if(commitState.status.get()==2){
            throw new HaltException();
        }else if(commitState.status.get()==3) {
            throw new ExecutionException(this);
        }else if(commitState.status.get()==4){
            throw new InterruptException(this);
        }
    }

}
