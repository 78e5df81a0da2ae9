/*
 * Drives Main end to end. The sum.ys example is assembled once and run on each CPU model through
 * Main.run, and the summary line each run returns is checked. Main is also started as a separate
 * JVM to check its message and exit status 1 for a missing file and for a line that fails to
 * assemble.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 20000)
    public void exampleRunsOnEachCpu() throws Exception {
        Binary binary = new Binary();
        Main.assemble(binary, Files.readAllLines(Paths.get("examples/sum.ys")));
        Context context = new Context(binary);
        for (MicroStep step : new MicroStep[] {new InstructionStep("InstructionStep", context),
                new InstructionStepper("InstructionStepper", context), new PipelineStage("PipelineStage", context)}) {
            // All three models share one binary, and the word at 56 holds the result. Zeroing it
            // first keeps a 15 left by the previous model from passing the check.
            binary.write(56, new BitValue(32, 0));
            String shown = Main.run(step, context);
            assertTrue(shown, shown.startsWith(step + ": halt after "));
            assertTrue(shown, shown.endsWith(" %eax=15 %ecx=0 %edx=56 %ebx=0 %esp=76 %ebp=0 %esi=0 %edi=0"));
            assertEquals(15, new Location(binary, 56).read(32).toLong());
        }
    }

    private static String start(String... args) throws Exception {
        // Uses the running JVM's java and the test's own class path, so unnamed.Main is found.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String[] command = new String[args.length + 4];
        System.arraycopy(new String[] {java, "-cp", System.getProperty("java.class.path"), "unnamed.Main"}, 0, command, 0, 4);
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // With stderr merged in, the output is read to its end before waitFor and trimmed. The
        // output then serves as the message if the exit status is not 1.
        String output = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(output, 1, process.waitFor());
        return output;
    }

    @Test(timeout = 20000)
    public void badStartsExitWithStatus1() throws Exception {
        assertEquals("usage: java -jar target/pipeline-simulator.jar program.ys", start(new File(folder.getRoot(), "none.ys").getPath()));
        File bad = folder.newFile("bad.ys");
        Files.write(bad.toPath(), Arrays.asList("start: nop", "", "# nothing", "irmovl $x, %eax"));
        assertEquals("line 4: unknown instruction: irmovl $x, %eax", start(bad.getPath()));
    }
}
