/*
 * Runs a JSON command exchange with an authorization server and turns its replies into app state.
 * Requests with "CMD" 1 to 4 are built as JSON objects, framed by AuthCommand.makeSndCommand and
 * handed to AuthConnectionService. Incoming bytes are decrypted in parseData and dispatched on
 * their "CMD" value by parseCommand. A HELL0 reply triggers an AUTH request, and the AUTH reply
 * builds, validates and stores an XCompany in CompanyInfo; logo, icon and template replies then
 * rely on that stored company and write decoded files under the app data directory. Every result
 * reaches the UI as a message on the Handler given to setHandler, and the handler, context and
 * icon counter are static state shared by all calls.
 */
package belmeria.auth.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import dalrotro.xtaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorbetro.calibrator.CalibratorConfig;
import lorbetro.paytailor.PaytailorConfig;
import lorbetro.utils.AppPaths;
import lorbetro.utils.BankType;
import lorbetro.utils.Base64;
import lorbetro.utils.FtpMode;
import lorbetro.utils.PredefinedExtra;

import belmeria.auth.ui.AuthorizationActivity;
import belmeria.companies.CompanyValidation;
import belmeria.companies.XCompany;
import belmeria.navigation.GpsFilterConfig;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.District;
import belmeria.preferences.InfoButton;
import belmeria.preferences.TAXTemplate;
import belmeria.telephony.TelephonyConfig;
import belmeria.utils.DESedeEncryption;
import belmeria.utils.XLogger;

/**
 * A static-only holder: every field and method is static, so all connections in the process share
 * one handler, one context and one icon counter.
 */
public class AuthCommandHandler {

    private static String TAG = "TRAFFIC";

    private static XLogger Logger = XLogger.getInstance();

    /**
     * Message codes posted to the registered handler: 1 after a company is stored, 2 after a logo
     * reply, 3 per icon reply, 4 per saved template file, 6 for a fatal error with a String as
     * obj, 7 for a non-fatal configuration problem with a String as obj, and 20 when HELL0
     * arrives.
     */
    public static final byte MSG_AUTH_SUCCEEDED = 1;
    public static final byte MSG_AUTH_LOGO = 2;
    public static final byte MSG_AUTH_ICONS = 3;
    public static final byte MSG_AUTH_TAX_TEMPLATE = 4;
    public static final byte MSG_AUTH_COMPLETE = 5;
    public static final byte MSG_AUTH_ERROR = 6;
    public static final byte MSG_VAL_ERR = 7;
    public static final byte MSG_AUTH_LOAD_KEYS = 20;

    /**
     * AUTH resets it to 0, each sent ICON request adds one and each ICON reply takes one away. A
     * reply counts even when its image can't be decoded or saved, so after three requests and two
     * replies the value is 1, and 0 means every request has been answered.
     */
    public static int iconCmdBalance = 0; // icons requested but not yet received

    /**
     * Both fields are set only through setHandler; the context is used only to look up localized
     * message strings, and English text is used when it is null.
     */
    private static Handler cmdHandler = null;
    private static Context context = null;

    /**
     * Must be called before replies arrive, because several reply paths post to cmdHandler without
     * checking it for null.
     */
    public static void setHandler(Handler handler, Context context) {
        AuthCommandHandler.cmdHandler = handler;
        AuthCommandHandler.context = context;
    }

    /**
     * Sends {"CMD":1,"IMEI":imei}. A null IMEI returns before the icon counter is reset, so
     * nothing is sent and the old count stays.
     */
    public static void AUTH(String imei) {
        if (imei == null) {
            Log.e(TAG, "IMEI = null, no auth");
            return;
        }

        // A new authorization starts icon bookkeeping afresh, so any replies still owed from an
        // earlier session no longer count.
        iconCmdBalance = 0; // initial value
        Log.d(TAG, "ICON_BALANCE = "+iconCmdBalance);

        JSONObject cmd = new JSONObject();

        try {
            cmd.put("CMD", 1);
            cmd.put("IMEI", imei);
        } catch(JSONException je) {
            Log.e(TAG, "AUTH command building error", je);
        }

        sendCmd(cmd.toString());
    }

    /**
     * Sends {"CMD":2,"IMEI":imei}; the reply is handled by processLogo, which needs a company
     * already stored by a successful AUTH.
     */
    public static void LOGO(String imei) {
        Log.d(TAG, "obtaining logo...");
        if (imei == null) {
            Log.e(TAG, "IMEI = null, no logo");
            return;
        }

        JSONObject cmd = new JSONObject();

        try {
            cmd.put("CMD", 2);
            cmd.put("IMEI", imei);
        } catch(JSONException je) {
            Log.e(TAG, "LOGO command building error", je);
        }

        sendCmd(cmd.toString());
    }

