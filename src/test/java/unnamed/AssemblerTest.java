/*
 * Checks that the assembler and the instruction rows agree. Each sample line is assembled into a
 * fresh Binary, its bytes are read back as hex, and InstructionRow.findAt must turn those bytes
 * back into the same text and hex. Further tests cover the two indirect call forms sharing one
 * renderer, the .byte, .word and .long directives, and text that fails with AssemblyException
 * without growing the binary.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AssemblerTest {

    /** A sample of every row of the instruction table: its text and the bytes it assembles to. */
    static final String[][] SAMPLES = {
            {"halt", "00"}, {"nop", "10"}, {"ret", "90"}, {"leave", "d0"},
            {"rrmovl %eax, %edi", "2007"}, {"cmovle %ecx, %edx", "2112"}, {"cmovl %edx, %ebx", "2223"},
            {"cmove %ebx, %esp", "2334"}, {"cmovne %esp, %ebp", "2445"}, {"cmovge %ebp, %esi", "2556"},
            {"cmovg %esi, %edi", "2667"},
            {"irmovl $-5, %ebx", "30f3fffffffb"},
            {"rmmovl %eax, 8(%ebx)", "400300000008"}, {"rmmovl %ecx, -4(%esp,1)", "4114fffffffc"},
            {"rmmovl %edx, 16(%ebp,2)", "422500000010"}, {"rmmovl %esi, 0(%edi,4)", "446700000000"},
            {"mrmovl 8(%ebx), %eax", "500300000008"}, {"mrmovl 12(%esi,4), %edx", "54260000000c"},
            {"addl %eax, %ecx", "6001"}, {"subl %ecx, %edx", "6112"}, {"andl %edx, %ebx", "6223"},
            {"xorl %ebx, %esp", "6334"}, {"mull %esp, %ebp", "6445"}, {"divl %ebp, %esi", "6556"},
            {"modl %esi, %edi", "6667"},
            {"jmp 0x1f", "700000001f"}, {"jle 0x20", "7100000020"}, {"jl 0x21", "7200000021"},
            {"je 0x22", "7300000022"}, {"jne 0xffffffff", "74ffffffff"}, {"jge 0x24", "7500000024"},
            {"jg 0x25", "7600000025"}, {"call 0x1234", "8000001234"},
            {"pushl %ebp", "a05f"}, {"popl %edi", "b07f"},
            {"iaddl $1, %eax", "c0f000000001"}, {"isubl $-1, %ecx", "c1f1ffffffff"}, {"iandl $255, %edx", "c2f2000000ff"},
            {"ixorl $2, %ebx", "c3f300000002"}, {"imull $3, %esp", "c4f400000003"}, {"idivl $4, %ebp", "c5f500000004"},
            {"imodl $5, %esi", "c6f600000005"},
            {"jmp 4(%eax)", "e0f000000004"}, {"jmp *-8(%edi)", "e1f7fffffff8"},
    };

    /**
     * Gives two lowercase hex digits per byte from address onward, so a six-byte irmovl yields
     * twelve characters to compare with a sample's second column. Expected strings such as
     * fffffffb need byteAt to yield 0..255, since %02x of a negative int prints eight digits.
     */
    private static String hex(Binary binary, int address, int size) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < size; i++)
            s.append(String.format("%02x", binary.byteAt(address + i)));
        return s.toString();
    }

    @Test
    public void instructionsRoundTrip() {
        Binary binary = new Binary();
        int address = 0;
        for (String[] sample : SAMPLES) {
            // The assembler gets the text with no space after the commas, but the row must render
            // it back with ", ", so the round trip also tests the renderer's spacing.
            String text = sample[0].replace(", ", ",");
            // The size returned is the number of bytes written. It is used both to read them back
            // and to place the next sample.
            int size = binary.assemble(address, "", text, "").getSize();
            assertEquals(sample[0], sample[1], hex(binary, address, size));
            // Decodes whatever now starts at address, which is the instruction just written, with
            // an empty label and comment.
            InstructionRow row = InstructionRow.findAt(binary, address, "", "");
            assertEquals(sample[0], row.getText());
            assertEquals(sample[1], row.getHexValue());
            // Samples sit end to end. For example, halt, nop, ret and leave take one byte each, so
            // the rrmovl sample lands at 4.
            address += size;
        }
    }

    @Test
    public void indirectCallsShareOneBranchRow() {
        Binary binary = new Binary();
        // The expected f01ff11f shows that both forms take two bytes, which is why the second one
        // is placed at 2.
        binary.assemble(0, "", "call *%ecx", "");
        binary.assemble(2, "", "call *(%ecx)", "");
        assertEquals("f01ff11f", hex(binary, 0, 4));
        InstructionRow direct = InstructionRow.findAt(binary, 0, "", ""), indirect = InstructionRow.findAt(binary, 2, "", "");
        // Register-indirect and memory-indirect calls must get equal renderers, and the renderer
        // must be a BranchRow.
        assertEquals(binary.instructionAt(0).getRenderer(), binary.instructionAt(2).getRenderer());
        assertEquals(BranchRow.class, binary.instructionAt(0).getRenderer().getClass());
        assertEquals("call *%ecx", direct.getText());
        assertEquals("call *(%ecx)", indirect.getText());
        // Both the hex value and the bytes text cover only the second call's two bytes, not those
        // of the call before it.
        assertEquals("f11f", indirect.getHexValue());
        assertEquals("f11f", indirect.getBytesText());
    }

    @Test
    public void dataDirectivesWriteTheirSize() {
        Binary binary = new Binary();
        binary.assemble(0, "", ".byte 0x12", "");
        binary.assemble(1, "", ".word 0x1234", "");
        // The addresses 0, 1 and 3 follow from the sizes one, two and four, which gives the length
        // of 7.
        binary.assemble(3, "", ".long 0x12345678", "");
        assertEquals(7, binary.getLength());
        assertEquals("12123412345678", hex(binary, 0, 7));
        DataDirective word = DataDirective.ofByteOffset(binary, 3, 4, "", "");
        assertEquals(".long 0x12345678", word.getText());
        assertEquals("12345678", word.getHexValue());
        // Four bytes from offset 0 cross the directives: 12 from .byte, 12 34 from .word, then 12
        // from .long, giving 0x12123412. The row is therefore built from the raw bytes, not from
        // how they were assembled.
        assertEquals(".long 0x12123412", DataDirective.ofByteOffset(binary, 0, 4, "", "").getText());
    }

    @Test
    public void unknownTextWritesNothing() {
        Binary binary = new Binary();
        binary.assemble(0, "", "nop", "");
        // These are a missing operand, a non-numeric immediate, an unknown register, an immediate
        // of 2^32 that needs 33 bits, and a .byte over 0xff.
        for (String text : new String[] {"movl %eax", "irmovl $x, %eax", "rrmovl %eax, %eix", "irmovl $4294967296, %eax", ".byte 0x123"}) {
            try {
                binary.assemble(1, "", text, "");
                fail(text);
            } catch (AssemblyException e) {
                // The length stays 1, only the nop, so the failed attempt wrote nothing at address
                // 1.
                assertEquals(1, binary.getLength());
            }
        }
    }
}
