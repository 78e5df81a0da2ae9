/*
 * Runs assembled programs on the three MicroStep models, InstructionStep, InstructionStepper and
 * PipelineStage, and compares the final registers and memory. A run is prepare followed by tick
 * until a CpuException ends it. The tests expect an InterruptException at halt, a HaltException
 * for the out-of-range read and an ExecutionException for a refused instruction. Absolute
 * addresses are written into the listing text, so the targets and data must stay where the byte
 * sizes put them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class CpuTest {

    /** Loops, jumps both ways, eleven nested calls, push/pop, cmov, a store and a load, indirect jumps and calls. */
    static final List<String> PROGRAM = new ArrayList<String>(Arrays.asList(
            "irmovl $219, %esp",
            "irmovl $10, %ecx",
            "irmovl $0, %eax",
            "call 0x7a",                // R: eax = 10 + 9 + ... + 1
            "irmovl $3, %ebx",
            "irmovl $7, %edx",
            "loop: iaddl $2, %edx",
            "isubl $1, %ebx",
            "jne 0x23",                 // loop
            "pushl %edx",
            "popl %esi",
            "cmove %eax, %ebp",
            "cmovne %eax, %edi",
            "irmovl $143, %ebx",        // D
            "rmmovl %eax, 4(%ebx)",
            "mrmovl 4(%ebx), %ecx",
            "addl %ecx, %ecx",
            "jmp *8(%ebx)",
            "irmovl $-1, %edi",
            "irmovl $115, %edx",        // 92: F
            "call *%edx",
            "call *(%ebx)",
            "jmp 59(%ebp)",
            "irmovl $-1, %esi",
            "halt",                     // 114
            "F: iaddl $1, %edi",
            "ret",
            "R: andl %ecx, %ecx",       // 122
            "je 0x8e",
            "addl %ecx, %eax",
            "isubl $1, %ecx",
            "call 0x7a",
            "ret",                      // 142
            "D: .long 0x73",            // F
            ".long 0x0",
            ".long 0x5c"));             // 92
    static {
        // PROGRAM ends at 155, after D's three words from 143. Sixteen more words reach 155 + 64 =
        // 219, the first %esp, so the stack grows down into these zero words.
        PROGRAM.addAll(Collections.nCopies(16, ".long 0x0"));
    }
    /**
     * Worked values: %eax = 10 + ... + 1 = 55, and %ecx = 55 + 55. The loop leaves %edx = 7 + 3·2
     * = 13, which push/pop copies to %esi. Its last isubl sets zero, so cmove puts 55 in %ebp and
     * cmovne leaves %edi alone. jmp *8(%ebx) reads 92 at 151. Both calls reach F at 115, making
     * %edi 2, and 59(%ebp) = 114, the halt.
     */
    static final int[] REGISTERS = {55, 110, 115, 143, 219, 55, 13, 2};
    /**
     * Expected {21,5,8,2}: mull gives %ebx = 42, divl gives %edx = 42/5 = 8, modl gives %ebx =
     * 42%5 = 2, and imull gives %eax = 7·3 = 21. Each operation stores into its second register.
     */
    static final List<String> ARITHMETIC = Arrays.asList("irmovl $7, %eax", "irmovl $6, %ebx", "mull %eax, %ebx",
            "irmovl $5, %ecx", "rrmovl %ebx, %edx", "divl %ecx, %edx", "modl %ecx, %ebx", "imull $3, %eax", "halt");

    static Binary load(List<String> lines) {
        Binary binary = new Binary();
        Main.assemble(binary, lines);
        return binary;
    }

    static Binary load(String... lines) {
        return load(Arrays.asList(lines));
    }

    /** Runs the step from a reset to the end of its run and gives how it ended. */
    static CpuException run(MicroStep step) {
        // prepare comes before the first tick. The loop ends only on an exception, and the
        // 100000-cycle bound turns a model that never ends into a failure instead of a hang.
        step.prepare();
        for (int cycle = 0; cycle < 100000; cycle++) {
            try {
                step.tick();
            } catch (CpuException e) {
                return e;
            }
        }
        throw new AssertionError("no end after 100000 cycles");
    }

    /**
     * Reads the registers in RegisterFile order, %eax first, which is the order of the expected
     * arrays.
     */
    static int[] registers(Context context) {
        int[] values = new int[8];
        for (int r = 0; r < 8; r++)
            values[r] = context.registers.read(r);
        return values;
    }

    private static MicroStep step(String name, Context context) throws Exception {
        // Builds a model from its class name through the (String, Context) constructor, so one
        // listing can be run on each model named by a string.
        return (MicroStep) Class.forName("unnamed." + name).getConstructor(String.class, Context.class).newInstance(name, context);
    }

    private static void runsProgram(String name) throws Exception {
        Binary binary = load(PROGRAM);
        Context context = new Context(binary);
        assertTrue(run(step(name, context)) instanceof InterruptException);
        assertArrayEquals(REGISTERS, registers(context));
        // 147 is D + 4, where rmmovl %eax, 4(%ebx) stored 55 over a zero word.
        assertEquals(55, new Location(binary, 147).read(32).toLong());
        // leave takes the word on the stack into %ebp and moves %esp past it
        context = new Context(load("irmovl $20, %esp", "irmovl $9, %eax", "pushl %eax", "leave", "halt", ".long 0x0"));
        assertTrue(run(step(name, context)) instanceof InterruptException);
        // pushl moves %esp from 20 to 16 and writes 9 into the .long at 16, which is the last four
        // bytes. After leave, %ebp is 9 and %esp is 20 again.
        assertArrayEquals(new int[] {9, 0, 0, 0, 20, 9, 0, 0}, registers(context));
    }

    private static int[] runsArithmetic(MicroStep step, Context context) {
        assertTrue(run(step) instanceof InterruptException);
        return registers(context);
    }

    @Test
    public void instructionStepRunsProgram() throws Exception {
        runsProgram("InstructionStep");
    }

    @Test
    public void instructionStepperRunsProgram() throws Exception {
        runsProgram("InstructionStepper");
        Context context = new Context(load(ARITHMETIC));
        // InstructionStepper and PipelineStage must finish ARITHMETIC, while InstructionStep is
        // expected to refuse it.
        assertArrayEquals(new int[] {21, 5, 8, 2, 0, 0, 0, 0}, runsArithmetic(new InstructionStepper("s", context), context));
    }

    @Test
    public void pipelineStageRunsProgram() throws Exception {
        runsProgram("PipelineStage");
        Context context = new Context(load(ARITHMETIC));
        assertArrayEquals(new int[] {21, 5, 8, 2, 0, 0, 0, 0}, runsArithmetic(new PipelineStage("p", context), context));
    }

    @Test
    public void instructionStepTestsTheDecodedJumpsCondition() {
        Context context = new Context(load("irmovl $1, %eax", "nop", "nop", "nop", "nop", "addl %eax, %eax", "je 0x18",
                "irmovl $50, %esi", "halt", "T: irmovl $60, %edi", "halt"));
        // addl leaves 2, which is not zero, so je 0x18 (T at 24) falls through. %esi = 50 and %edi
        // = 0 show the jump followed addl's flags.
        assertTrue(run(new InstructionStep("i", context)) instanceof InterruptException);
        assertEquals(50, context.registers.read(6));
        assertEquals(0, context.registers.read(7));
    }

    @Test
    public void pipelineStageStallsOnLoadIntoSourceB() {
        Context context = new Context(load("irmovl $27, %edx", "irmovl $1, %ebx", "irmovl $9, %eax",
                "mrmovl 0(%edx), %eax", "addl %ebx, %eax", "halt", ".long 0x5"));
        assertTrue(run(new PipelineStage("p", context)) instanceof InterruptException);
        // The word at 27 is 5, so %eax must be 5 + 1 = 6. If addl read the old 9, the result would
        // be 10.
        assertEquals(6, context.registers.read(0));
    }

    @Test
    public void pipelineStageDropsFlagsOfCancelledInstruction() {
        Context context = new Context(load("irmovl $1, %eax", "andl %eax, %eax", "jne 0x10", "andl %ebx, %ebx", "halt",
                "F: jne 0x1c", "irmovl $9, %edx", "halt", "G: irmovl $5, %ecx", "halt"));
        // andl %ebx, %ebx follows the taken jne and would set zero. Had its flags survived, the
        // jne at F would fall through and %edx would be 9, so %ecx = 5 and %edx = 0 prove they
        // were dropped.
        assertTrue(run(new PipelineStage("p", context)) instanceof InterruptException);
        assertEquals(5, context.registers.read(1));
        assertEquals(0, context.registers.read(2));
    }

    @Test
    public void instructionStepperPopsAndReturnsWordsAbove255() {
        List<String> lines = new ArrayList<String>(Arrays.asList("irmovl $323, %esp", "irmovl $300, %eax", "pushl %eax",
                "popl %ebx", "jmp 0x12c"));
        lines.addAll(Collections.nCopies(279, "nop"));
        lines.addAll(Arrays.asList("call 0x132", "halt", "ret", ".long 0x0", ".long 0x0", ".long 0x0", ".long 0x0"));
        Context context = new Context(load(lines));
        // The 279 nops put the call at 300 and ret at 306. The call returns to 305 and 300 goes
        // through push/pop, both over one byte. %esp ends at 323, the end of the four stack words.
        assertTrue(run(new InstructionStepper("s", context)) instanceof InterruptException);
        assertEquals(300, context.registers.read(3));
        assertEquals(323, context.registers.read(4));
    }

    @Test
    public void faultsAndInvalidInstructionsEndTheRun() {
        Context fault = new Context(load("mrmovl 1000(%eax), %ebx", "halt"));
        Context invalid = new Context(load(".byte 0xff"));
        // The three models share one Context, and each run begins with prepare. The load at 1000
        // lies far past the seven assembled bytes.
        for (MicroStep step : new MicroStep[] {new InstructionStep("i", fault), new InstructionStepper("s", fault), new PipelineStage("p", fault)})
            assertTrue(step + " faults", run(step) instanceof HaltException);
        for (MicroStep step : new MicroStep[] {new InstructionStep("i", invalid), new InstructionStepper("s", invalid), new PipelineStage("p", invalid)})
            assertTrue(step + " refuses", run(step) instanceof ExecutionException);
        Context multiply = new Context(load(ARITHMETIC));
        // Only InstructionStep refuses ARITHMETIC. The other two models finish it.
        assertTrue(run(new InstructionStep("i", multiply)) instanceof ExecutionException);
    }
}
