/*
 * Callbacks InpasParser uses to deliver a sale result or a missing pinpad reply.
 */
package lorbetro.dev.pos.inpas.interfaces;

import lorbetro.dev.pos.inpas.commands.InpasMessage;

public interface InpasSaleInterface {
    void saleResult(InpasMessage iMessage);
    void noResponseFromPinpad();
}
