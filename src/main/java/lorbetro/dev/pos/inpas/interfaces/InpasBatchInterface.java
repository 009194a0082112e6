/*
 * Callbacks InpasParser uses to deliver a batch result or a missing pinpad reply.
 */
package lorbetro.dev.pos.inpas.interfaces;

import lorbetro.dev.pos.inpas.commands.InpasMessage;

public interface InpasBatchInterface {
    void batchResult(InpasMessage iMessage);
    void noResponseFromPinpad();
}
