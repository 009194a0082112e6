package belmeria.telephony;

/**
 * Request body sent as JSON: the car's board number and who should call back.
 */
public class TodoCallback {
  public static enum CallbackTarget {
    Client,
    Operator,
    Dispatcher
  };
  
  public String BoardNr;
  public CallbackTarget CallbackTarget;
  
}
