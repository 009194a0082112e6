/*
 * Integer command codes for UI actions, plus a small wrapper that carries one such code as its id.
 */
package belmeria.network;

public class TAXI_UI_CMD
{
    public static final int SET_STATE = 20;
    public static final int CHOOSE_DISTRICT = 40;
    public static final int SWITCH_TO_ACCEPT_ORDER = 3;
    public static final int SWITCH_TO_WAIT_CLIENT = 5;
    public static final int SWITCH_TO_WITH_CLIENT = 6;
    public static final int SWITCH_TO_END_OF_ORDER = 8;
    public static final int SWITCH_TO_CLIENT_DELIVERED = 7;
    public static final int SWITCH_TO_NOT_READY = 2;
    public static final int REQUEST_READY = 1;
    public static final int REQUEST_READY_NO_GPS = 10;
    public static final int CAR_CHANGE = 30;
    public static final int WRITE_OUT = 31;
    public static final int REJECT_ORDER = 4;

    /**
     * The -1 default is always replaced by the constructor argument; no range check is made
     * against the constants above.
     */
    private int cmdId = -1;

    public TAXI_UI_CMD(int cmdId)
    {
        this.cmdId = cmdId;
    }
    
    public int getId()
    {
        return cmdId;
    }
}