    /**
     * Sends {"CMD":3,"IMEI":imei,"ICID":identity}; the reply is handled by processIcon.
     */
    public static void ICON(String imei, String identity) {
        Log.d(TAG, "obtaining icon...");
        if (imei == null) {
            Log.e(TAG, "IMEI = null, no icon");
            return;
        }

        JSONObject cmd = new JSONObject();

        try {
            cmd.put("CMD", 3);
            cmd.put("IMEI", imei);
            cmd.put("ICID", identity);
        } catch(JSONException je) {
            Log.e(TAG, "LOGO command building error", je);
        }
        // Counted only after the IMEI check passes, so a skipped request never raises the balance.
        iconCmdBalance++;
        Log.d(TAG, "ICON_BALANCE = "+iconCmdBalance);
        sendCmd(cmd.toString());
    }

    /**
     * Sends {"CMD":4,"IMEI":imei,"ID":identity}; the reply is matched by its ID and TAXV against
     * the template descriptors stored on the company.
     */
    public static void TAX_TEMPLATE(String imei, String identity) {
        Log.d(TAG, "obtaining tax template...");
        if (imei == null) {
            Log.e(TAG, "IMEI = null, no icon");
            return;
        }

        JSONObject cmd = new JSONObject();

        try {
            cmd.put("CMD", 4);
            cmd.put("IMEI", imei);
            cmd.put("ID", identity);
        } catch(JSONException je) {
            Log.e(TAG, "LOGO command building error", je);
        }

        sendCmd(cmd.toString());
    }

    /**
     * Every outgoing request passes through here: AuthCommand frames the JSON text into bytes and
     * AuthConnectionService transmits them.
     */
    private static void sendCmd(String cmdData) {
        byte[] cmd = AuthCommand.makeSndCommand(cmdData);
        AuthConnectionService.sendCmd(cmd);
    }

    public static void parseData(byte[] data) {
        DESedeEncryption de = DESedeEncryption.getInstance();
        // The decrypted text is trimmed, which strips leading and trailing characters up to and
        // including space, so whitespace or control characters around the payload don't reach the
        // exact HELL0 comparison or the JSON parser.
        String cmdStr = de.decrypt(data).trim();
        parseCommand(cmdStr);
    }

    /**
     * Entry point for decrypted text. Empty text is logged and dropped. JSON, number and IO
     * failures from the handlers become MSG_AUTH_ERROR with the exception type as a prefix; for
     * example, a non-numeric UID gives "NumberFormatException: For input string: ...".
     */
    public static void parseCommand(String cmdStr) {
        if (cmdStr.equals("")) {
            Log.e(TAG, "Cmd is empty");
            return;
        }

        // HELL0 is matched as exact, case-sensitive plain text and is the only reply that is not
        // parsed as JSON.
        if (cmdStr.equals("HELL0")) {
            processHELL0();
        } else {
            try {
                processTextCommand(cmdStr);
            } catch (JSONException je) {
                Logger.e(TAG, "Cannot parse received command!", je, true);
                if (cmdHandler != null) {
                    cmdHandler.obtainMessage(AuthCommandHandler.MSG_AUTH_ERROR,
                            "JSONException: " + je.getMessage()).sendToTarget();
                }
            } catch (NumberFormatException ne) {
                Logger.e(TAG, "Cannot parse received command!", ne, true);
                if (cmdHandler != null) {
                    cmdHandler.obtainMessage(AuthCommandHandler.MSG_AUTH_ERROR,
                            "NumberFormatException: " + ne.getMessage()).sendToTarget();
                }
            } catch (IOException ie) {
                Logger.e(TAG, "Cannot parse received command!", ie, true);
                if (cmdHandler != null) {
                    cmdHandler.obtainMessage(AuthCommandHandler.MSG_AUTH_ERROR,
                            "IOException: " + ie.getMessage()).sendToTarget();
                }
            }
        }
    }

    private static void processTextCommand(String cmdStr)
            throws JSONException, NumberFormatException, IOException {
        if (cmdStr == null) {
            return;
        }

        if (cmdStr.equals("")) {
            return;
        }

        JSONObject cmd = new JSONObject(cmdStr);
        // A reply with no integer "CMD" throws here and is reported by parseCommand. Values other
        // than 1 to 4 match no case and are dropped with no message.
        int cmdId = cmd.getInt("CMD");

        switch (cmdId) {
            case 1: // AUTH
                processAuth(cmdStr);
                break;

            case 2: // LOGO
                processLogo(cmdStr);
                break;

            case 3: // ICON
                processIcon(cmdStr);
                break;

            case 4: // TAX_TEMPLATE
                processTaxTemplate(cmdStr);
                break;
        }
    }

    private static void processHELL0() throws NumberFormatException {
        Log.d(TAG, "HELL0 cmd detected");

        if (cmdHandler != null) {
            // The key-load message is posted before the AUTH request goes out, so the handler
            // learns of the greeting before any AUTH reply can arrive.
            cmdHandler.obtainMessage(MSG_AUTH_LOAD_KEYS).sendToTarget(); // load keys
        }

        // Sending AUTH command to the server
        AUTH(AuthorizationActivity.IMEI);
    }

    private static void xprocessAuth(String cmdStr) throws JSONException, NumberFormatException {
        Log.d(TAG, "AUTH cmd detected");
        Gson gson = new Gson();
        XCompany xc = gson.fromJson(cmdStr, XCompany.class);
        Log.d(TAG, "Company: "+xc);
    }

