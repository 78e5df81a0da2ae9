/*
 * Simulates a pipelined processor with fetch, decode, execute, memory and write-back stages. Each
 * stage reads its input latch and fills the next latch or result (issueLatch, executeResult,
 * memoryResult, retireLatch). fetch picks the address through selectPc, decodes the instruction
 * bytes, then lets predictPc guess the next address. That guess uses backward-taken branch
 * prediction and a small return stack filled when icode 8 or 0xF is fetched. detectHazards reads
 * several stages at once and sets stall and flush flags, while writeBack commits registers and
 * turns statuses 2, 3 and 4 into exceptions.
 */
package unnamed;

public class PipelineStage extends MicroStep {
  public PipelineStage(String name, Context context) {
    super(name, context);
  }

  // Circular stack of return addresses used to predict returns
  private static final int CAPACITY = 8;
  /**
   * Number of valid entries, from 0 to CAPACITY; once it equals CAPACITY further pushes add
   * nothing.
   */
  private int size = 0;
  /**
   * Index of the newest entry; starting at CAPACITY - 1 makes the first push land at index 0.
   */
  private int head = CAPACITY - 1;
  private final int[] history = new int[CAPACITY];

  @Override
  protected void tick() {
    runCycle();
  }

  // True when the outcome of the conditional branch differs from
  // the "backward taken" prediction
  private boolean isMispredicted() {
    // A target below the next address means a backward jump, which predictPc predicts as taken;
    // forward jumps are predicted not taken.
    boolean backward = memoryLatch.valC.get() < memoryLatch.valP.get();
    // cnd is 1 when execute found the condition true. Example: valP 0x105 and valC 0x0F0 make
    // backward true, so cnd 0 (not taken) is a mispredict.
    boolean taken = memoryLatch.cnd.get() == 1;
    // Only conditional jumps can mispredict, since ifun 0 is unconditional and predictPc predicts
    // its target directly.
    return memoryLatch.ifun.get() != 0 && (taken != backward);
  }

  /**
   * Advances head before storing, so head always indexes the newest value; when size already
   * equals CAPACITY, v is dropped and the stack is unchanged.
   */
  private void push(int v) {
    if (size < CAPACITY) {
      head = (head + 1) % CAPACITY;
      history[head] = v;
      if (size < CAPACITY) {
        size++;
      }
    }
  }

  private boolean isEmpty() {
    return size == 0;
  }

  /**
   * After pushes of 0x20 then 0x30, head is 1; pop returns 0x30 and moves head to 0. The +
   * CAPACITY term wraps index 0 to 7 without a negative modulus.
   */
  private int pop() {
    // pop never checks size; predictPc calls it only after isEmpty() returns false, so callers
    // must keep that order or head and size go out of step.
    int v = history[head];
    head = (head + CAPACITY - 1) % CAPACITY;
    size--;
    return v;
  }

  @Override
  protected void detectHazards() throws CpuException {
    // Only the first matching case applies in a cycle, so a mispredicted branch in memory outranks
    // every hazard below it.
    if (memoryLatch.icode.get() == 7 && isMispredicted()) {
      // Mispredicted branch
      executeLatch.flush = true;
      memoryLatch.flush = true;

    } else if (memoryLatch.icode.get() == 9  && memoryResult.valM.get() != memoryLatch.valP.get()) { // ret
      // predictPc wrote the predicted return address into valP, so a loaded valM that differs
      // marks decode, execute and memory for flush. selectPc later takes valM from writeBackLatch.
      decodeLatch.flush = true;
      executeLatch.flush = true;
      memoryLatch.flush = true;

    } else if ((
      ( issueLatch.srcA.get() != 15 && issueLatch.srcA.get() == executeLatch.dstM.get() ) ||
        ( issueLatch.srcB.get() != 15 && issueLatch.srcB.get() == executeLatch.dstM.get() )
        )
      ) {
      // Load/use hazard
      fetchIn.stall = true;
      decodeLatch.stall = true;
      executeLatch.flush = true;

    } else if (decodeLatch.icode.get() == 15  && decodeLatch.ifun.get() == 0) {
      // icode 15 ifun 0 takes its target from valA, which selectPc reads only once the instruction
      // reaches execute, so fetch holds meanwhile.
      fetchIn.stall = true;
      decodeLatch.flush = true;

    } else if ((decodeLatch.icode.get() == 14 && decodeLatch.ifun.get() == 0) ||
               (executeLatch.icode.get() == 14 && decodeLatch.ifun.get() == 0)) {
      // Fetch holds for icode 14 ifun 0, whose target selectPc takes from memoryLatch.valE once
      // the jump reaches memory.
      fetchIn.stall = true;
      decodeLatch.flush = true;

    } else if (((decodeLatch.icode.get() == 14 || decodeLatch.icode.get() == 15)  && decodeLatch.ifun.get() == 1) ||
               ((executeLatch.icode.get() == 14 || executeLatch.icode.get() == 15)  && executeLatch.ifun.get() == 1) ||
               ((memoryLatch.icode.get() == 14 || memoryLatch.icode.get() == 15)  && memoryLatch.ifun.get() == 1)) {
      // For icode 14 or 15 with ifun 1 the target is loaded in memory and read by selectPc from
      // writeBackLatch.valM, so fetch holds while such an instruction sits in decode, execute or
      // memory.
      fetchIn.stall = true;
      decodeLatch.flush = true;
    }
  }

