package lorbetro.dev.ecr.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The numbers DepartmentSale and Tender put in a frame: tag 0C, byte count, packed BCD digits
 * (0 as 0C 00 and 1 as 0C 01 01, the form of EcrCommandMaker's raw frames), money in hundredths.
 * Each frame is read back the way TCframeResponse reads the ECR's frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EcrCommandDataTest {

    private static byte[] throughFrame(int cmdNum, byte[] data) {
        TCframeCommand frame = new TCframeCommand();
        // Any sequence number does here. The decoded frame is checked only for the command number,
        // which comes back as rc.
        frame.sequence = 32;
        frame.cmdNum = (byte) cmdNum;
        frame.cmdData = data;
        TCframeResponse decoded = TCframeResponse.decodeData(frame.getBytes());
        assertEquals(cmdNum, decoded.rc);
        return decoded.cmdData;
    }

    @Test
    public void departmentSaleCarriesNumbersAroundTheName() throws Exception {
        DepartmentSale sale = new DepartmentSale();
        sale.departmentNumber = 1;
        sale.itemName = "VODKA 0.7L";
        sale.quantity = 2;
        sale.price = 6.99;

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{0x0C, 0x01, 0x01, 0x0B});
        expected.write("VODKA 0.7L".getBytes());
        // Quantity 2 goes as 0C 01 02. The price 6.99 is 699 hundredths in two BCD bytes: 0C 02 06
        // 99.
        expected.write(new byte[]{0x0C, 0x01, 0x02, 0x0C, 0x02, 0x06, (byte) 0x99});
        assertArrayEquals(expected.toByteArray(), throughFrame(4, sale.getBytes()));
    }

    @Test
    public void tenderCarriesNumberAndAmount() {
        Tender tender = new Tender();
        tender.tenderNum = 1;
        tender.amount = 100;
        // 100 is 10000 hundredths, which takes three BCD bytes: 01 00 00.
        assertArrayEquals(new byte[]{0x0C, 0x01, 0x01, 0x0C, 0x03, 0x01, 0x00, 0x00}, throughFrame(10, tender.getBytes()));

        // Tender 12 goes as the BCD byte 12. 10.05 is 1005 hundredths, so 10 05.
        tender.tenderNum = 12;
        tender.amount = 10.05;
        // 0x10 is escaped in the frame and comes back as it was
        assertArrayEquals(new byte[]{0x0C, 0x01, 0x12, 0x0C, 0x02, 0x10, 0x05}, throughFrame(10, tender.getBytes()));

        tender.tenderNum = 0;
        tender.amount = 0;
        assertArrayEquals(new byte[]{0x0C, 0x00, 0x01, (byte) 0xFF}, throughFrame(10, tender.getBytes()));
    }
}
