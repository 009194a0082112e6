/*
 * Keeps the application's settings as mutable public static fields that other classes read and can
 * assign directly, with empty, zero, false or null defaults until they are set. For example, the
 * ClickTaxi screens read screenOrientation, switchToNightMode, BASE_CURRENCY and decformat. Three
 * helpers act on this state or on package names: incrementECRNumber advances a wrapping receipt
 * counter, validateAppPackage checks a package name against a fixed list, and requiresXtaximeter
 * decides from the package name whether xTaximeter is needed.
 */
package lorbetro.config;

import lorbetro.log.Log;
import lorbetro.paytailor.PaytailorConfig;
import lorbetro.utils.CardProcessRestriction;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.utils.FtpMode;
import lorbetro.utils.MobilePaymentType;
import lorbetro.utils.PredefinedExtra;
import lorbetro.utils.TripRuntimeSettings;

public class XBTConfig {

	//активация и настройка работы с FTP-сервером
	public static int FTP_MODE = FtpMode.ACTIVE;
	public static String FTP_IP = "";
	public static String FTP_LOGIN = "";
	public static String FTP_PASSW = "";


	public static String BT_TYPE = "";
	public static String BT_MAC_ADDRESS = "";
	public static String TAX_TYPE = "";
	public static String PRINTER_ENCODING = "";
	public static String TAX_TEMPLATE = "";
	public static String TRIP_TEMPLATE = "";
	public static String CORP_TEMPLATE = "";
	public static String RSO_TEMPLATE = "";
	public static String TERMINAL_VERSION = "";
	public static String BT_PASSW = "";
	public static String CCS_SERVER_IP = "";
	public static int CCS_SERVER_PORT = 0;
	public static String CLICKTAXI_SERVER_IP = "";
	public static int CLICKTAXI_SERVER_PORT = 0;
	public static int BANK_TYPE = 0;
	public static int POS_TERMINAL = 0;
	public static String BASE_CURRENCY = "";
	public static String ALT_CURRENCY = "";
	public static float CURRENCY_RATE = 0;
	/**
	 * Receipt counter that starts at 1 and is advanced only by incrementECRNumber; it is a long
	 * because its upper bound 9999999999 exceeds the int range.
	 */
	public static long ECR_RECEIPT_NUM = 1;
	public static String MERCHANT_NAME = "";
	public static String MERCHANT_ADDRESS = "";

	public static String FD_LOCALE = "";

	public static String INPAS_PINPAD_ID = "";
	
	public static String TAXI_SOFT_VER = "";
	public static String APP_VER = "";
	public static String APP_PACKAGE = "";
	public static String APP_PACKAGE_VERSION = "";
	
	public static int TAX_MANUAL_SN = 0;
	public static double TIPS_MAX = 0;

	public static byte EXTRAS_TYPE = 0;
	/**
	 * Has no initializer and stays null until assigned.
	 */
	public static PredefinedExtra[] EXTRAS_LIST;
	
	public static byte CLIENT_PAYMENT_TYPE = 0;
	
	public static byte CARD_UNI_PROCESS_TYPE = 0;
	
	public static boolean PRM_CARD_UNI_VALIDATE = false;
	public static MobilePaymentType mobilePaymentType = new MobilePaymentType((byte)0); //mobile payment options

	public static boolean PRM_RCPT_AC = false;
	public static boolean PRM_PRINT_HISTORY = false;
	public static short RECEIPT_BYTES = 53;
	
	/**
	 * These three objects have no initializer and stay null until assigned.
	 */
	public static CardProcessRestriction cardProcessRestriction;
	public static TripRuntimeSettings tripRuntimeSettings;
	public static DriverShiftInfo driverShiftInfo;

	//разные настройки
	public static int screenOrientation;
	public static boolean switchToNightMode;
	/**
	 * The same package name is also written out as a literal in validateAppPackage and
	 * requiresXtaximeter.
	 */
	public final static String PKG_PENETRODE = "dalrotro.petrol";

	//временные любые переменные глобального доступа
	public static boolean BB_AVAILABLE = false;
	public static PaytailorConfig paytailorConfig;
	
	public final static String VERIFONE_ECR_PROTOCOL = "4.6.6";
	public static boolean IS_PENDING = false;
	public static String IMEI = "";
	public static String UID = "";

	public static boolean isAuthorized = false;
	public static boolean hasSession = false;
	public static boolean isProlongingShift = false;
	public static boolean isBatchChecked = false;

	//supported devices information
	public static String[] SUPPORTED_DEVICES = {"1.3", "1.4", "1.5", "1.6", "1.7", "1.8", "1.9", "1RU"};

	public static String PAYME_URL = "";

	//numbers formatting
	public static int decimalPlaces = 2;
	public static float decimalCorrection = 100;  //множитель для перевода суммы в минимальные денежные единицы
	public static String decformat = "%.2f"; //формат для String.format

	public static boolean PRM_VERIFY_TARIFF = false;
	public static String XTAXIMETER_HASH = ""; //hash of xTaximeter

	public static void incrementECRNumber(){
		ECR_RECEIPT_NUM ++;
		// Wraps after ten digits: from 9999999999 the increment gives 10000000000, which exceeds
		// the limit and resets the counter to 1, so 9999999999 is the largest number used.
		if(ECR_RECEIPT_NUM > 9999999999L) ECR_RECEIPT_NUM = 1;
	}
	
	
	/**
	 * Returns true only for an exact, case-sensitive match with one of the six listed package
	 * names.
	 */
	public static boolean validateAppPackage(String pkg) {
		Log.d("XBTConfig", "validating package = " + pkg);
		
		//validate terminal package
		return pkg.equals("dalrotro.xtaxi")
				|| pkg.equals("dalrotro.xtaxi2")
				|| pkg.equals("dalrotro.xtaxi2plus")
				|| pkg.equals("dalrotro.belmeria")
				|| pkg.equals("dalrotro.xbtctrlplus")
				|| pkg.equals("dalrotro.petrol");
	}
	
	
	public static boolean requiresXtaximeter(String pkg) {
		Log.d("XBTConfig", "checking xtaximeter requirement for " + pkg);
		
		// -1 stays when no case matches, and the second switch sends it to the default branch.
		int appIndex = -1;
		switch (pkg) {
			case "dalrotro.xtaxi":
				appIndex = 0;
			break;
			case "dalrotro.xtaxi2":
				appIndex = 1;
			break;
			case "dalrotro.belmeria":
				appIndex = 2;
			break;
			case "dalrotro.xtaxi2plus":
				appIndex = 3;
			break;
			case "dalrotro.xbtctrlplus":
				appIndex = 4;
			break;
			case "dalrotro.petrol":
				appIndex = 5;
			break;
		}
		
		// Only "dalrotro.xtaxi" and "dalrotro.xtaxi2" map to false; the other four listed names
		// map to true.
		switch (appIndex) {
			case 0: case 1:
				Log.w("XBTConfig", "does not require xtaximeter!");
				return false;
			
			case 2: case 3: case 4: case 5:
				Log.w("XBTConfig", "requires xtaximeter!");
				return true;
			
			// Unknown package names are treated as requiring xTaximeter, so only the two packages
			// named above are exempt.
			default:
				Log.e("XBTConfig", "unknown package!");
				return true;
		}
	}
}
