/*
 * Callbacks for a payment transaction: terminal state as a parsed response, transaction state
 * text, input and print request packets, end of transaction and the result packet.
 */
package lorbetro.dev.pos.point.interfaces;

import lorbetro.dev.pos.point.commands.GetStateResponse;
import lorbetro.dev.pos.point.commands.Packet5;
import lorbetro.dev.pos.point.commands.Packet9;
import lorbetro.dev.pos.point.commands.PacketFR;

public interface PointTransactionStateInterface {
    void updateTerminalState(GetStateResponse terminalState);
    void updateTransactionState(String state);
    void inputRequest(PacketFR prData);
    void printRequest(Packet9 printData);
    void endOfTransaction();
    void transactionResult(Packet5 result);
}
