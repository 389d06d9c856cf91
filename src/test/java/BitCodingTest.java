/*
 * Round-trip tests for the bit protocol. Each test fills a BitEncoder, parses its bytes with a
 * BitDecoder, and reads the values back in the order and widths they were written. They cover the
 * padding header, strings sent as table indices, minimum-prefixed numbers and embedded messages.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The bit protocol: BitEncoder writes, BitDecoder reads back. */
public class BitCodingTest {

    static BitDecoder decode(BitEncoder encoder) {
        BitDecoder decoder = new BitDecoder();
        decoder.parse(encoder.getBytes());
        return decoder;
    }

    @Test
    public void lengthAndPaddingAreKeptInTheHeader() {
        BitEncoder encoder = new BitEncoder();
        encoder.addValue(5, 3);
        encoder.addValue(0x55, 7);
        byte[] bytes = encoder.getBytes();
        assertEquals(2, bytes.length);
        // The mask reads three header bits. With them, the 10 value bits fill 13 of the 16 bits,
        // so 3 padding bits are recorded.
        assertEquals(3, bytes[0] & 7);
        BitDecoder decoder = new BitDecoder();
        decoder.parse(bytes);
        assertEquals(10, decoder.size());
        assertEquals(5, decoder.getNextValue(3));
        assertEquals(0x55, decoder.getNextValue(7));
        assertFalse(decoder.hasMoreValues());
        // Once the data bits are used up, a read returns 0 instead of failing.
        assertEquals(0, decoder.getNextValue(8));
    }

    @Test
    public void stringsTravelAsTableIndicesAndAreCutToTheirPrefix() {
        BitEncoder encoder = new BitEncoder();
        encoder.addValue("Hi, Åsa!");
        encoder.addValue("a{b", 4);
        encoder.addValue("abcdefghijklmnopqrst", 4);
        BitDecoder decoder = decode(encoder);
        assertEquals("Hi, Åsa!", decoder.getNextValue());
        // The byte cast picks the string overload. Its 4-bit length field caps a string at 15
        // characters, and '{' comes back as a space.
        assertEquals("a b", decoder.getNextValue((byte) 4));
        assertEquals("abcdefghijklmno", decoder.getNextValue((byte) 4));
        assertFalse(decoder.hasMoreValues());
    }

    @Test
    public void minimumPrefixedValuesAndNestedMessages() {
        BitEncoder inner = new BitEncoder();
        inner.addValue(1, 6);
        inner.addValueMinimumPrefixed(5, 3);
        inner.addValueMinimumPrefixed(0, 4);
        BitEncoder outer = new BitEncoder();
        outer.addValue(inner.getBytes());
        BitEncoder tooLong = new BitEncoder();
        tooLong.addValue(0, 20);
        outer.addValue(tooLong.getBytes(), 4);
        outer.addValue(7, 3);

        BitDecoder decoder = decode(outer);
        // An embedded message arrives as an 8-bit count of its bits, followed by those bits
        // inline: 6, a 3-bit prefix, 3, a 4-bit prefix, and 1, because the value 0 still takes one
        // bit.
        assertEquals(6 + 3 + 3 + 4 + 1, decoder.getNextValue(8));
        assertEquals(1, decoder.getNextValue(6));
        assertEquals(3, decoder.getNextValue(3));
        assertEquals(5, decoder.getNextValue(3));
        assertEquals(0, decoder.getNextValue(decoder.getNextValue(4)));
        // This read comes right after the inner values, so the 20-bit message, too long for a
        // 4-bit length field, left nothing in the stream.
        assertEquals(7, decoder.getNextValue(3));
        assertFalse(decoder.hasMoreValues());
    }
}