    /**
     * Copies the AUTH reply into a new XCompany. Scalar keys use the helper getters below, so a
     * missing or mistyped key is logged and replaced by the default given at each call. Nested
     * sections are parsed in separate try blocks, so one bad section doesn't stop the others. The
     * company reaches CompanyInfo only if UID is nonzero and validate() returns 0.
     */
    private static void processAuth(String cmdStr) throws JSONException, NumberFormatException {
        Log.d(TAG, "AUTH cmd detected");
        JSONObject cmd = new JSONObject(cmdStr);

        // Company creation
        XCompany xCompany = new XCompany();
        String imei = getStringKey(cmd, "IMEI", "");
        // A missing UID makes getStringKey return "", and Integer.parseInt("") throws
        // NumberFormatException. The exception leaves this method and parseCommand reports it as
        // MSG_AUTH_ERROR. A UID of 0 means the IMEI is not registered.
        int uid = Integer.parseInt(getStringKey(cmd, "UID", ""));
        if (uid == 0) {
            // IMEI is not registered
            Log.d(TAG, "IMEI is not registered!");
            Logger.e(TAG, "IMEI is not registered!", true);
            String errMsg = "IMEI is not registered!";
            if (context != null) {
                errMsg = context.getString(R.string.message_text_imei_not_registered);
            }
            cmdHandler.obtainMessage(MSG_AUTH_ERROR, errMsg).sendToTarget();
            return;
        }
        // Read now but published to CompanyInfo.FORCED_VERSION only after validation passes, so a
        // rejected company never changes it.
        String softVer = getStringKey(cmd, "SOFT_VER", "");
        xCompany.setIMEI(imei);
        xCompany.setUID(uid);
        String cname = getStringKey(cmd, "CNAME", "");
        xCompany.setName(cname);
        xCompany.setType(getIntKey(cmd, "CTYPE", 0));
        xCompany.setLogoPosition(getIntKey(cmd, "LGPOS", 2));
        // Web Page parameters
        xCompany.setWebPageServer(getStringKey(cmd, "WSRV", ""));
        xCompany.setWebPageQueues(getStringKey(cmd, "WQS", ""));
        // DX650 parameters
        xCompany.setAvlIpAddress(getStringKey(cmd, "AVLIP", ""));
        xCompany.setAvlPort(getStringKey(cmd, "AVLP", ""));
        xCompany.setPingIp(getStringKey(cmd, "PINGIP", ""));
        // BT metka
        xCompany.setBluetoothCtrlMac(getStringKey(cmd, "BTMAC", ""));
        xCompany.setTaximeterType(getStringKey(cmd, "TXTYPE", ""));
        xCompany.setReceiptFormat((short) getIntKey(cmd, "RCPT_FORMAT", 53));
        xCompany.setPrinterEncoding(getStringKey(cmd, "PRNT_ENC", ""));
        xCompany.setBluetoothPassword(getStringKey(cmd, "BTPASS", ""));
        xCompany.setBluetoothDeviceType(getStringKey(cmd, "BT_TYPE", ""));
        xCompany.setBankType(getIntKey(cmd, "BANK_TYPE", BankType.NONE));
        xCompany.setPosType(getIntKey(cmd, "POS_TYPE", 0));
        xCompany.setBaseCurrency(getStringKey(cmd, "BASE_CUR", ""));
        xCompany.setAlternativeCurrency(getStringKey(cmd, "ALT_CUR", ""));
        xCompany.setCurrencyRate(getDoubleKey(cmd, "CUR_RATE", 0));
        xCompany.setMerchantName(getStringKey(cmd, "MERCHANT_NAME", ""));
        xCompany.setMerchantAddress(getStringKey(cmd, "MERCHANT_ADDRESS", ""));
        xCompany.setFDLocale(getStringKey(cmd, "FD_LOCALE", ""));
        xCompany.setInpasPinpadId(getStringKey(cmd, "INPAS_PINPAD", ""));
        // Integer keys are narrowed by casts to short or byte, which keep only the low bits; a
        // value of 300 cast to byte becomes 44.
        xCompany.setXjsDecimalPlaces((byte) getIntKey(cmd, "XJS_DEC_PLACES", -1));
        // STAX parameters
        xCompany.setStaxEpsilon(getDoubleKey(cmd, "STAX_EPS", 0.0d));
        xCompany.setStaxVelocityThreshold(getDoubleKey(cmd, "STAX_VEL", 0.0d));
        xCompany.setPermissionStaxNumCorrection(getBooleanKey(cmd, "PRM_STAX_NUM", false));
        xCompany.setStaxStep(getDoubleKey(cmd, "STAX_STEP", 0.0d));
        // Other metka
        xCompany.setMaxTips(getDoubleKey(cmd, "TIPS", 0.0d));
        // Configuration parameters
        xCompany.setCcsIp(getStringKey(cmd, "CCSIP", ""));
        xCompany.setCcsPort(getIntKey(cmd, "CCSPORT", 0));
        xCompany.setFtpIpAddress(getStringKey(cmd, "FTP_IP", ""));
        xCompany.setFtpLogin(getStringKey(cmd, "FTP_LOGIN", ""));
        xCompany.setFtpPassw(getStringKey(cmd, "FTP_PASSW", ""));
        xCompany.setFtpMode(getIntKey(cmd, "FTP_MODE", FtpMode.ACTIVE));
        xCompany.setMapLink(getStringKey(cmd, "MAP", ""));
        xCompany.setMtisIpAddress(getStringKey(cmd, "MTISIP", ""));
        xCompany.setMtisPort(getIntKey(cmd, "MTISP", 0));
        xCompany.setDriverRegistrationType(getIntKey(cmd, "DRV_REG_TYPE", 0));
        xCompany.setMapType(getIntKey(cmd, "MAP_TYPE", 1));
        xCompany.setMapCid(getStringKey(cmd, "MAP_CID", ""));
        xCompany.setMapAid(getStringKey(cmd, "MAP_AID", ""));
        xCompany.setMapAttachToRoad(getBooleanKey(cmd, "MAP_ROAD", false));
        xCompany.setUrlWebmap(getStringKey(cmd, "URL_WEBMAP", ""));
        xCompany.setSpeechType(getIntKey(cmd, "SPEECH_TYPE", 0));
        xCompany.setTildeAppId(getStringKey(cmd, "TILDE_APP_ID", ""));
        xCompany.setTildeAppSecret(getStringKey(cmd, "TILDE_APP_SECRET", ""));
        xCompany.setChatType(getIntKey(cmd, "CHAT_TYPE", 0));
        xCompany.setChatIpAddress(getStringKey(cmd, "CHAT_IP", ""));
        xCompany.setChatPort(getIntKey(cmd, "CHAT_PORT", 0));
        xCompany.setFinanceType(getIntKey(cmd, "FINANCE_TYPE", 0));
        // Permission fields
        xCompany.setPermissionQR(getBooleanKey(cmd, "PRMQR", false));
        xCompany.setPermissionEnqueueAtDistrict(getBooleanKey(cmd, "PRMENQD", false));
        xCompany.setPermissionCheckOrderDistance(getBooleanKey(cmd, "PRMCHOD", false));
        xCompany.setPermissionCancelOrder(getBooleanKey(cmd, "PRMCO", false));
        xCompany.setPermissionIgnoreInvalidCard(getBooleanKey(cmd, "PRM_IGNORE_INV_CARD", false));
        xCompany.setPermissionSosButton(getBooleanKey(cmd, "PRMSOS", false));
        xCompany.setPermissionMtis(getBooleanKey(cmd, "PRMMTIS", false));
        xCompany.setExtraType((byte) getIntKey(cmd, "EXTP", 0));
        xCompany.setClientPaymentType((byte) getIntKey(cmd, "CLIENT_PAY_TP", 0));
        xCompany.setCardUnifiedProcessType((byte) getIntKey(cmd, "CARD_UNI_TP", 0));
        xCompany.setCardProcessRestrictions((byte) getIntKey(cmd, "CARD_PROCESS_RESTR", 0));
        xCompany.setPermissionOdometer(getBooleanKey(cmd, "PRMODO", false));
        xCompany.setPermissionFinishBatch(getBooleanKey(cmd, "PRM_FINISH_BATCH", false));
        xCompany.setPermissionWaze(getBooleanKey(cmd, "PRM_WAZE", false));
        xCompany.setPermissionBluebox(getBooleanKey(cmd, "PRM_BB", false));
        xCompany.setPermissionWaypoints(getBooleanKey(cmd, "PRM_WAYPOINTS", false));
        xCompany.setPermissionAdjustCoords(getBooleanKey(cmd, "PRM_ADJ_COORDS", false));
        xCompany.setPermissionAddOrderInfo(getBooleanKey(cmd, "PRM_ORDER_INFO", false));
        xCompany.setPermissionReceiptAutoClose(getBooleanKey(cmd, "PRM_RCPT_AC", false));
        xCompany.setPermissionCityGuide(getBooleanKey(cmd, "PRM_CG", false));
        xCompany.setPermissionTariffSwitcher(getBooleanKey(cmd, "PRM_TARIFF_SW", false));
        xCompany.setPermissionVerifyTariff(getBooleanKey(cmd, Auth.KEY_PRM_VERIFY_TARIFF, false));
        xCompany.setPermissionCell(getBooleanKey(cmd, "PRM_CELL", false));
        xCompany.setPermissionBonusOrders(getBooleanKey(cmd, "PRM_BONUS", false));
        xCompany.setPermissionDestinationRestriction(getBooleanKey(cmd, "PRM_DEST_RESTR", false));
        xCompany.setPermissionPrintHistory(getBooleanKey(cmd, "PRM_PRT_HST", false));
        xCompany.setPermissionDisableNotReady(getBooleanKey(cmd, "PRM_DNR", false));
        xCompany.setPermissionCardUnifiedValidation(getBooleanKey(cmd, "PRM_CUV", false));
        xCompany.setMobilePaymentType((byte) getIntKey(cmd, "MOBPAY_TP", 0));
        // PAYME
        xCompany.setPayMeUrl(getStringKey(cmd, "PAYME_URL", ""));
        // CLICKTAXI
        xCompany.setClickTaxiIp(getStringKey(cmd, "CT_IP", ""));
        xCompany.setClickTaxiPort(getIntKey(cmd, "CT_P", 0));

        // Telephony configuration object
        try {
            Gson gson = new Gson();
            String telCfg = cmd.getString("TEL_CFG");
            TelephonyConfig tc = gson.fromJson(telCfg, TelephonyConfig.class);
            xCompany.setTelephonyConfig(tc);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse telephony config (no value) - "+je.getMessage(), true);
        } catch (JsonSyntaxException jse) {
            Logger.e(TAG, "Cannot parse telephony config (syntax) - "+jse.getMessage(), true);
        }
        // Calibrator configuration object
        try {
            Gson gson = new Gson();
            String calCfg = cmd.getString("CAL_CONFIG");
            CalibratorConfig cc = gson.fromJson(calCfg, CalibratorConfig.class);
            xCompany.setCalibratorConfig(cc);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse calibrator config - "+je.getMessage(), true);
        }
        // GPS filter config
        try {
            Gson gson = new Gson();
            String gpsfStr = cmd.getString("GPS_FILTER");
            GpsFilterConfig gpsf = gson.fromJson(gpsfStr, GpsFilterConfig.class);
            xCompany.setGpsFilter(gpsf);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse GPS filter config - "+je.getMessage(), true);
        }
        // Arrival
        try {
            String arrVal = cmd.getString("ARRIVAL");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
            ArrayList<Integer> arrivalValues = gson.fromJson(arrVal, type);
            // Sorted ascending, so [15,5,10] is stored as [5,10,15]. If the key is empty or holds
            // JSON null, Gson returns null and the sort throws NullPointerException; that and the
            // other two failures fall back to setArrivalDefault.
            Collections.sort(arrivalValues);
            xCompany.setArrival(arrivalValues);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse ARRIVAL values, using default - "+je.getMessage(), true);
            xCompany.setArrivalDefault();
        } catch (JsonSyntaxException jse) {
            Logger.e(TAG, "Cannot parse ARRIVAL values, using default", jse, true);
            xCompany.setArrivalDefault();
        } catch (NullPointerException npe) {
            Logger.e(TAG, "Cannot parse ARRIVAL values, using default", npe, true);
            xCompany.setArrivalDefault();
        }
        // Chat quick phrases
        try {
            String phrases = cmd.getString("CHAT_TEMPLATES");
            Gson gson = new Gson();
            Type type = new TypeToken<String[]>(){}.getType();
            String[] phrasesList = gson.fromJson(phrases, type);
            xCompany.setChatQuickPhrases(phrasesList);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse chat quick phrases - "+je.getMessage(), true);
        }
        // Predefined Extras list
        try {
            String extras = cmd.getString("EXLS");
            Gson gson = new Gson();
            Type type = new TypeToken<PredefinedExtra[]>(){}.getType();
            PredefinedExtra[] extraList = gson.fromJson(extras, type);
            xCompany.setPredefinedExtrasList(extraList);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse predefined extras - "+je.getMessage(), true);
        }
        // Taximeter template
        try {
            // Only the template's ID and TAXV are kept, each defaulting to "0"; the template body
            // is fetched later through TAX_TEMPLATE. A failure here is reported as MSG_VAL_ERR,
            // which doesn't stop authorization.
            JSONObject taxObj = new JSONObject(cmd.getString("TAXTEMPLATE"));
            TAXTemplate tmpl = new TAXTemplate();
            tmpl.id = getStringKey(taxObj, "ID", "0");
            tmpl.ver = getStringKey(taxObj, "TAXV", "0");
            xCompany.setTaxTemplate(tmpl);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse taximeter template - "+je.getMessage(), true);
            xCompany.setTaxTemplate(null);
            if (cmdHandler != null) {
                cmdHandler.obtainMessage(AuthCommandHandler.MSG_VAL_ERR, "Cannot parse taximeter template").sendToTarget();
            }
        }
        // Trip details
        try {
            JSONObject taxObj = new JSONObject(cmd.getString("TRIPTEMPLATE"));
            TAXTemplate tmpl = new TAXTemplate();
            tmpl.id = getStringKey(taxObj, "ID", "0");
            tmpl.ver = getStringKey(taxObj, "TAXV", "0");
            xCompany.setTripDetailsTemplate(tmpl);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse trip details template - "+je.getMessage(), true);
            xCompany.setTripDetailsTemplate(null);
            if (cmdHandler != null) {
                cmdHandler.obtainMessage(AuthCommandHandler.MSG_VAL_ERR, "Cannot parse trip details template").sendToTarget();
            }
        }
        // Corporate
        try {
            JSONObject taxObj = new JSONObject(cmd.getString("CORPTEMPLATE"));
            TAXTemplate tmpl = new TAXTemplate();
            tmpl.id = getStringKey(taxObj, "ID", "0");
            tmpl.ver = getStringKey(taxObj, "TAXV", "0");
            xCompany.setCorporateTemplate(tmpl);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse corporate receipt template - "+je.getMessage(), true);
            xCompany.setCorporateTemplate(null);
            if (cmdHandler != null) {
                cmdHandler.obtainMessage(AuthCommandHandler.MSG_VAL_ERR, "Cannot parse corporate template").sendToTarget();
            }
        }
        // RSO
        try {
            // Unlike the other three templates, a missing RSO template posts no message and just
            // leaves the descriptor null.
            JSONObject rsoTmplObj = new JSONObject(cmd.getString("RSOTEMPLATE"));
            TAXTemplate tmpl = new TAXTemplate();
            tmpl.id = getStringKey(rsoTmplObj, "ID", "0");
            tmpl.ver = getStringKey(rsoTmplObj, "TAXV", "0");
            xCompany.setRsoTemplate(tmpl);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse RSO receipt template - "+je.getMessage(), true);
            xCompany.setRsoTemplate(null);
        }

        // Prepare list of Districts
        District[] districts = null;
        try {
            JSONArray districtsArr = new JSONArray(cmd.getString("DSTR"));
            int size = districtsArr.length();
            // One extra slot is reserved so index 0 holds a placeholder district with id -1 and
            // the server's entries shift up by one; two entries with IDs 7 and 9 give [-1, 7, 9].
            District[] rawDistricts = new District[size + 1];
            rawDistricts[0] = new District(-1, "Unknown District");
            for (int i = 0; i < districtsArr.length(); i++) {
                // Any entry without an integer ID or a NAME throws and discards the whole list, so
                // setDistricts is not called and MSG_VAL_ERR is posted instead.
                int id = districtsArr.getJSONObject(i).getInt("ID");
                String name = districtsArr.getJSONObject(i).getString("NAME");
                rawDistricts[i + 1] = new District(id, name);
            }
            districts = rawDistricts;
            xCompany.setDistricts(districts);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse districts - "+je.getMessage(), true);
            String msgStr = "Districts are not defined!";
            if (context != null) {
                msgStr = context.getString(R.string.msg_err_no_districts);
            }
            if (cmdHandler != null) {
                cmdHandler.obtainMessage(AuthCommandHandler.MSG_VAL_ERR, msgStr).sendToTarget();
            }
        }
        // Info Buttons
        try {
            // Each entry needs all five of ID, NAME, LINK, ICV and ICID. One incomplete entry
            // drops every button, while an empty array sets a zero-length array.
            JSONArray infoArr = new JSONArray(cmd.getString("IBTNS"));
            int size = infoArr.length();
            InfoButton[] info = new InfoButton[size];
            for (int i = 0; i < infoArr.length(); i++) {
                String id = infoArr.getJSONObject(i).getString("ID");
                String name = infoArr.getJSONObject(i).getString("NAME");
                String link = infoArr.getJSONObject(i).getString("LINK");
                String icv = infoArr.getJSONObject(i).getString("ICV");
                String icid = infoArr.getJSONObject(i).getString("ICID");
                info[i] = new InfoButton(id, name, link, icv, icid);
            }
            xCompany.setInfoButtons(info);
        } catch (JSONException je) {
            // ignore it
            Logger.e(TAG, "Cannot parse Info Buttons - "+je.getMessage(), true);
        }

        // Software Block List
        try {
            String blockListStr = cmd.getString("BLOCK_LIST");
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            HashMap<String, String> blockList = gson.fromJson(blockListStr, type);
            xCompany.setSoftBlockList(blockList);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse software block list - "+je.getMessage(), true);
        }
        // Paytailor Config
        try {
            String paytailorConfigStr = cmd.getString("PAYT_CFG");
            Gson gson = new Gson();
            PaytailorConfig pdc = gson.fromJson(paytailorConfigStr, PaytailorConfig.class);
            xCompany.setPaytailotConfig(pdc);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot parse paytailor - "+je.getMessage(), true);
        } catch (JsonSyntaxException jse) {
            Logger.e(TAG, "Cannot parse paytailor config", jse, true);
        }

        // Validate Company
        byte validationResult = xCompany.validate();
        // A nonzero byte is a validation error code. The code and its CompanyValidation text are
        // added only when a context exists; otherwise the generic English message is sent.
        // CompanyInfo then keeps whatever company it held before.
        if (validationResult != 0) {
            Logger.d(TAG, "Company validation fail!", true);
            String errMsg = "Cannot validate company!";
            if (context != null) {
                errMsg = context.getString(R.string.msg_err_cmp_val_fail);
                errMsg += "\nErrCode="+validationResult+" - "+CompanyValidation.getErrorMessage(validationResult);
            }
            Logger.e(TAG, errMsg, true);
            cmdHandler.obtainMessage(MSG_AUTH_ERROR,  errMsg).sendToTarget();
            return;
        }
        Log.d(TAG, "Company validated successfully!");
        // The version and the company are stored before MSG_AUTH_SUCCEEDED is posted, so a
        // receiver reading CompanyInfo on that message sees the new company.
        CompanyInfo.FORCED_VERSION = softVer;
        CompanyInfo.setCompany(xCompany);
        cmdHandler.obtainMessage(MSG_AUTH_SUCCEEDED).sendToTarget();
    }

