package lorbetro.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The registration screens (out of the build until the Bluetooth layer is written) read taximeter
 * parameter 0x0135 and keep extractPrefix of its value as the car number prefix.
 */
public class CarNumberPrefixExtracterTest {

    @Test
    public void lettersComeFromTheParameterBytesHighFirst() {
        CarNumberPrefixExtracter extracter = new CarNumberPrefixExtracter();
        // Each nonzero byte becomes one character, high byte first. Zero bytes add nothing, so
        // 0x54584900 gives three letters and 0 gives an empty prefix.
        assertEquals("AB", extracter.extractPrefix(0x00004142));
        assertEquals("TXI", extracter.extractPrefix(0x54584900));
        assertEquals("", extracter.extractPrefix(0));
    }
}
