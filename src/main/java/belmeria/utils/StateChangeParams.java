/*
 * Parameters for the internal state-change command: the new state, arrival time, optional card
 * number and sum, distance, queue place, count and district, and a dismissal value.
 */
package belmeria.utils;

public class StateChangeParams extends CommandParams {

    public byte newStateId;
    public int arriveTime;
    public boolean withCard;
    public String cardNumber;
    public double sum;
    public double distanceKm;

    public boolean withQueueData = false;
    public int place = 0;
    public int totalCount = 0;
    public int districtId = 0;
    public int dismissParam;


    /**
     * Sets commandId and resets the core fields; dismissParam keeps Java's default of 0.
     */
    public StateChangeParams() {
        commandId = CommandParams.INTERNAL_COMMAND_STATE_CHANGE;
        newStateId = 0;
        arriveTime = 0;
        withCard = false;
        cardNumber = "";
        sum = 0;
        distanceKm = 0;
    }
}
