/*
 * Tests the DataHandler stream format: ints as four little-endian bytes, strings with a length
 * prefix, and counted lists of strings. Malformed lengths must raise IOException instead of
 * returning partial data.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class DataHandlerTest {

	@Test
	void littleEndianIntsBothWays() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataHandler.writeInt(out, 258);
		DataHandler.writeInt(out, -2);
		// 258 is 0x0102, so the low byte 2 comes first; -2 is 0xFFFFFFFE, which gives the signed
		// bytes -2, -1, -1, -1.
		assertArrayEquals(new byte[] { 2, 1, 0, 0, -2, -1, -1, -1 }, out.toByteArray());
		assertArrayEquals(new byte[] { 2, 1, 0, 0 }, DataHandler.getBytes(258));
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(258, DataHandler.readInt(in));
		assertEquals(-2, DataHandler.readInt(in));
	}

	@Test
	void stringsAndLanguageLists() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataHandler.writeStr(out, "SECURITIES");
		DataHandler.writeInt(out, 2);
		DataHandler.writeStr(out, "EN:Securities");
		DataHandler.writeStr(out, "");
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals("SECURITIES", DataHandler.readStr(in));
		// readLanguageStr reads the count 2 and then two strings; the empty second string is
		// expected back as null.
		assertArrayEquals(new String[] { "EN:Securities", null }, DataHandler.readLanguageStr(in));
	}

	@Test
	void badLengthsThrow() {
		// A length of -1 must be refused.
		assertThrows(IOException.class, () -> DataHandler.readStr(new ByteArrayInputStream(DataHandler.getBytes(-1))));
		// A length of 5 followed by only one byte of text must fail instead of returning a short
		// string.
		assertThrows(IOException.class, () -> DataHandler.readStr(new ByteArrayInputStream(new byte[] { 5, 0, 0, 0, 'a' })));
		// A negative count of -3 must also throw.
		assertThrows(IOException.class,
				() -> DataHandler.readLanguageStr(new ByteArrayInputStream(DataHandler.getBytes(-3))));
	}
}