  /**
   * Chooses the fetch address for this cycle and stores it in fetchLatch.pc, which fetch reads
   * right after this call.
   */
  @Override
  protected void selectPc() {
    // PC result
    int pc;
    // The PC sources are tried in this order; an earlier match overrides the predicted address
    // held in fetchIn.predictedPc.
    if (executeLatch.icode.get() == 15  && executeLatch.ifun.get() == 0) {
      // valA already holds the register value forwarded by decode.
      pc = executeLatch.valA.get();

    } else if (memoryLatch.icode.get() == 7  && memoryLatch.ifun.get() != 0) {
      // Branch
      // On a mispredict the PC becomes valC if the branch was actually taken, else valP; a correct
      // prediction keeps the prediction from fetch.
      pc = isMispredicted() ?
            ( memoryLatch.cnd.get() == 1 ?
              memoryLatch.valC.get() :
              memoryLatch.valP.get()
            ) :
            fetchIn.predictedPc.get();

    } else if (memoryLatch.icode.get() == 14 && memoryLatch.ifun.get() == 0) {
      // valE is valC plus valB, summed by execute with operation 0.
      pc = memoryLatch.valE.get();

    } else if (writeBackLatch.icode.get() == 9  && writeBackLatch.valM.get() != writeBackLatch.valP.get()) {
      // Return
      pc = writeBackLatch.valM.get();

    } else if ((writeBackLatch.icode.get() == 14 || writeBackLatch.icode.get() == 15)  &&
               writeBackLatch.ifun.get() == 1) {
      // ifun 1 loads the target into valM in memory, so this jump takes effect only when it
      // reaches writeBack.
      pc = writeBackLatch.valM.get();

    } else {
      pc = fetchIn.predictedPc.get();
    }
    fetchLatch.pc.set(pc);
  }

  /**
   * Called at the end of fetch; its result in fetchLatch.predictedPc is the default address for
   * the next selectPc.
   */
  private void predictPc()  throws CpuException {
    // Predict the next PC
    if (fetchLatch.status.get() == 1) {
      // The predicted address is stored in predictedPc and reaches selectPc through
      // fetchIn.predictedPc.
      int prediction;

      switch (fetchLatch.icode.get()) {
        case 7: {
          int target = fetchLatch.valC.get();
          int fallThrough = fetchLatch.valP.get();
          // Example: at pc 0x100 with valP 0x105, a conditional jump to 0x200 predicts 0x105,
          // while a jump to 0x0F0, or any ifun 0 jump, predicts its target.
          prediction = target >= fallThrough && fetchLatch.ifun.get() != 0 ? fallThrough : target;
          break;
        }

        case 8: {
          // The return address of icode 8 was pushed by fetch just before this call.
          prediction = fetchLatch.valC.get();
          break;
        }

        case 9: {
          if (isEmpty()) {
            // With an empty stack the prediction falls through to pc + 1, which a differing return
            // address then corrects through the flush in detectHazards.
            prediction = fetchLatch.valP.get();
          } else {
            // valP is overwritten with the popped address so detectHazards and selectPc can
            // compare it against the loaded return address valM.
            prediction = pop();
            fetchLatch.valP.set(prediction);
          }
          break;
        }

        default: {
          prediction = fetchLatch.valP.get();
        }
      }

      fetchLatch.predictedPc.set(prediction);

    } else {
      // A fault or invalid instruction keeps the same pc, so that address is fetched again unless
      // selectPc overrides it.
      fetchLatch.predictedPc.set(fetchLatch.pc.get());
    }
  }

