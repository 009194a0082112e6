package lorbetro.dev.softtaximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belmeria.utils.Serializer;
import lorbetro.dev.softtaximeter.structures.STAXBackupStructure;
import lorbetro.network.commands.StartDriverSessionResponse;

/**
 * The soft taximeter's backup as the main screen keeps it over a restart: its onDestroy saves
 * prepareForBackup() to "stax.xmain", its next start sets the shift's tariffs up again and restores it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftTaxBackupTest {

    /**
     * The backup file and the taximeter state would otherwise carry over into the next test, so
     * both are cleared here.
     */
    @After
    public void freeTaximeter() { // the taximeter and its backup outlive a test: the next one finds none
        Serializer.deleteFile("stax.xmain");
        SoftTaximeter.clearTaximeter();
        SoftTaximeter.finishTrip();
    }

    @Test
    public void backupGivesTheRunningTripBackAfterARestart() throws Exception {
        // The first driver in the drivers stub supplies the shift's tariff data, both now and
        // again at the simulated restart.
        StartDriverSessionResponse driver = new Gson().fromJson(JsonParser.parseString(Files.readString(Path.of("stubs/ccs/drivers.json")))
                .getAsJsonObject().getAsJsonArray("drivers").get(0), StartDriverSessionResponse.class);
        SoftTaximeter.initializeTariffs(driver.TARIFF_DATA);
        SoftTaximeter.changeTariff("T2");
        SoftTaximeter.startTrip();
        SoftTaximeter.putGpsFix(fix(56.9496, 24.1052));
        SoftTaximeter.putGpsFix(fix(56.9550, 24.1300));
        double fare = SoftTaximeter.getFare(), km = SoftTaximeter.getTripDistance();
        int receipt = SoftTaximeter.getReceiptNumber();
        String time = SoftTaximeter.getTripTime();
        // The trip must have moved, or the distance comparison after the restore would only
        // compare zeros.
        assertTrue("the trip has gone " + km + " km", km > 1);
        // The backup is saved before memory is cleared, as the main screen's onDestroy does before
        // the next start.
        Serializer.save(SoftTaximeter.prepareForBackup(), "stax.xmain");

        // the next start: nothing of the trip left in memory, the shift's tariffs set up again
        SoftTaximeter.clearTaximeter();
        SoftTaximeter.finishTrip();
        // The tariffs are set up before the restore, in the same order as on the next start.
        SoftTaximeter.initializeTariffs(driver.TARIFF_DATA);
        SoftTaximeter.restoreSTAX((STAXBackupStructure) Serializer.load("stax.xmain"));

        assertEquals(SoftTaximeter.STATE_TARIFF, SoftTaximeter.getStatus());
        assertEquals("T2", SoftTaximeter.getCurrentTariff().BUSINES_NAME);
        // A delta of 0 means the restored fare and distance must match exactly.
        assertEquals(fare, SoftTaximeter.getFare(), 0);
        assertEquals(km, SoftTaximeter.getTripDistance(), 0);
        assertEquals(receipt, SoftTaximeter.getReceiptNumber());
        assertEquals(time, SoftTaximeter.getTripTime());
    }

    private static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // This is 40 km/h in m/s (about 11.1), so each fix is a moving one.
        fix.setSpeed(40 / 3.6f);
        return fix;
    }
}
