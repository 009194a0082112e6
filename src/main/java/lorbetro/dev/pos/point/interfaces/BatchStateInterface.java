/*
 * Callbacks a batch-run listener implements: terminal state and status text, print requests, end
 * of transaction and the batch totals packet.
 */
package lorbetro.dev.pos.point.interfaces;

import lorbetro.dev.pos.point.commands.Packet9;
import lorbetro.dev.pos.point.commands.PacketF;

public interface BatchStateInterface {
    void updateTerminalState(String terminalState);
    void printRequest(Packet9 printData);
    void statusInfoMessage(String statusInfoMessage);
    void endOfTransaction();
    void batchTotalsResult(PacketF result);
}