  /**
   * Status 1 marks a valid icode/ifun pair, 3 an invalid one and 2 a memory fault; register ids,
   * valC and valP are filled only for status 1.
   */
  @Override
  protected void fetch() throws CpuException {
    try {
      selectPc();

      // The high nibble of the first byte is icode and the low nibble ifun; a byte 0x73 gives
      // icode 7, ifun 3.
      fetchLatch.icode.set(MemoryAccess.read(fetchLatch.pc.get(), 1)[0].get() >>> 4);
      fetchLatch.ifun.set(MemoryAccess.read(fetchLatch.pc.get(), 1)[0].get() & 0xF);

      switch (fetchLatch.icode.get()) {
        case 0x00: case 0x01: case 0x03: case 0x08:
        case 0x09: case 0x0A: case 0x0B: case 0x0D:
          switch (fetchLatch.ifun.get()) {
            case 0x00:
              fetchLatch.status.set(1L);
              break;
            default:
              fetchLatch.status.set(3L);
          }
          break;

        case 0x02: case 0x07:
          switch (fetchLatch.ifun.get()) {
            case 0x00: case 0x01: case 0x02: case 0x03:
            case 0x04: case 0x05: case 0x06:
              fetchLatch.status.set(1L);
              break;
            default:
              fetchLatch.status.set(3L);
          }
          break;

        case 0x04: case 0x05:
          switch (fetchLatch.ifun.get()) {
            case 0x00: case 0x01: case 0x02: case 0x04:
              fetchLatch.status.set(1L);
              break;
            default:
              fetchLatch.status.set(3L);
          }
          break;

        case 0x06: case 0x0C:
          switch (fetchLatch.ifun.get()) {
            case 0x00: case 0x01: case 0x02: case 0x03:
            case 0x04: case 0x05: case 0x06:
              fetchLatch.status.set(1L);
              break;
            default:
              fetchLatch.status.set(3L);
          }
          break;

        case 0x0E: case 0x0F:
          switch (fetchLatch.ifun.get()) {
            case 0x00: case 0x01:
              fetchLatch.status.set(1L);
              break;
            default:
              fetchLatch.status.set(3L);
          }
          break;

        default:
          fetchLatch.status.set(3L);
      }

      if (fetchLatch.status.get() == 1) {
        switch (fetchLatch.icode.get()) {
          case 0:
            fetchLatch.rA.set(0xF);
            // icode 0 still decodes but is tagged status 4 so writeBack raises InterruptException
            // when it reaches the end of the pipeline.
            fetchLatch.status.set(4L);
            break;
          case 2: case 4: case 5: case 6: case 0xA: case 0xB: case 0xF:
            // The byte at pc + 1 holds rA in its high nibble and rB in its low nibble; icodes
            // without that operand get 15, meaning none.
            fetchLatch.rA.set(MemoryAccess.read(fetchLatch.pc.get()+1, 1)[0].get() >>> 4);
            break;
          default:
            fetchLatch.rA.set(0xF);
        }

        switch (fetchLatch.icode.get()) {
          case 2: case 3: case 4: case 5: case 6: case 0xC: case 0xE:
            fetchLatch.rB.set(MemoryAccess.read(fetchLatch.pc.get()+1, 1)[0].get() & 0xF);
            break;
          default:
            fetchLatch.rB.set(0xF);
        }

        switch (fetchLatch.icode.get()) {
          case 3: case 4: case 5: case 0xC: case 0xE:
            // valC follows the opcode and register bytes at pc + 2, or sits at pc + 1 for icodes 7
            // and 8, which have no register byte.
            fetchLatch.valC.set(
                MemoryAccess.readWord(fetchLatch.pc.get() + 2)
            );
            break;
          case 7: case 8:
            fetchLatch.valC.set(
                MemoryAccess.readWord(fetchLatch.pc.get() + 1)
            );
            break;
          default:
            fetchLatch.valC.set(0);
        }

        // Address of the next instruction
        switch (fetchLatch.icode.get()) {
          case 0: case 1: case 9: case 0xD:
            // Example: icode 3 at 0x40 spans 6 bytes, so valP is 0x46; icode 7 at 0x100 gives
            // 0x105.
            fetchLatch.valP.set(fetchLatch.pc.get() + 1);
            break;
          case 2: case 6: case 0xA: case 0xB: case 0xF:
            fetchLatch.valP.set(fetchLatch.pc.get() + 2);
            break;
          case 3: case 4: case 5: case 0xC: case 0xE:
            fetchLatch.valP.set(fetchLatch.pc.get() + 6);
            break;
          case 7: case 8:
            fetchLatch.valP.set(fetchLatch.pc.get() + 5);
            break;
          default:
            // Every icode 0 to 15 can get status 1 and appears above, so this default is not
            // reached.
            throw new AssertionError();
        }
      }
    } catch (HaltException e) {
      // A fault while reading instruction bytes becomes status 2, which writeBack turns into
      // HaltException.
      fetchLatch.status.set(2L);
    }

    if (fetchLatch.icode.get() == 0x08 || fetchLatch.icode.get() == 0x0F) {
      // Saves the address after icode 8 or 0xF so a later icode 9 can pop it as its predicted
      // target.
      push(fetchLatch.valP.get());
    }

    // Runs last because it needs this fetch's icode, ifun, valC and valP.
    predictPc();
  }

