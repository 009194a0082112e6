/*
 * Declares thirteen response handlers: one for status, one for command errors, and one for each of
 * three read reply types and eight write reply types, each taking that reply's response object. It
 * contains every method of CardUnifiedProcessInterface and TaxCountersInterface but extends
 * neither.
 */
package lorbetro.dev.taximeter.interfaces;

import lorbetro.dev.taximeter.commands.ReadTaximeterDataResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.commands.WriteDiscountResponse;
import lorbetro.dev.taximeter.commands.WriteDriverNumberResponse;
import lorbetro.dev.taximeter.commands.WriteExtraResponse;
import lorbetro.dev.taximeter.commands.WriteFixedPriceResponse;
import lorbetro.dev.taximeter.commands.WriteFutureTariffResponse;
import lorbetro.dev.taximeter.commands.WriteTariffNumResponse;
import lorbetro.dev.taximeter.commands.WriteTaximeterFunctionResponse;
import lorbetro.dev.taximeter.commands.WriteTipsResponse;

public interface TaximeterInterface {

    /**
     * Status arrives as two separate bytes rather than as a response object.
     */
    void taximeterStatus(byte status, byte substatus);

    void commandError(TaxCmdAnswer answer);

    void taximeterParameter(ReadTaximeterParameterResponse parameterResponse);

    void taximeterDataResponse(ReadTaximeterDataResponse dataResponse);

    /**
     * Write replies come as Write*Response objects and read results as Read*Response objects;
     * handler names do not always say which, so tripDiscount, for example, takes a write response.
     */
    void tripDiscount(WriteDiscountResponse response);

    void tripExtras(WriteExtraResponse response);

    void tripTips(WriteTipsResponse response);

    void driverNumber(WriteDriverNumberResponse response);

    void startTariffNumResponse(WriteTariffNumResponse response);

    void tripInfo(ReadTripInfoResponse infoResponse);

    void fixedPriceResponse(WriteFixedPriceResponse response);

    void functionResponse(WriteTaximeterFunctionResponse response);

    void futureTariffResponse(WriteFutureTariffResponse response);
}
