package elvovia.connect.raw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class FormaterTest {

	static String[] decode(int... codes) {
		byte[] bm = new byte[codes.length];
		for (int i = 0; i < codes.length; i++)
			bm[i] = (byte) codes[i];
		// A new Formater per call, so nothing carries over between decodes.
		Formater f = new Formater();
		return f.converVectorToBmString(f.dcmprsS(new ByteArrayInputStream(bm)));
	}

	@Test
	void columnsBlocksRepeatsAndCodeRanges() {
		// width 2; first block: position 0 is 9, 10 and a repeat, position 1 is 17, 18, 0;
		// second block: one line of 5 and 3
		assertArrayEquals(new String[] { "9/", "(:", "(0", "53" },
				decode(2, 9, 10, 27, 26, 17, 18, 0, 26, 5, 26, 3, 26));
		// a repeat in a later position extends the lines below
		assertArrayEquals(new String[] { "1*", "1*", "1*" }, decode(2, 1, 28, 26, 12, 28, 26));
		// Width 0 gives no lines.
		assertArrayEquals(new String[0], decode(0, 1, 26));
	}
}