  // Simulate the forwarding unit of this pipeline
  private int forwardedValue(int id) throws CpuException, LookupException {
    // Register 15 stands for no register, so it reads as 0 and never matches a pending
    // destination.
    if (id == 15) {
      return 0;
    }

    // Newest producer first: execute, then memory, then writeBack, then the register file. dstE
    // matches only when cnd is 1, so an instruction whose condition failed forwards nothing.
    if (id == executeLatch.dstE.get()  &&
        executeResult.cnd.get() == 1) {
      return executeResult.valE.get();

    } else if (id  == memoryLatch.dstM.get()) {
      // A load in memory already has its loaded value in memoryResult.valM.
      return memoryResult.valM.get();

    } else if (id  == memoryLatch.dstE.get() && memoryLatch.cnd.get() == 1) {
      return memoryLatch.valE.get();

    } else if (id  == writeBackLatch.dstM.get()) {
      return writeBackLatch.valM.get();

    } else if (id  == writeBackLatch.dstE.get() && writeBackLatch.cnd.get() == 1) {
      return writeBackLatch.valE.get();
    }

    return registers.read(id);
  }

  /**
   * Copies pass-through fields into issueLatch, then for status 1 picks source and destination
   * registers by icode and reads valA and valB through forwardedValue.
   */
  @Override
  protected void decode() throws CpuException {
    // Update our inner latch
    issueLatch.status.set(decodeLatch.status.get());
    issueLatch.icode.set(decodeLatch.icode.get());
    issueLatch.ifun.set(decodeLatch.ifun.get());
    issueLatch.valC.set(decodeLatch.valC.get());
    issueLatch.valP.set(decodeLatch.valP.get());

    if (decodeLatch.status.get() == 1) {
      try {
        // Operand A
        switch (decodeLatch.icode.get()) {
          case 2: case 4: case 6: case 0xA: case 0xF:
            issueLatch.srcA.set(decodeLatch.rA.get());
            break;
          case 9: case 0xB: case 0xD:
            // These icodes read register 4 as valA, which memory uses as the load address before
            // execute's +4 reaches the register.
            issueLatch.srcA.set(4L);
            break;
          default:
            issueLatch.srcA.set(15);
        }

        // Operand B
        switch (decodeLatch.icode.get()) {
          case 4: case 5: case 6: case 0xC: case 0xE:
            issueLatch.srcB.set(decodeLatch.rB.get());
            break;
          case 8: case 9: case 0xA: case 0xB: case 0xD: case 0xF:
            // Register 4 is also valB, the base execute moves by -4 or +4 and writes back through
            // dstE.
            issueLatch.srcB.set(4L);
            break;
          default:
            issueLatch.srcB.set(15);
        }

        // Destination E
        switch (decodeLatch.icode.get()) {
          case 2: case 3: case 6: case 0xC:
            issueLatch.dstE.set(decodeLatch.rB.get());
            break;
          case 8: case 9: case 0xA: case 0xB: case 0xD: case 0xF:
            issueLatch.dstE.set(4L);
            break;
          default:
            issueLatch.dstE.set(15);
        }

        // Destination M
        switch (decodeLatch.icode.get()) {
          case 5: case 0xB:
            issueLatch.dstM.set(decodeLatch.rA.get());
            break;
          case 0xD:
            // icode 0xD loads into register 5 while also updating register 4 through dstE.
            issueLatch.dstM.set(5);
            break;
          default:
            issueLatch.dstM.set(15);
        }

        try {
          issueLatch.valA.set(forwardedValue(issueLatch.srcA.get()));
          issueLatch.valB.set(forwardedValue(issueLatch.srcB.get()));
        } catch (LookupException x) {
          // Unknown register
          throw new ExecutionException(this, x);
        }

      } catch (ExecutionException e) {
        // An unknown register makes the instruction invalid (status 3) instead of stopping decode.
        issueLatch.status.set(3L);
      }
    }

    if (issueLatch.status.get() != 1) {
      // Clearing the register ids keeps a non-normal instruction out of hazard checks and
      // forwarding matches.
      issueLatch.srcA.set(15);
      issueLatch.srcB.set(15);
      issueLatch.dstE.set(15);
      issueLatch.dstM.set(15);
    }
  }

