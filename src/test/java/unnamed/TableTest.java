/*
 * Checks the table models built on a Binary. Instruction rows must follow the assembled text, and
 * label and comment edits must be recorded as binary changes and fired as table events. Editing an
 * instruction must reassemble it and bring the rows after it back in step. DataTableModel and
 * DisasmTableModel are checked for what they show after assembling and after a run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.event.TableModelEvent;
import org.junit.Test;

public class TableTest {

    /** An instruction table made on a binary, then the lines assembled into it, as Main does. */
    private static InstructionTableModel load(Binary binary, String... lines) {
        InstructionTableModel model = new InstructionTableModel(binary);
        Main.assemble(binary, Arrays.asList(lines));
        return model;
    }

    /**
     * Each cell goes through toString, because some columns hold value objects such as labels
     * rather than strings.
     */
    private static List<Object> row(BaseTableModel model, int row) {
        List<Object> cells = new ArrayList<Object>();
        for (int column = 0; column < model.getColumnCount(); column++)
            cells.add(model.getValueAt(row, column).toString());
        return cells;
    }

    @Test
    public void instructionRowsShowTheProgram() {
        // irmovl, isubl, jne and halt take 6, 6, 5 and 1 bytes, giving addresses 0, 6, 12 and 17,
        // and jne 0x6 targets loop. The .long at 18 adds no instruction row, and the text after #
        // becomes the comment.
        InstructionTableModel model = load(new Binary(), "start: irmovl $3, %eax  # three", "loop: isubl $1, %eax",
                "jne 0x6   # again", "halt", ".long 0x5");
        assertEquals(4, model.getRowCount());
        assertEquals(Arrays.asList("0", "30f000000003", "start", "irmovl $3, %eax", "three"), row(model, 0));
        assertEquals(Arrays.asList("6", "c1f000000001", "loop", "isubl $1, %eax", ""), row(model, 1));
        assertEquals(Arrays.asList("12", "7400000006", "", "jne 0x6", "again"), row(model, 2));
        assertEquals(Arrays.asList("17", "00", "", "halt", ""), row(model, 3));
    }

    @Test
    public void labelAndCommentEditsAreRecorded() {
        Binary binary = new Binary();
        InstructionTableModel model = load(binary, "start: nop # first", "halt");
        List<TableModelEvent> events = new ArrayList<TableModelEvent>();
        model.addTableModelListener(events::add);
        model.setValueAt(new LabelValue(model, 0, "begin"), 0, 2);
        // Setting the same label twice still leaves one LABEL change and one event, so the totals
        // below are two changes and two events.
        model.setValueAt(new LabelValue(model, 0, "begin"), 0, 2);
        model.setValueAt("second", 1, 4);
        assertEquals("begin", model.getValueAt(0, 2).toString());
        assertEquals("second", model.getValueAt(1, 4));
        assertEquals(2, binary.changes.size());
        assertEquals(ChangeKind.LABEL, binary.changes.get(0).kind);
        assertEquals(ChangeKind.COMMENT, binary.changes.get(1).kind);
        assertTrue(binary.modified);
        assertEquals(2, events.size());
        // The label event carries column 2, and the comment event starts at row 1.
        assertEquals(2, events.get(0).getColumn());
        assertEquals(1, events.get(1).getFirstRow());
    }

    private static void edit(InstructionTableModel model, int row, String text) {
        Row r = model.rows.get(row);
        // The InstructionValue keeps the row's address, label and comment and carries only new
        // text, set in column 3, the instruction column.
        model.setValueAt(new InstructionValue(model, r.getAddress(), r.getLabel(), text, r.getComment()), row, 3);
    }

    @Test(timeout = 5000)
    public void instructionEditsResyncRowsAndRestoreLabels() {
        Binary binary = new Binary();
        InstructionTableModel model = load(binary, "start: nop # first", "second: nop # two", "nop", "nop", "nop", "nop", "nop", "halt");
        edit(model, 0, "irmovl $7, %eax");
        // The six-byte irmovl covers the nops at 0..5, leaving the rows at 0, 6 (nop) and 7
        // (halt). The label second at 1 leaves the rows.
        assertEquals(3, model.getRowCount());
        assertEquals(Arrays.asList("0", "30f000000007", "start", "irmovl $7, %eax", "first"), row(model, 0));
        assertEquals("6", row(model, 1).get(0));
        assertEquals(ChangeKind.VALUE, binary.changes.get(0).kind);
        edit(model, 0, "nop");
        // Going back to nop brings back all eight rows, and the row at 6 is again the original
        // nop.
        assertEquals(8, model.getRowCount());
        assertEquals(Arrays.asList("6", "10", "", "nop", ""), row(model, 6));

        model = load(new Binary(), "start: nop # first", "second: nop # two", "halt");
        edit(model, 0, "rrmovl %ecx, %eax");
        assertEquals(2, model.getRowCount());
        edit(model, 0, "nop");
        // After rrmovl covered two nops, editing back to nop shows byte 10 at address 1 again with
        // its label second and comment two.
        assertEquals(Arrays.asList("1", "10", "second", "nop", "two"), row(model, 1));

        // no row starts at offset 2, inside the irmovl: the resync ends there
        model = load(new Binary(), "irmovl $1, %eax", "nop", "halt");
        model.syncRows(7, 2);
        assertEquals(3, model.getRowCount());
    }

    @Test
    public void aChangedRowAssemblesItsPendingText() {
        Binary binary = new Binary();
        InstructionTableModel model = load(binary, "nop", "halt");
        Row row = model.rows.get(0);
        assertEquals("nop", model.getValueAt(0, 3).toString());
        binary.write(0, new BitValue(8, 0));
        // The byte under the row is now 0 while the row still holds nop, so the row reports a
        // change, and applyChange assembles nop again, writing 0x10 back.
        assertTrue(row.hasChanged());
        assertTrue(row.applyChange());
        assertEquals(0x10, binary.byteAt(0));
    }

    @Test
    public void unknownInstructionLeavesBytesAndRows() {
        Binary binary = new Binary();
        InstructionTableModel model = load(binary, "nop", "halt");
        try {
            edit(model, 0, "movl %eax");
            fail();
        } catch (AssemblyException e) {
            assertEquals(2, binary.getLength());
            assertEquals(0x10, binary.byteAt(0));
            // The failed text leaves the length, the byte at 0 and row 0 as they were.
            assertEquals(Arrays.asList("0", "10", "", "nop", ""), row(model, 0));
        }
    }

    @Test
    public void dataRowsShowWhatARunStored() throws Exception {
        Binary binary = new Binary();
        DataTableModel data = new DataTableModel(binary, Arch.DATA);
        Main.assemble(binary, Files.readAllLines(Paths.get("examples/sum.ys")));
        assertEquals(5, data.getRowCount());
        assertEquals(Arrays.asList("56", "00000000", "result", ".long 0x0", ""), row(data, 0));
        assertEquals("stack", data.getValueAt(1, 2));
        Context context = new Context(binary);
        assertTrue(CpuTest.run(new InstructionStepper("s", context)) instanceof InterruptException);
        // After the run, row 0 shows the stored 15 as 0000000f, read from the binary by the model
        // made before the run.
        assertEquals(Arrays.asList("56", "0000000f", "result", ".long 0xf", ""), row(data, 0));
    }

    @Test
    public void disassemblyListsEveryOffset() {
        Binary binary = new Binary();
        DisasmTableModel disasm = new DisasmTableModel(binary);
        // The disassembly is registered with addView before the lines are assembled.
        binary.addView(disasm);
        Main.assemble(binary, Arrays.asList("irmovl $5, %eax", "halt"));
        // There is one row per byte offset: six for irmovl plus one for halt. Offsets 1..5 inside
        // the irmovl show empty text and bytes.
        assertEquals(7, disasm.getRowCount());
        assertEquals(Arrays.asList("0", "irmovl $5, %eax", "30f000000005"), row(disasm, 0));
        assertEquals(Arrays.asList("1", "", ""), row(disasm, 1));
        assertEquals(Arrays.asList("6", "halt", "00"), row(disasm, 6));
    }
}
