/*
 * Checks IntelHexFile's per-line accessors on a four-line text fed in through
 * BootloaderTest.withHex, and checks Version's parsing, string form and ordering.
 */
package com.pelriria.seahorseremote.Bootloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntelHexFileAndVersionTest {

    @Test
    public void hexRecordsAreReadByTheirFields() {
        IntelHexFile hex = new IntelHexFile(BootloaderTest.withHex(RuntimeEnvironment.getApplication().getResources(),
                ":020000020001FB\n:03ABCD00FF7B7EBC\nno colon\n:00000001FF"), 0);
        assertEquals(4, hex.numLines());
        assertTrue(hex.isAddr(0));
        assertArrayEquals(new byte[]{0, 1}, hex.getData(0));
        assertTrue(hex.isData(1));
        assertEquals(0xABCD, hex.lineAddress(1));
        assertEquals(3, hex.lineLength(1));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x7B, 0x7E}, hex.getData(1));
        assertFalse(hex.isValid(2));
        assertTrue(hex.isEOF(3));
        assertFalse(hex.isData(3));
    }

    @Test
    public void versionsParseAndOrder() {
        Version v = new Version("v1.2.3");
        assertEquals("v1.2.3", v.toString());
        // The leading v is optional, and a third part is printed only when one was given.
        assertEquals("v1.2", new Version("1.2").toString());
        Version unchanged = new Version(4, 5);
        // A single number, or a part that is not numeric, is rejected and leaves the version as it
        // was.
        unchanged.loadVersionString("7");
        assertEquals("v4.5", unchanged.toString());
        unchanged.loadVersionString("x.9");
        assertEquals("v4.5", unchanged.toString());

        assertEquals(0, new Version(1, 2, 99).compareTo(new Version("1.2.0")));
        // compareTo gives -1, 0 or 1, deciding on major and then minor: 2.0 is above 1.2.3 and
        // 1.1.9 below it.
        assertEquals(1, new Version("2.0").compareTo(v));
        assertEquals(-1, new Version("1.1.9").compareTo(v));
        // Between versions parsed from strings, the third part decides when major and minor tie.
        assertEquals(1, new Version("1.2.4").compareTo(v));
        assertEquals(-1, new Version(1, 2, 7).compareTo(v));
    }
}