  /**
   * Computes valE as operandB op operandA, the next flags and cnd, all chosen by icode and ifun;
   * for a non-normal status valE is not set and cnd is 0.
   */
  @Override
  protected void execute() throws CpuException {
    executeResult.status.set(executeLatch.status.get());
    executeResult.icode.set(executeLatch.icode.get());
    executeResult.ifun.set(executeLatch.ifun.get());
    executeResult.valC.set(executeLatch.valC.get());
    executeResult.valA.set(executeLatch.valA.get());
    executeResult.dstE.set(executeLatch.dstE.get());
    executeResult.dstM.set(executeLatch.dstM.get());
    executeResult.valP.set(executeLatch.valP.get());

    if (executeLatch.status.get() == 1) {
      int operandA;
      int operandB;
      int operation;
      boolean updateFlags = false;

      // Operand A
      switch (executeLatch.icode.get()) {
        case 2: case 6:
          operandA = executeLatch.valA.get();
          break;

        case 3: case 4: case 5: case 12: case 14:
          operandA = executeLatch.valC.get();
          break;

        case 8: case 10: case 15:
          // -4 and +4 adjust register 4 (operandB) for the icodes that write to or read from
          // memory around it.
          operandA = -4;
          break;

        case 9: case 11: case 13:
          operandA = 4;
          break;

        default:
          operandA = 0;
      }

      // Operand B
      switch (executeLatch.icode.get()) {
        case 2: case 3:
          operandB = 0;
          break;

        case 4: case 5: case 6:
        case 8: case 9: case 10: case 11: case 12:
        case 13: case 14: case 15:
          operandB = executeLatch.valB.get();
          break;

        default:
          operandB = 0;
      }

      // Operation
      switch (executeLatch.icode.get()) {
        case 2: case 3:
        case 8: case 9: case 10: case 11:
        case 14: case 15:
          operation = 0;
          break;

        case 5: case 4:
          switch (executeLatch.ifun.get()) {
            case 0: case 1:
              updateFlags = false;
              operation = 0;
              break;
            case 2:
              updateFlags = false;
              // ifun 2 and 4 give scaled sums valB*2+valC and valB*4+valC; none of these memory
              // icodes change the flags.
              operation = 7;
              break;
            case 4:
              updateFlags = false;
              operation = 8;
              break;
            default:
              operation = 0;
          }
          break;

        case 6: case 12: {
          updateFlags = true;
          // ifun selects the operation directly: 0 add, 1 subtract, 2 and, 3 xor, 4 multiply, 5
          // divide, 6 remainder.
          operation = executeLatch.ifun.get();
          break;
        }

        default:
          operation = 0;
      }

      boolean overflow = false;
      switch (operation) {
        case 0:
          executeResult.valE.set(operandB + operandA);
          // Example: Integer.MAX_VALUE + 1 wraps negative; both operands are non-negative but the
          // result is not, so overflow is true.
          overflow = ((operandB < 0) == (operandA < 0)) &&
                     ((executeResult.valE.get() < 0) != (operandB < 0));
          break;
        case 1:
          executeResult.valE.set(operandB - operandA);
          // Subtraction overflows when the operands differ in sign and the result's sign differs
          // from operandB.
          overflow = ((operandB < 0) != (operandA < 0)) &&
                     ((executeResult.valE.get() < 0) != (operandB < 0));
          break;
        case 2:
          executeResult.valE.set(operandB & operandA);
          overflow = false;
          break;
        case 3:
          executeResult.valE.set(operandB ^ operandA);
          overflow = false;
          break;
        case 4: {
          int res = operandB * operandA;
          executeResult.valE.set(res);
          // Example: 65536 * 65536 wraps to 0, and 0 / 65536 is 0, not 65536, so overflow is true.
          overflow = (operandB != 0) && ((res / operandB) != operandA);
          break;
        }
        case 5:
          // Division or remainder by zero yields operandB and sets overflow instead of throwing
          // ArithmeticException.
          executeResult.valE.set(operandA == 0 ? operandB : operandB / operandA);
          overflow = operandA == 0;
          break;
        case 6:
          executeResult.valE.set(operandA == 0 ? operandB : operandB % operandA);
          overflow = operandA == 0;
          break;
        case 7: {
          executeResult.valE.set(((operandB << 1) + operandA));
          overflow = (operandB < 0) == (operandA < 0) &&
              ((executeResult.valE.get() < 0) != (operandB < 0));
          break;
        }
        case 8:
          executeResult.valE.set(((operandB << 2) + operandA));
          overflow = ((operandB < 0) == (operandA < 0)) &&
              ((executeResult.valE.get() < 0) != (operandB < 0));
          break;
      }


      if (updateFlags) {
        // Zero, sign and overflow bits
        int zbit = (executeResult.valE.get() == 0) ? (1<<8) : 0;
        int sbit = (executeResult.valE.get() < 0) ? 1<<4 : 0;
        int obit = overflow ? 1<<0 : 0;
        flagsNext.bits.set(zbit | sbit | obit);
      } else {
        // Without an update the current flags carry into flagsNext unchanged.
        flagsNext.bits.set(flags.bits.get());
      }

      // Conditional if
      boolean condition = true;
      switch (executeLatch.icode.get()) {
        case 2: case 7: {
          // Conditions read flags, not flagsNext, so this instruction's own flag update does not
          // affect its condition.
          boolean z   = (flags.bits.get() & (1<<8)) != 0; // zero bit
          boolean s   = (flags.bits.get() & (1<<4)) != 0; // sign bit
          boolean o   = (flags.bits.get() & (1<<0)) != 0; // overflow bit
          switch (executeLatch.ifun.get()) {
            case 0: condition = true; break;
            case 1: condition = (s ^ o) | z; break;  // LE
            case 2: condition = s ^ o; break;   // LT
            case 3: condition = z; break; // EQ
            case 4: condition = !z; break;       // NE
            case 5: condition = !(s ^ o); break; // GE
            case 6: condition = !(s ^ o) & !z; break; // GT
            default: throw new AssertionError();
          }
          break;
        }
        case 4: case 5: case 6: case 8: case 9: case 0xA: case 0xB: case 0xC: case 0xE: case 0xF:
          break;
      }

      // condition starts true, so every instruction without a condition gets cnd 1, which the dstE
      // gates in forwardedValue and writeBack need.
      executeResult.cnd.set(condition ? 1 : 0);

    } else {
      // cnd 0 keeps a non-normal instruction's dstE from being forwarded or written.
      executeResult.cnd.set(0L);
    }
  }

