/*
 * Unit checks of FormatFactory's byte escaping and unescaping, delimiter splitting, extraction
 * with a shift and date formatting, each asserting exact output for a small literal input.
 */
package TorbeVo.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

class FormatFactoryTest {

	@Test
	void shieldAndUnshield() {
		byte[] data = "a\rb\nc\\d".getBytes();
		// CR is escaped as \n and LF as \r, the reverse of the usual letters. shieldData appends
		// CRLF, while shieldData_half appends only LF.
		assertEquals("a\\nb\\rc\\\\d\r\n", new String(FormatFactory.shieldData(data)));
		assertEquals("a\\nb\\rc\\\\d\n", new String(FormatFactory.shieldData_half(data)));
		assertArrayEquals(data, FormatFactory.unShieldData(FormatFactory.simple_shieldData(data)));
		// The second argument is a start offset, so the first two bytes are skipped. \n then
		// decodes back to CR and \t decodes to a tab.
		assertEquals("\rz\t", new String(FormatFactory.unShieldData("xy\\nz\\t".getBytes(), 2)));
	}

	@Test
	void shieldWithPoint() {
		byte[] data = "1.5\r\\".getBytes();
		byte[] shielded = FormatFactory.simple_shieldData_withPoint(data);
		assertEquals("1\\p5\\n\\\\", new String(shielded));
		assertArrayEquals(data, FormatFactory.unShieldData_withPoint(shielded));
		assertEquals("1p5", new String(FormatFactory.unShieldData("1\\p5".getBytes())));
	}

	@Test
	void splitSkipsEmptyTokens() {
		assertArrayEquals(new String[] { "a", "b", "c" }, FormatFactory.split("a,,b;c", ",;"));
	}

	@Test
	void extractBytesWithShiftStopsAtTheEnd() {
		byte[] data = "0123456789".getBytes();
		// The shift of 2 produces two leading zero bytes. Copying from offset 8 stops at the end
		// of data, so only '8' and '9' follow instead of five bytes.
		assertArrayEquals(new byte[] { 0, 0, '8', '9' }, FormatFactory.extractBytesWithShift(data, 8, 5, 2));
		assertArrayEquals("234".getBytes(), FormatFactory.extractBytesWithShift(data, 2, 3, 0));
		assertEquals(0, FormatFactory.extractBytesWithShift(data, 10, 5, 2).length);
	}

	@Test
	void dateFormatInFixedZone() {
		// Epoch zero prints as 03:00, so the format uses a zone fixed three hours ahead of UTC
		// rather than the machine's zone.
		assertEquals("1970_01_01__03_00_00", FormatFactory.createDateFormat("yyyy_MM_dd__HH_mm_ss").format(new Date(0)));
		assertEquals(7, FormatFactory.getDailyTickSUpdateTime().length());
	}
}
