/*
 * Callback contract for three taximeter results: trip information, a full receipt as a Paycheck,
 * and a command error answer.
 */
package lorbetro.clicktaxi;

import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.structures.Paycheck;

public interface RideShareInterface {
    void tripInfo(ReadTripInfoResponse response);
    void fullReceipt(Paycheck receipt);
    void commandError(TaxCmdAnswer errorCode);
}
