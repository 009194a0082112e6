/*
 * Serves as the app's Application object: it keeps a static reference to itself for app-wide
 * Context access, sets up the mapsforge graphic factory, and logs orientation at startup and on
 * every configuration change. It also starts and stops two background services. startXBTService
 * first copies company and preference settings into static XBTConfig fields, then starts
 * XbtService from a new thread. startD200Service does the same for FdD200Service, without a config
 * step. Each service's Intent field is shared by its start and stop methods, and stopping nulls it
 * so the next start builds a new Intent.
 */
package belmeria.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import dalrotro.xtaxi.R;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fdd200.FdD200Service;
import lorbetro.network.TcpCommandHandler;
import lorbetro.utils.MobilePaymentType;
import lorbetro.xbt.XbtService;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.utils.XLogger;

public class XTaxiApplication extends MultiDexApplication {

    private final String TAG = XTaxiApplication.class.getSimpleName();

    /**
     * Assigned in the constructor, which Android runs before onCreate, so getContext returns this
     * object for the rest of the process.
     */
    private static XTaxiApplication instance;

    public XTaxiApplication() {
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Kept so the stop methods can pass the same Intent to stopService; null means the service has
     * not been started, or has been stopped since.
     */
    private Intent btServiceIntent = null;
    private Intent d200ServiceIntent = null;

    @Override
    public void onCreate() {
        XLogger.getInstance().i(TAG, "============================================================");
        XLogger.getInstance().i(TAG, "==================== STARTING XTAXI APP ====================");
        XLogger.getInstance().i(TAG, "============================================================");
        XLogger.getInstance().i(TAG, "onCreate()");
        super.onCreate();

        // mapsforge requires its graphic factory to be created once before any of its Android map
        // views or bitmaps are used, so this runs at application start.
        AndroidGraphicFactory.createInstance(this);

        logOrientationChange(getResources().getConfiguration().orientation);
    }


    /**
     * Logs the raw orientation value, then its name; any value other than portrait or landscape,
     * such as undefined, is logged as a warning.
     */
    private void logOrientationChange(int orientation) {
        XLogger.getInstance().d(TAG, "resources orientation = " + orientation);
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                XLogger.getInstance().d(TAG, "resources orientation = portrait");
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                XLogger.getInstance().d(TAG, "resources orientation = landscape");
                break;
            default:
                XLogger.getInstance().w(TAG, "resources orientation = other");
                break;
        }
        // These values come from resource files chosen by configuration qualifiers, not from the
        // argument, so they show which resource set is active. The integer is logged under the
        // same label as the configuration value, so the two lines are told apart only by their
        // order.
        int activityOrientation = getResources().getInteger(R.integer.orientation);
        XLogger.getInstance().d(TAG, "resources orientation = " + activityOrientation);
        XLogger.getInstance().d(TAG, "is_portrait = " + getResources().getBoolean(R.bool.is_portrait));
        XLogger.getInstance().d(TAG, "is_landscape = " + getResources().getBoolean(R.bool.is_landscape));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        XLogger.getInstance().w(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Uses the new configuration's orientation rather than getResources(), so the value logged
        // is the one being applied.
        logOrientationChange(newConfig.orientation);
    }

//..................................BT SERVICE.....................................................

    public void startXBTService() {
        XLogger.getInstance().i(TAG, "Starting XBT Service!");
        // XBTConfig is filled on the calling thread before the service start is even scheduled, so
        // every field is set by the time startService runs.
        initXbtConfig();
        // An existing Intent is reused, so calling start twice sends the running service another
        // start command rather than creating a second instance.
        if (btServiceIntent == null) {
            btServiceIntent = new Intent(this, XbtService.class);
        }

        // The thread uses a local copy of the service intent, so stopXBTService nulling the field
        // right after a start does not reach the thread's startService call.
        final Intent xbtIntent = btServiceIntent;
        // startService is called from a short-lived thread, so this method returns as soon as the
        // thread is launched.
        Thread xbtThread = new Thread("XBT Service") {
            @Override
            public void run() {
                startService(xbtIntent);
            }
        };
        xbtThread.start();
    }

    public void initXbtConfig() {
        XLogger.getInstance().i(TAG, "initXbtConfig");
        // Every XBTConfig field is static and is overwritten on each call, so calling this again
        // re-reads all current company settings.
        XBTConfig.FTP_IP = CompanyInfo.getCompany().getFtpIpAddress();
        XBTConfig.FTP_LOGIN = CompanyInfo.getCompany().getFtpLogin();
        XBTConfig.FTP_PASSW = CompanyInfo.getCompany().getFtpPassw();
        XBTConfig.FTP_MODE = CompanyInfo.getCompany().getFtpMode();

        XBTConfig.BT_TYPE = CompanyInfo.getCompany().getBluetoothDeviceType();
        XBTConfig.BT_MAC_ADDRESS = CompanyInfo.getCompany().getBluetoothCtrlMac();
        XBTConfig.TAX_TYPE = CompanyInfo.getCompany().getTaximeterType();
        XBTConfig.PRINTER_ENCODING = CompanyInfo.getCompany().getPrinterEncoding();

        // A missing template object leaves the config field as an empty string rather than null.
        if (CompanyInfo.getCompany().getTaxTemplate() != null)
            XBTConfig.TAX_TEMPLATE = CompanyInfo.getCompany().getTaxTemplateFileName();
        else XBTConfig.TAX_TEMPLATE = "";

        if (CompanyInfo.getCompany().getTripDetailsTemplate() != null)
            XBTConfig.TRIP_TEMPLATE = CompanyInfo.getCompany().getTripDetailsTemplateFileName();
        else XBTConfig.TRIP_TEMPLATE = "";

        if (CompanyInfo.getCompany().getCorporateTemplate() != null)
            XBTConfig.CORP_TEMPLATE = CompanyInfo.getCompany().getCorporateTemplateFileName();
        else XBTConfig.CORP_TEMPLATE = "";

        // The RSO file name is built from the template version, for example ver 3 gives
        // "RSO_3.tax".
        if (CompanyInfo.getCompany().getRsoTemplate() != null)
            XBTConfig.RSO_TEMPLATE = "RSO_" + CompanyInfo.getCompany().getRsoTemplate().ver + ".tax";
        else
            XBTConfig.RSO_TEMPLATE = "";

        XBTConfig.BT_PASSW = CompanyInfo.getCompany().getBluetoothPassword();
        XBTConfig.CCS_SERVER_IP = CompanyInfo.getCompany().getCcsIp();
        XBTConfig.CCS_SERVER_PORT = CompanyInfo.getCompany().getCcsPort();
        XBTConfig.IMEI = CompanyInfo.getCompany().getIMEI();
        // The numeric UID is stored as text, for example 42 becomes "42".
        XBTConfig.UID = String.valueOf(CompanyInfo.getCompany().getUID());
        XBTConfig.BB_AVAILABLE = CompanyInfo.getCompany().hasPermissionBluebox();

        XBTConfig.BANK_TYPE = CompanyInfo.getCompany().getBankType();
        XBTConfig.POS_TERMINAL = CompanyInfo.getCompany().getPosType();

        XBTConfig.BASE_CURRENCY = CompanyInfo.getCompany().getBaseCurrency();
        XBTConfig.ALT_CURRENCY = CompanyInfo.getCompany().getAlternativeCurrency();
        // The rate is cast to float, so a wider numeric value is narrowed before it is stored.
        XBTConfig.CURRENCY_RATE = (float) CompanyInfo.getCompany().getCurrencyRate();

        XBTConfig.MERCHANT_NAME = CompanyInfo.getCompany().getMerchantName();
        XBTConfig.MERCHANT_ADDRESS = CompanyInfo.getCompany().getMerchantAddress();
        XBTConfig.FD_LOCALE = CompanyInfo.getCompany().getFDLocale();

        XBTConfig.INPAS_PINPAD_ID = CompanyInfo.getCompany().getInpasPinpadId();
        XBTConfig.TIPS_MAX = CompanyInfo.getCompany().getMaxTips();
        XBTConfig.EXTRAS_TYPE = CompanyInfo.getCompany().getExtraType();
        XBTConfig.EXTRAS_LIST = CompanyInfo.getCompany().getPredefinedExtrasList();


        // Gives "XT: " plus the version, for example "XT: 1.2"; APP_VER below joins the app_name
        // string from the lorbetro.xbt2 resources with the same version.
        XBTConfig.TAXI_SOFT_VER = String.format("XT: %s", CompanyInfo.SOFT_VERSION);
        XBTConfig.APP_PACKAGE = getPackageName();
        XBTConfig.APP_PACKAGE_VERSION = CompanyInfo.SOFT_VERSION;
        XBTConfig.APP_VER = String.format("%s %s", this.getString(lorbetro.xbt2.R.string.app_name), CompanyInfo.SOFT_VERSION);
        XBTConfig.CLIENT_PAYMENT_TYPE = CompanyInfo.getCompany().getClientPaymentType();
        XBTConfig.RECEIPT_BYTES = CompanyInfo.getCompany().getReceiptFormat();

        // Night mode is enabled only for the two night theme styles; any other theme turns it off.
        if (PrefsActivity.getTheme(getApplicationContext()) == R.style.XTAXI_NIGHT ||
                PrefsActivity.getTheme(getApplicationContext()) == R.style.XTAXI_NIGHT_STAX) {
            XBTConfig.switchToNightMode = true;
        } else {
            XBTConfig.switchToNightMode = false;
        }
        XBTConfig.screenOrientation = PrefsActivity.getScreenOrientation(getApplicationContext());
        XBTConfig.PRM_VERIFY_TARIFF = CompanyInfo.getCompany().hasPermissionVerifyTariff();
        XBTConfig.mobilePaymentType = new MobilePaymentType(CompanyInfo.getCompany().getMobilePaymentType());
        XBTConfig.PRM_RCPT_AC = CompanyInfo.getCompany().hasPermissionReceiptAutoClose();
        XBTConfig.PRM_PRINT_HISTORY = CompanyInfo.getCompany().hasPermissionPrintHistory();

        XBTConfig.cardProcessRestriction = CompanyInfo.getCompany().getCardProcessRestrictions();
        XBTConfig.CARD_UNI_PROCESS_TYPE = CompanyInfo.getCompany().getCardUnifiedProcessType();
        XBTConfig.PRM_CARD_UNI_VALIDATE = CompanyInfo.getCompany().hasPermissionCardUnifiedValidation();
        XBTConfig.paytailorConfig = CompanyInfo.getCompany().getPaytailotConfig();

        XBTConfig.PAYME_URL = CompanyInfo.getCompany().getPaymeUrl();

        XBTConfig.CLICKTAXI_SERVER_IP = CompanyInfo.getCompany().getClickTaxiIp();
        XBTConfig.CLICKTAXI_SERVER_PORT = CompanyInfo.getCompany().getClickTaxiPort();
        // Soft taximeter with POS terminal type 6: request the receipt number
        if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT") && XBTConfig.POS_TERMINAL == 6) {
            // The condition reads POS_TERMINAL as assigned above, so this request must stay after
            // that assignment.
            TcpCommandHandler.GET_RECEIPT_NUMBER();
        }
    }