    /**
     * Decodes the Base64 "LOGO" value into a Drawable and sets it on the current company even when
     * decoding yields null. It then tries to save a PNG copy. MSG_AUTH_LOGO is posted whether or
     * not the file was saved.
     */
    private static void processLogo(String cmdStr) throws JSONException, IOException {
        Log.d(TAG, "LOGO cmd detected");
        JSONObject cmd = new JSONObject(cmdStr);

        String logoStr = getStringKey(cmd, "LOGO", "");

        byte[] logoArray = Base64.decode(logoStr);
        ByteArrayInputStream bais = new ByteArrayInputStream(logoArray);

        Drawable logo = Drawable.createFromStream(bais, "logo.png");
        if (logo == null) {
            Log.w(TAG, "RECEIVED LOGO IS NULL !!!");
        }
        CompanyInfo.getCompany().setLogo(logo);

        try {
            // A null logo makes getBitmap throw NullPointerException, and a drawable that is not a
            // BitmapDrawable makes the cast throw; both are caught below as a storage failure.
            Bitmap bm = ((BitmapDrawable) logo).getBitmap();
            // Saving image into file...
            String logoPath = AppPaths.getAppDataDir()+"xmain/";
            // The file is named after the company name. A name whose path resolves outside xmain/
            // makes resolveInside throw, and that is logged as a storage failure.
            File logoFile = resolveInside(logoPath, CompanyInfo.getCompany().getName() + ".png");
            File dirs = logoFile.getParentFile();
            dirs.mkdirs();
            FileOutputStream fos = new FileOutputStream(logoFile);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Logger.e(TAG, "Cannot store logo file", e, true);
        }

        cmdHandler.obtainMessage(MSG_AUTH_LOGO).sendToTarget();
    }

