/*
 * Declares three handlers for status, command errors and parameter reads; TaximeterInterface
 * repeats all three signatures without extending this interface.
 */
package lorbetro.dev.taximeter.interfaces;

import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;

public interface TaxCountersInterface {

    void taximeterStatus(byte status, byte substatus);

    void commandError(TaxCmdAnswer answer);

    void taximeterParameter(ReadTaximeterParameterResponse parameterResponse);
}