  /**
   * Copies execute's fields into memoryResult and, for status 1, performs the icode's store and
   * load; status is copied only after both finish.
   */
  @Override
  protected void accessMemory() {
    memoryResult.icode.set(memoryLatch.icode.get());
    memoryResult.ifun.set(memoryLatch.ifun.get());
    memoryResult.cnd.set(memoryLatch.cnd.get());
    memoryResult.valE.set(memoryLatch.valE.get());
    memoryResult.dstE.set(memoryLatch.dstE.get());
    memoryResult.dstM.set(memoryLatch.dstM.get());
    memoryResult.valP.set(memoryLatch.valP.get());

    if (memoryLatch.status.get() == 1) {
      try {
        switch (memoryLatch.icode.get()) {
          case 4: case 0xA:
            // Stores and pushes write a word at the target address; write checks the whole word
            // first, so a fault turns into status 2 instead of a partial write.
            MemoryAccess.write(memoryLatch.valE.get(), memoryLatch.valA.get());
            break;
          case 8: case 0xF:
            // icodes 8 and 0xF store the return address valP at valE, the register-4 value after
            // its -4.
            MemoryAccess.write(memoryLatch.valE.get(), memoryLatch.valP.get());
        }

        switch (memoryLatch.icode.get()) {
          case 5: {
            memoryResult.valM.set(
              MemoryAccess.readWord(memoryLatch.valE.get())
            );
            break;
          }

          // These read at valA, the register-4 value before the +4.
          case 9: case 0xB: case 0xD:{
            memoryResult.valM.set(
              MemoryAccess.readWord(memoryLatch.valA.get())
            );
            break;
          }

          case 0xE: {
            switch (memoryLatch.ifun.get()) {
              // ifun 0 passes the value through without memory access; ifun 1 loads the target at
              // valE, which selectPc later reads from writeBackLatch.valM.
              case 0:
                memoryResult.valM.set(memoryLatch.valE.get());
                break;
              case 1:
                memoryResult.valM.set(
                    MemoryAccess.readWord(memoryLatch.valE.get())
                );
                break;
            }
            break;
          }
          case 0xF: {
            switch (memoryLatch.ifun.get()) {
              // As for 0xE, but with valA as the value or address.
              case 0:
                memoryResult.valM.set(memoryLatch.valA.get());
                break;
              case 1:
                memoryResult.valM.set(
                    MemoryAccess.readWord(memoryLatch.valA.get())
                );
                break;
            }
            break;
          }
        }

        memoryResult.status.set(memoryLatch.status.get());
      } catch (HaltException e) {
        // A memory fault in either the store or the load turns into status 2.
        memoryResult.status.set(2L);
      }
    } else {
      memoryResult.status.set(memoryLatch.status.get());
    }
  }