    /**
     * Saves one icon reply as a PNG file and posts MSG_AUTH_ICONS whether or not the file was
     * saved, so the receiver can compare iconCmdBalance with 0.
     */
    private static void processIcon(String cmdStr) throws JSONException, IOException {
        Log.d(TAG, "ICON cmd detected");
        // Decremented before parsing, so even a reply whose JSON fails to parse is counted as
        // answered.
        iconCmdBalance--;
        JSONObject cmd = new JSONObject(cmdStr);
        // {"CMD":3, "ICON": "", "ICID": "", "ICV": ""}
        // Icon Identity String - <ICID>_<ICV><.png>
        String iconStr = getStringKey(cmd, "ICON", "");
        String iconId = getStringKey(cmd, "ICID", "");
        String iconVer = getStringKey(cmd, "ICV", "");

        byte[] iconArray = Base64.decode(iconStr);
        ByteArrayInputStream bais = new ByteArrayInputStream(iconArray);
        // The identity doubles as the file name and its folder comes from ICID; ICID "home" with
        // ICV "3" is saved as xmain/ic/home/home_3.png.
        String iconIdentity = iconId+"_"+iconVer+".png";
        Drawable icon = Drawable.createFromStream(bais, iconIdentity);
        if (icon == null) {
            Log.w(TAG, "RECEIVED ICON IS NULL !!!");
        }

        try {
            Bitmap bm = ((BitmapDrawable) icon).getBitmap();
            // Saving image into file...
            String iconPath = AppPaths.getAppDataDir()+"xmain/ic/";
            File iconFile = resolveInside(iconPath, iconId + "/" + iconIdentity);
            File dirs = iconFile.getParentFile();
            dirs.mkdirs();
            FileOutputStream fos = new FileOutputStream(iconFile);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Log.i(TAG, "file saved!");
        } catch (Exception e) {
            Logger.e(TAG, "Cannot store icon file", e, true);
        }

        Log.w(TAG, "ICON received! Notifying...");
        cmdHandler.obtainMessage(MSG_AUTH_ICONS).sendToTarget(); // notify icon received
    }

