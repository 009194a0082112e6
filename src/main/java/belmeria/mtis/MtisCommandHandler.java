/*
 * Static encoder and decoder for payment packets. The make and check methods turn a request into
 * JSON with Gson and place it as the text value of MESSAGE in an outer object that has
 * NUMBER_PACKET 1. They then frame it with Command.makeSndCommand. Incoming bytes pass through
 * parseData, then parseCommand, then parseTextCommand, which unwraps MESSAGE, reads TYPE and hands
 * a Gson-decoded reply to the one registered MtisInterface. If no listener is set, replies and
 * timeouts are dropped.
 */
package belmeria.mtis;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import lorbetro.log.Log;
import lorbetro.network.commands.Command;

public class MtisCommandHandler {

	private final static String TAG = "MTIS_CMD_HANDLER";
	/**
	 * Holds one listener at a time: setting a new one replaces the old one, and every dispatch
	 * below checks it for null.
	 */
	private static MtisInterface mtisInterface;
	
    public static final byte MSG_CONNECTION_OK = (byte) 0x00;   
    
    public static void setMtisInterface(MtisInterface gInterface){
        mtisInterface = gInterface;
    }

    public static void removeMtisInterface(){
        mtisInterface = null;
    }      
    
    /**
     * The payment, including its fixed TYPE 1, is nested as text, for example
     * {"NUMBER_PACKET":1,"MESSAGE":"{\"TYPE\":1,...}"}. The method returns null if building the
     * object fails.
     */
    public static byte[] makeMTIS_PAYMENT(MtisPayment payment) {
        String cmd = new Gson().toJson(payment);
        JSONObject json = new JSONObject();
        try {
            json.put("NUMBER_PACKET", 1);
            json.put("MESSAGE", cmd);
        } catch (JSONException e) {
        	Log.e(TAG, "MTIS_PAYMENT command building error", e);
            return null;
        }
        Log.d(TAG, "SND: " + json.toString());
        return Command.makeSndCommand(json.toString());
    }    
    
    /**
     * Uses the same envelope as makeMTIS_PAYMENT; the check object's fixed TYPE is 2.
     */
    public static byte[] checkMTIS_PAYMENT(MtisPaymentCheck cmd) {
        String str = new Gson().toJson(cmd);
        JSONObject json = new JSONObject();
        try {
            json.put("NUMBER_PACKET", 1);
            json.put("MESSAGE", str);
        } catch (JSONException e) {
        	Log.e(TAG, "MTIS_PAYMENT_CHECK command building error", e);
            return null;
        }
        Log.d(TAG, "SND: " + json.toString());
        return Command.makeSndCommand(json.toString());
    }
    
    /**
     * Decodes the whole buffer as UTF-8, so any header or extra bytes become part of the string
     * and make the JSON parse fail.
     */
    public static void parseData(byte[] buffer) {
        try {
            parseCommand(new String(buffer, "UTF8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot parse command", e);
        }
    }      
    
    public static void parseCommand(String cmd) {
        Log.d(TAG, "CMD: " + cmd);
        // An empty string is logged and dropped; a null cmd would throw at this call.
        if (cmd.equals("")) {
            Log.e(TAG, "Cmd is empty");
            return;
        }
        try {
        	parseTextCommand(cmd);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse command", e);
        }
    }
    
    private static void parseTextCommand(String cmd) throws JSONException {
        Log.i(TAG, "Parsing text command");
        JSONObject json = new JSONObject(cmd);
        // A missing NUMBER_PACKET defaults to 0 and is only logged; the value does not affect
        // dispatch.
        int pkgNum = getIntKey(json, "NUMBER_PACKET", 0);
        Log.d(TAG, "PKG_NUM = " + pkgNum);
        String message = getStringKey(json, "MESSAGE", "");
        Log.d(TAG, "MSG = " + message);
        if(message.equals("")){
            Log.w(TAG, "Empty message");
            return;
        }
        // MESSAGE is itself JSON text, so it is parsed a second time to reach TYPE.
        json = new JSONObject(message);
        
        // A missing TYPE gives -1 and falls into the default branch; for example, {"ANSWER":0}
        // leads to mtisPaymentUnknown(-1).
        int type = getIntKey(json, "TYPE", -1);
        switch (type) {
            case 1:
                parseMtisPaymentResponse(json);
                break;
            case 2:
            	parseMtisPaymentCheckResponse(json);
                break;
            default:
                Log.e(TAG, "Unknown message type: " + type);
                parseMtisPaymentUnknown(type);
        }
    }
    
    public static void socketTimeout() {
        if (mtisInterface != null) {
            mtisInterface.socketTimeout();
        }
    }  
    
    private static void parseMtisPaymentResponse(JSONObject json) {
    	// Turns the JSONObject back into a string so Gson can fill matching fields such as IMEI
    	// and ANSWER; absent keys keep Java defaults.
    	MtisPaymentResponse response = new Gson().fromJson(json.toString(), MtisPaymentResponse.class);
        if (mtisInterface != null) {
            mtisInterface.mtisPaymentResponse(response);
        }
    }  
    
    private static void parseMtisPaymentCheckResponse(JSONObject json) {
    	MtisPaymentCheckResponse response = new Gson().fromJson(json.toString(), MtisPaymentCheckResponse.class);
        if (mtisInterface != null) {
        	mtisInterface.mtisPaymentCheckResponse(response);
        }
    } 
    
    private static void parseMtisPaymentUnknown(int type) {
        if (mtisInterface != null) {
        	mtisInterface.mtisPaymentUnknown(type);
        }
    } 
    
    /**
     * Any JSONException, including one for a missing key, is logged and yields defaultValue.
     */
    private static String getStringKey(JSONObject json, String key,
			String defaultValue) {
		String ret = null;
        try {
            ret = json.getString(key);
        } catch (JSONException e) {
        	Log.e(TAG, "Cannot get key - " + key, e);
            ret = defaultValue;
        }
        return ret;	
	}	
    
    private static int getIntKey(JSONObject json, String key, int defaultValue) {
    	int ret;
        try {
            ret = json.getInt(key);
        } catch (JSONException e) {
        	Log.e(TAG, "Cannot get key - " + key, e);
            ret = defaultValue;
        }
        return ret;
    }


}
