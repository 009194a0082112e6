/*
 * Callbacks ControllerParser fires for batch count, batch completion and shift-id results.
 */
package lorbetro.dev.controller;

public interface ControllerInterface {

    void batchAvailable(byte amount);
    void batchReceived();
    void shiftIdResult(boolean success);

}