    public void stopXBTService() {
        XLogger.getInstance().i(TAG, "Stopping XBT Service!", true);
        // The server disconnect runs even when no Intent exists, so stopping an XBT service that
        // was never started still calls it.
        XbtService.disconnectFromServer();
        if (btServiceIntent != null) {
            stopService(btServiceIntent);
            // Nulling the Intent makes the next startXBTService build a new one.
            btServiceIntent = null;
        }
    }

//..................................FD-D200 SERVICE.....................................................

    public void startD200Service() {
        XLogger.getInstance().i(TAG, "Starting D200 Service");
        // Same pattern as the XBT start, but no configuration is prepared before the service is
        // started.
        if (d200ServiceIntent == null) d200ServiceIntent = new Intent(this, FdD200Service.class);
        // A local copy, so stopD200Service nulling the field right after a start does not affect
        // the thread's startService call.
        final Intent d200Intent = d200ServiceIntent;
        Thread d200Thread = new Thread("D200 Service") {
            @Override
            public void run() {
                startService(d200Intent);
            }
        };
        d200Thread.start();
    }

    public void stopD200Service() {
        XLogger.getInstance().i(TAG, "Stopping D200 Service");
        // The disconnect always runs, while stopService is only called when an Intent exists; the
        // field is then nulled so the next start builds a new one.
        FdD200Service.disconnect();
        if (d200ServiceIntent != null) {
            stopService(d200ServiceIntent);
            d200ServiceIntent = null;
        }
    }

}