    /**
     * Finds which stored descriptor the reply belongs to by comparing its (ID, TAXV) pair with the
     * tax, trip-details, corporate and RSO descriptors, in that order. The first match picks the
     * file name, so if two descriptors share a pair, the earlier one wins. It then writes the
     * decoded template and posts MSG_AUTH_TAX_TEMPLATE only if the write succeeded.
     */
    private static void processTaxTemplate(String cmdStr) throws JSONException, IOException {
        Log.d(TAG, "TAX_TEMPLATE cmd detected");
        JSONObject cmd = new JSONObject(cmdStr);

        String taxStr = getStringKey(cmd, "TEMPLATE", "");
        String taxId = getStringKey(cmd, "ID", "");
        String taxVer = getStringKey(cmd, "TAXV", "");

        String taxFileName = "";

        // Requires a stored company whose tax descriptor is non-null, since that descriptor is
        // read without a check. Only this branch rejects an empty template body.
        if (taxId.equals(CompanyInfo.getCompany().getTaxTemplate().id) &&
                taxVer.equals(CompanyInfo.getCompany().getTaxTemplate().ver)) {
            Log.d(TAG, "TAX receipt template detected");
            if (TextUtils.isEmpty(taxStr)) {
                Logger.e(TAG, "No TAX template available!", true);
                cmdHandler.obtainMessage(AuthCommandHandler.MSG_AUTH_ERROR, "No TAX template file!").sendToTarget();
                return;
            }
            taxFileName = CompanyInfo.getCompany().getTaxTemplateFileName();
        } else if (CompanyInfo.getCompany().getTripDetailsTemplate() != null &&
                taxId.equals(CompanyInfo.getCompany().getTripDetailsTemplate().id) &&
                taxVer.equals(CompanyInfo.getCompany().getTripDetailsTemplate().ver)) {
            Log.d(TAG, "TRIP DETAILS receipt template detected");
            taxFileName = CompanyInfo.getCompany().getTripDetailsTemplateFileName();
        } else if (CompanyInfo.getCompany().getCorporateTemplate() != null &&
                taxId.equals(CompanyInfo.getCompany().getCorporateTemplate().id) &&
                taxVer.equals(CompanyInfo.getCompany().getCorporateTemplate().ver)) {
            Log.d(TAG, "CORPORATE receipt template detected");
            taxFileName = CompanyInfo.getCompany().getCorporateTemplateFileName();
        } else if (CompanyInfo.getCompany().getRsoTemplate() != null &&
                taxId.equals(CompanyInfo.getCompany().getRsoTemplate().id) &&
                taxVer.equals(CompanyInfo.getCompany().getRsoTemplate().ver)) {
            Log.d(TAG, "RSO receipt template detected");
            // The RSO file name is built from the stored version alone, so version "12" is saved
            // as RSO_12.tax.
            taxFileName = "RSO_"+CompanyInfo.getCompany().getRsoTemplate().ver+".tax";
        } else {
            Logger.e(TAG, "Unknown receipt template!", true);
            cmdHandler.obtainMessage(AuthCommandHandler.MSG_AUTH_ERROR, "Unknown receipt template!").sendToTarget();
            return;
        }

        try {
            // Saving template into file...
            String taxPath = AppPaths.getAppDataDir()+"templates/";
            // A file name that resolves outside templates/ throws inside this try, so it is
            // reported like any other write failure, as MSG_AUTH_ERROR with no success message.
            File taxFile = resolveInside(taxPath, taxFileName);
            File dirs = taxFile.getParentFile();
            dirs.mkdirs();
            // Decode template to the bytes array
            byte[] taxBytes = Base64.decode(taxStr);
            FileOutputStream fos = new FileOutputStream(taxFile);
            fos.write(taxBytes);
            fos.flush();
            fos.close();
            Log.i(TAG, "file saved!");
        } catch (Exception e) {
            Logger.e(TAG, "Cannot store tax template file", e, true);
            if (cmdHandler != null) {
                cmdHandler.obtainMessage(AuthCommandHandler.MSG_AUTH_ERROR, "Cannot store TAX file!").sendToTarget();
            }
            return;
        }

        Log.w(TAG, "TAX template received! Notifying...");
        cmdHandler.obtainMessage(MSG_AUTH_TAX_TEMPLATE).sendToTarget(); // notify template received
    }

