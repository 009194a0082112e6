/*
 * Detects signs of location spoofing on the device: whether the GPS provider is switched on,
 * whether the secure mock-location setting reads "1", and whether any known spoofing package is
 * installed. checkFakeGpsApps checks the company's configurable block list first, then a fixed set
 * of package names, and finally falls back to checkForFakeApplications, which scans every
 * installed package for "fake" in its name. Each stage returns a display string on the first hit.
 * The chain returns null only when nothing matches. Package presence is tested through
 * isAppInstalled, which treats NameNotFoundException as absence.
 */
package belmeria.navigation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

import belmeria.preferences.CompanyInfo;
import belmeria.utils.XLogger;

public class FakeGpsChecker {
    /**
     * Source of the location service, content resolver and package manager used by every check.
     */
    private Context context;

    public FakeGpsChecker(Context context){
        this.context = context;
    }

    /**
     * True only when the GPS provider is enabled in device settings; it says nothing about whether
     * a fix has been obtained.
     */
    public boolean isGpsAvailable(){
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isMockTurnedOn(){
        // The lookup yields null when the setting is absent, and the constant-first equals keeps
        // that case null-safe, so an unset value counts as off.
        return ("1".equals(Settings.Secure.getString(context.getContentResolver(), "mock_location")));
    }

    /**
     * Returns the first match as a label plus package name; block-list hits use a newline between
     * them, built-in ones a space. Neither parameter is read.
     */
    public String checkFakeGpsApps(String s1, String s2){
        Log.i("XTAXI", "Start checking Fake GPS software...");
        if (CompanyInfo.getCompany().getSoftBlockList() != null){
            // The block list maps package name to display label. When several listed packages are
            // installed, the one reported depends on the map's iteration order.
            for (String key : CompanyInfo.getCompany().getSoftBlockList().keySet()) {
                if (isAppInstalled(key)) {
                    return String.format("%s\n[%s]", CompanyInfo.getCompany().getSoftBlockList().get(key), key);
                }
            }
        }
        if (isAppInstalled( "com.lexa.fakegps")){
            return String.format("%s [%s]", "Fake GPS location", "com.lexa.fakegps");
        }
        if (isAppInstalled("com.tim.apps.mockgps")){
            return String.format("%s [%s]", "Mock GPS Pro", "com.tim.apps.mockgps");
        }
        if (isAppInstalled("com.fakegps.mock")){
            return String.format("%s [%s]", "Fake gps - fake location", "com.fakegps.mock");
        }
        if (isAppInstalled("ait.com.locationfaker")){
            return String.format("%s [%s]", "Fake Location Map", "ait.com.locationfaker");
        }
        if (isAppInstalled("com.lexa.fakegps")){
            return String.format("%s [%s]", "Fake GPS location", "com.lexa.fakegps");
        }
        if (isAppInstalled("com.incorporateapps.fakegps.fre")){
            return String.format("%s [%s]", "Fake GPS Location Spoofer Free", "com.incorporateapps.fakegps.fre");
        }
        if (isAppInstalled("com.polliapps.fakelocation")){
            return String.format("%s [%s]", "Fake Your Location Free", "com.polliapps.fakelocation");
        }

        Log.i("XTAXI", "Finish checking Fake GPS software...");
        // No named package matched, so the result comes from the generic substring scan, which may
        // still be null.
        return checkForFakeApplications();
    }

    /**
     * Returns the first installed package whose name contains lowercase "fake", wrapped in
     * brackets; the match is case-sensitive.
     */
    public String checkForFakeApplications() {
        Log.d("XTAXI", "Start check for fake applications...");
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appsInstalled = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : appsInstalled) {
            PackageInfo packageInfo1;
            try {
                // A package can disappear between listing and lookup; that exception is logged and
                // the scan moves on to the next package.
                packageInfo1 = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
                if (packageInfo1.packageName.contains("fake")) {
                    // This one package name is exempt from the substring rule and is only logged
                    // as a warning.
                    if (packageInfo1.packageName.equals("com.sec.phone.fake")){
                        Log.w("XTAXI", "Fake [com.sec.phone.fake]: " + packageInfo1.packageName);
                        continue;
                    }
                    Log.e("XTAXI", "Fake: " + packageInfo1.packageName);
                    return String.format("[%s]", packageInfo1.packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                XLogger.getInstance().e("XTAXI", "Got exception " + e.getMessage(), true);
            }
        }
        Log.d("XTAXI", "Finish check for fake applications!");

        return null;
    }

    /**
     * The flag only shapes the returned info, which is discarded; presence is decided solely by
     * whether the lookup throws.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


}
