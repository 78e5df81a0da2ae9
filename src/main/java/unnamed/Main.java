/*
 * Reads a program file given as the only argument and assembles it line by line into one Binary,
 * whose writes update the instruction, data and disassembly tables. Then it builds three CPUs over
 * one shared Context, so they share memory and registers, and shows a window on the Swing event
 * thread. The Run button resets the chosen CPU, clocks it until a CpuException ends the run, and
 * shows how it ended, the cycle count and the registers. Edited instruction cells go back through
 * ValueEditor, which keeps the editor open when the assembler refuses the text.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The start: assembles a program file into a binary, then opens a window with its instruction,
 * data and disassembly tables and a choice of the three CPUs to run it.
 */
public class Main {

    private static final String USAGE = "usage: java -jar target/pipeline-simulator.jar program.ys";
    // An optional "label:", the line's text, an optional "# comment".
    private static final Pattern LINE = Pattern.compile("\\s*(?:([\\w.]+):)?([^#]*)(?:#(.*))?");

    public static void main(String[] args) {
        List<String> lines;
        try {
            // A wrong argument count is thrown as an IOException so that it and an unreadable file
            // both end in the same usage message.
            if (args.length != 1)
                throw new IOException();
            lines = Files.readAllLines(Paths.get(args[0]));
        } catch (IOException e) {
            System.err.println(USAGE);
            System.exit(1);
            // System.exit does not return, but the return lets Java's definite-assignment rule see
            // that lines is set after the catch.
            return;
        }
        Binary binary = new Binary();
        InstructionTableModel instructions = new InstructionTableModel(binary);
        DataTableModel data = new DataTableModel(binary, Arch.DATA);
        DisasmTableModel disasm = new DisasmTableModel(binary);
        // The disassembly model is registered here, so every write to the binary also updates it.
        binary.addView(disasm);
        try {
            assemble(binary, lines);
        } catch (AssemblyException e) {
            System.err.println(e.getMessage());
            // The message already carries the 1-based line number that assemble adds.
            System.exit(1);
        }
        Context context = new Context(binary);
        // All three CPUs take the same context, so a run by one leaves its registers and memory to
        // the next, and each run starts with prepare.
        MicroStep[] steps = {new InstructionStep("InstructionStep", context),
                new InstructionStepper("InstructionStepper", context), new PipelineStage("PipelineStage", context)};
        SwingUtilities.invokeLater(() -> show(args[0], context, steps, instructions, data, disasm));
    }

    /** Assembles the lines from address 0; a bad line throws with its number. */
    static void assemble(Binary binary, List<String> lines) {
        int address = 0;
        for (int n = 0; n < lines.size(); n++) {
            Matcher m = LINE.matcher(lines.get(n));
            // The pattern accepts any line, since the text group stops at the first # and the
            // comment group takes the rest; the call is still needed because the groups are only
            // set once it runs.
            m.matches();
            String label = m.group(1) == null ? "" : m.group(1);
            String comment = m.group(3) == null ? "" : m.group(3).trim();
            // Blank and comment-only lines are skipped and take no address, so their comments are
            // dropped; a line with only a label is still assembled.
            if (label.isEmpty() && m.group(2).isBlank())
                continue;
            try {
                // Each line is placed right after the previous one, by the size its row reports,
                // so addresses follow file order from 0.
                address += binary.assemble(address, label, m.group(2).trim(), comment).getSize();
            } catch (AssemblyException e) {
                throw new AssemblyException("line " + (n + 1) + ": " + e.getMessage());
            }
        }
    }

    /** Runs the step from a reset until its run ends; says how, after how many cycles, and the registers. */
    static String run(MicroStep step, Context context) {
        // prepare resets the latches and registers, so every run starts from the same state even
        // though the context is shared.
        step.prepare();
        int cycles = 0;
        String end;
        try {
            while (true) {
                // The count goes up before tick, so the cycle that throws is counted: a step that
                // throws on its first tick reports 1 cycle.
                cycles++;
                // Only a CpuException ends the loop; any other exception passes up to the button's
                // listener.
                step.tick();
            }
        } catch (CpuException e) {
            end = e.getMessage();
        }
        StringBuilder text = new StringBuilder(String.format("%s: %s after %d cycles  ", step, end, cycles));
        for (int r = 0; r < Program.REGISTERS.length; r++)
            text.append(" " + String.format(Program.REGISTERS[r]) + "=" + context.registers.read(r));
        return text.toString();
    }

    private static void show(String title, Context context, MicroStep[] steps,
                             InstructionTableModel instructions, DataTableModel data, DisasmTableModel disasm) {
        JTable instructionTable = new JTable(instructions);
        instructionTable.setDefaultEditor(LabelValue.class, new ValueEditor(instructions));
        instructionTable.setDefaultEditor(InstructionValue.class, new ValueEditor(instructions));
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Instructions", new JScrollPane(instructionTable));
        tabs.addTab("Data", new JScrollPane(new JTable(data)));
        tabs.addTab("Disassembly", new JScrollPane(new JTable(disasm)));

        JComboBox<MicroStep> choice = new JComboBox<MicroStep>(steps);
        JButton run = new JButton("Run");
        JLabel result = new JLabel(" ");
        // The run happens on the event thread, and the label shows the text that run returns.
        run.addActionListener(e -> result.setText(run((MicroStep) choice.getSelectedItem(), context)));
        JPanel top = new JPanel();
        top.add(choice);
        top.add(run);

        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(top, BorderLayout.NORTH);
        frame.add(tabs, BorderLayout.CENTER);
        frame.add(result, BorderLayout.SOUTH);
        frame.setSize(900, 600);
        frame.setVisible(true);
    }

    /**
     * Hands the edited text back to the model as a LabelValue or an InstructionValue; when the
     * assembler refuses it, the editor stays open and shows why.
     */
    private static class ValueEditor extends DefaultCellEditor {

        private final InstructionTableModel model;
        /**
         * Set when an edit starts and read in getCellEditorValue, which is not told the cell.
         */
        private int row, column;

        ValueEditor(InstructionTableModel model) {
            super(new JTextField());
            this.model = model;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
            this.row = row;
            this.column = column;
            return super.getTableCellEditorComponent(table, value, selected, row, column);
        }

        @Override
        public Object getCellEditorValue() {
            Row r = model.rows.get(row);
            String text = (String) super.getCellEditorValue();
            // Column 2 returns a LabelValue with the new label; any other column returns an
            // InstructionValue that keeps the row's label and comment and carries the new text.
            if (column == 2)
                return new LabelValue(model, r.getAddress(), text);
            return new InstructionValue(model, r.getAddress(), r.getLabel(), text, r.getComment());
        }

        @Override
        public boolean stopCellEditing() {
            try {
                // Stopping the edit makes the JTable store the value in the model, so an
                // AssemblyException raised while storing it arrives here.
                return super.stopCellEditing();
            } catch (AssemblyException e) {
                JOptionPane.showMessageDialog(getComponent(), e.getMessage());
                // Returning false tells the JTable the edit did not stop, so the editor stays open
                // with the refused text.
                return false;
            }
        }
    }
}
