/*
 * Exchanges JSON commands with the ClickTaxi server. sendCommand serializes a CtMessage with Gson,
 * wraps it in a binary frame from Command.makeSndCommand, and writes it on a new thread through
 * the shared connection from ClickTaxiSender. Incoming bytes go through parseData into
 * parseCommand, which reads CMD from the base envelope, parses the same text again into the
 * matching response class, and posts it to the registered Handler under an MSG_ code. The
 * connection callbacks post bare MSG_ codes the same way. With no Handler set, every event is only
 * logged.
 */
package lorbetro.clicktaxi;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import lorbetro.clicktaxi.cmds.EndOfTripResponse;
import lorbetro.clicktaxi.cmds.NeedPaymentXtaxiResponse;
import lorbetro.clicktaxi.cmds.PaymentCompletedXtaxiEvent;
import lorbetro.clicktaxi.cmds.RideSharedPassengerKickResponse;
import lorbetro.clicktaxi.cmds.RideSharedPassengersResponse;
import lorbetro.log.Log;

public class ClickTaxiCommandHandler {

    /**
     * 0x65, 0x66, 0x69 and 0x6A are 101, 102, 105 and 106, so with 103 and 104 the six what codes
     * are all distinct.
     */
    public static final int MSG_NEED_PAYMENT_RESPONSE = 0x65;
    public static final int MSG_PAYMENT_RESULT = 0x66;
    public static final int MSG_CONNECTION_PROBLEM = 103;
    public static final int MSG_SOCKET_TIMEOUT = 104;
    public static final int MSG_RS_PASSENGERS = 0x69;
    public static final int MSG_KICK_PASSENGER = 0x6A;

    /**
     * Compared with the CMD field of incoming JSON in parseCommand.
     */
    public static final int CMD_PAYMENT_REQUEST = 50;
    public static final int CMD_PAYMENT_RESULT = 51;
    public static final int CMD_END_OF_TRIP = 32;
    //Ride sharing commands
    public static final int CMD_KICK_RS_PASSENGER = 55;
    public static final int CMD_GET_RS_PASSENGERS = 56;


    private static final String TAG = ClickTaxiCommandHandler.class.getSimpleName();
    /**
     * Receives every event as a Message; null means events are only logged.
     */
    private static Handler cmdHandler;


    public static void setHandler(Handler hand){ cmdHandler = hand; }
    public static void removeHandler(){ cmdHandler = null; }

    // ---------------------------------------------------------------------------------------------
    //
    //                                  ClickTaxi Commands
    //
    //---------------------------------------------------------------------------------------------
    public static void sendCommand(CtMessage message){
        makeAnsSendRequest(new Gson().toJson(message));
    }

    private static void makeAnsSendRequest(final String request){
        Log.d(TAG, "SND: " + request);
        // The connection is fetched on the caller's thread, so the sender thread keeps that
        // instance even if ClickTaxiSender later drops its reference.
        final ClickTaxiServerConnection ccs = ClickTaxiSender.getClickTaxiConnection();

        // Each request gets its own thread, so two quick sends are not guaranteed to reach the
        // server in call order.
        Thread thread = new Thread("ClickTaxi_Sender") {
            @Override
            public void run() {
                ccs.sendData(Command.makeSndCommand(request));


            }
        };
        thread.start();
    }


    // ---------------------------------------------------------------------------------------------
    //
    //                                   CALLBACKs
    //
    //---------------------------------------------------------------------------------------------

    public static void socketTimeout(){
        Log.w(TAG, "socketTimeout");
        if (cmdHandler != null) {
            Message message = cmdHandler.obtainMessage(MSG_SOCKET_TIMEOUT);
            message.sendToTarget();
        }
    }
    public static void connectionProblem(){
        Log.w(TAG, "connectionProblem");
        if (cmdHandler != null) {
            Message message = cmdHandler.obtainMessage(MSG_CONNECTION_PROBLEM);
            message.sendToTarget();
        }
    }


    // ---------------------------------------------------------------------------------------------
    //
    //                                   PARSE DATAs
    //
    //---------------------------------------------------------------------------------------------

    public static String parseData(byte[] data){

        // If decoding throws, text stays empty; the finally block still runs, and parseCommand
        // returns on the empty string.
        String text = "";
        try {
            text = new String(data, "UTF8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } finally {
            // Trimming drops surrounding whitespace so that an all-blank payload counts as empty.
            text = text.trim();
            // Only JSON syntax and number format failures are caught here; other runtime
            // exceptions from parsing reach the caller.
            try {
                parseCommand(text);
            } catch (JsonSyntaxException e2) {
                Log.e(TAG, "Unable to parse command "+text, e2);
            } catch (NumberFormatException e3) {
                Log.e(TAG, "Unable to parse command "+text, e3);
            }
        }

        // Returns the trimmed text whether or not parsing succeeded.
        return text;
    }


    public static void parseCommand(String input) throws JsonSyntaxException, NumberFormatException{

        if (input == null) return;
        if (input.equals("")) return;

        Log.i(TAG, "RCV: " + input);

        Gson gson = new Gson();
        // The first pass only gives CMD; the specific class is then parsed from the same input.
        CtMessage base = gson.fromJson(input, CtMessage.class);

        // A CMD matching no case is dropped after the RCV log line.
        switch (base.CMD) {
            case CMD_PAYMENT_REQUEST:
                processNeedPaymentXtaxiResponse(gson.fromJson(input, NeedPaymentXtaxiResponse.class));
                break;
            case CMD_PAYMENT_RESULT:
                processClickTaxiPayment(gson.fromJson(input, PaymentCompletedXtaxiEvent.class));
                break;
            case CMD_END_OF_TRIP:
                processEndOfTrip(gson.fromJson(input, EndOfTripResponse.class));
                break;
            case CMD_KICK_RS_PASSENGER:
                processRideSharedPassengerKick(gson.fromJson(input, RideSharedPassengerKickResponse.class));
                break;
            case CMD_GET_RS_PASSENGERS:
                processRideSharedPassengers(gson.fromJson(input, RideSharedPassengersResponse.class));
                break;
        }

    }

    private static void processNeedPaymentXtaxiResponse(NeedPaymentXtaxiResponse response){
        Log.d(TAG, "NeedPaymentXtaxiResponse received: " + response);
        if (cmdHandler != null)
            cmdHandler.obtainMessage(MSG_NEED_PAYMENT_RESPONSE, response).sendToTarget();
    }

    private static void processClickTaxiPayment(PaymentCompletedXtaxiEvent event){
        Log.d(TAG, "ClickTaxiPayment received: " + event);
        if (cmdHandler != null)
            cmdHandler.obtainMessage(MSG_PAYMENT_RESULT, event).sendToTarget();
    }

    /**
     * End of trip is only logged; no Message is posted.
     */
    private static void processEndOfTrip(EndOfTripResponse response){
        Log.d(TAG, "processEndOfTrip received: " + response);
        Log.d(TAG, "EC = " + response.ErrorCode);
    }

    private static void processRideSharedPassengers(RideSharedPassengersResponse response){
        Log.d(TAG, "RideSharedPassengersResponse received: " + response);
        if (cmdHandler != null)
            cmdHandler.obtainMessage(MSG_RS_PASSENGERS, response).sendToTarget();
    }

    private static void processRideSharedPassengerKick(RideSharedPassengerKickResponse response){
        Log.d(TAG, "RideSharedPassengerKickResponse received: " + response);
        if (cmdHandler != null)
            cmdHandler.obtainMessage(MSG_KICK_PASSENGER, response).sendToTarget();
    }

}
