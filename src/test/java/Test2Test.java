/*
 * Checks bit-string and radix conversions: "a" is byte 0x61, which prints as 1100001 in base 2,
 * and sixteen bits of text decode back to "ab".
 */
import core.util.ByteUtil;
import org.junit.Test;

import static org.junit.Assert.*;

public class Test2Test {

    @Test
    public void bit2byteReadsTheRightmostCharacterAsBitZero() {
        assertEquals(5, Test2.bit2byte("101"));
    }

    @Test
    public void main1ConversionsOfA() {
        assertEquals("1100001", ByteUtil.byte2String("a".getBytes(), 2));
        assertEquals("61", ByteUtil.byte2String("a".getBytes(), 16));
        assertEquals("ab", new String(ByteUtil.binaryString2bytes("0110000101100010")));
    }
}
