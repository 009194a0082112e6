/*
 * Callback contract for UI updates: dialogs, info messages, notifications, traffic counters, chat,
 * balance, car number, queue position and driver state.
 */
package belmeria.network;

import belmeria.utils.QueuePosition;

public interface Taxi_UI_UpdateListener
{
    void saveSequence();

    void locationAdjustment(String district, int streetId, int houseId);

    void showChooseDistrict(String msg);
    void showChangeCarDialog(String msg);
    void showFreeOrder(String number);
    /**
     * Message overloads take either an int id or literal text, plus a flag for whether the user
     * may dismiss it.
     */
    void showInfoMessage(int strId, boolean canClose);
    void showInfoMessage(String msg, boolean canClose);
    void showNotificationFPO(boolean show);

    void showNotification(int strId);
    void showNotification(String msg);

    void showNewFPO();
    void refreshOrderForced();
    void orderCanceled();

    /**
     * Counters are bumped one event per call, with no byte count passed.
     */
    void incrementDataSent();
    void incrementDataReceived();

    void displayCardInfo();
    void chatMessage(String text);

    void setBalance(String text);
    void setCarNumber(String text);
    void setQueue(QueuePosition position);
    void setState(byte state, boolean canAcceptFreeOrder, boolean canAcceptWayOlrder, boolean readyUpIndicator);
    void updateAVLstatus(int id);
}