    // Resolves a relative file name against the base directory, keeping it inside that directory
    private static File resolveInside(String baseDir, String relative) throws IOException {
        // Both paths are made canonical, which resolves ".." and symbolic links. The target must
        // then start with the base path plus a separator. With base /d/xmain, "../x.png" becomes
        // /d/x.png and is rejected. A sibling directory such as /d/xmain2 also fails, because of
        // the separator. An empty relative name resolves to the base itself and is rejected as
        // well.
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, relative).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("File path is outside of " + baseDir);
        }
        return target;
    }

    // Returns String value by key
    private static String getStringKey(JSONObject jo, String key, String def) {
        // A missing key is logged and the default is returned. Numbers come back as their text, so
        // "UID":5 gives "5", which is why UID can be parsed with Integer.parseInt.
        String result = def;
        try {
            result = jo.getString(key);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot get key - " + key, true);
        }
        return result;
    }

    // Returns boolean value by key
    private static boolean getBooleanKey(JSONObject jo, String key, boolean def) {
        boolean result = def;
        try {
            // Flags arrive as numbers: 0 gives false and any other number gives true, so 2 counts
            // as true. A value that is neither a number nor numeric text throws, is logged and
            // leaves the default.
            result = jo.getInt(key) == 0 ? false : true;
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot get key - " + key, true);
        }
        return result;
    }

    // Returns Integer value by key
    private static int getIntKey(JSONObject jo, String key, int def) {
        int result = def;
        try {
            // getInt accepts numeric text and truncates fractions, so "7" gives 7 and 2.9 gives 2.
            // Other values are logged and leave the default.
            result = jo.getInt(key);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot get key - " + key, true);
        }
        return result;
    }

    // Returns Double value by key
    private static double getDoubleKey(JSONObject jo, String key, double def) {
        double result = def;
        try {
            // Accepts numbers and numeric text; anything else is logged and leaves the default.
            result = jo.getDouble(key);
        } catch (JSONException je) {
            Logger.e(TAG, "Cannot get key - " + key, true);
        }
        return result;
    }
}