  /**
   * Commits registers for status 1 and copies the status to retireLatch; statuses 2, 3 and 4 then
   * raise exceptions.
   */
  @Override
  protected void writeBack() throws ExecutionException, InterruptException, HaltException, CpuException {
    if (writeBackLatch.status.get() == 1) {
      try {
        try {
          if (writeBackLatch.dstE.get() != 0xF) {
            if (writeBackLatch.cnd.get() == 1) { // On condition
              // dstE is written only when cnd is 1, the same gate forwardedValue applies.
              registers.write(writeBackLatch.dstE.get(), writeBackLatch.valE.get());
            }
          }

          if (writeBackLatch.dstM.get() != 0xF) {
            // dstM is written after dstE, so when both name one register the loaded value is what
            // remains.
            registers.write(writeBackLatch.dstM.get(), writeBackLatch.valM.get());
          }

          retireLatch.status.set(writeBackLatch.status.get());

        } catch (LookupException x) {
          // Same as above
          throw new ExecutionException(this, x);
        }
      } catch (ExecutionException e) {
        // An unknown register in either write becomes status 3 and is raised as ExecutionException
        // below.
        retireLatch.status.set(3L);
      }

    } else {
      retireLatch.status.set(writeBackLatch.status.get());
    }

    // Faults surface only at writeBack, so older instructions finish their writes before the
    // exception stops the pipeline.
    if (retireLatch.status.get() == 2) {
      // Fault raised while accessing memory
      throw new HaltException();

    } else if (retireLatch.status.get() == 3) {
      // Invalid instruction or register
      throw new ExecutionException(this);

    } else if (retireLatch.status.get() == 4) {
      // Instruction with code 0 reached
      throw new InterruptException(this);
    }
  }

}
