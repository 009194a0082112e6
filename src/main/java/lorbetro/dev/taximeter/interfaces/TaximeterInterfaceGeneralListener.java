/*
 * Implements every TaximeterInterface handler with an empty body, so a subclass can override just
 * the replies it cares about and let the rest be ignored. No state is kept and nothing is returned
 * or rethrown, so a response reaching a handler that is not overridden leaves no trace.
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

public class TaximeterInterfaceGeneralListener
        implements TaximeterInterface {
    /**
     * Status updates are discarded here; a subclass must override this to react to status or
     * substatus changes.
     */
    @Override
    public void taximeterStatus(byte status, byte substatus) {
    }

    /**
     * Errors are discarded as well, so a subclass that sends commands should override this, or
     * failed commands go unnoticed.
     */
    @Override
    public void commandError(TaxCmdAnswer answer) {
    }

    @Override
    public void taximeterParameter(ReadTaximeterParameterResponse parameterResponse) {
    }

    @Override
    public void taximeterDataResponse(ReadTaximeterDataResponse dataResponse) {
    }

    @Override
    public void tripDiscount(WriteDiscountResponse response) {
    }

    @Override
    public void tripExtras(WriteExtraResponse response) {
    }

    @Override
    public void tripTips(WriteTipsResponse response) {
    }

    @Override
    public void driverNumber(WriteDriverNumberResponse response) {
    }

    @Override
    public void startTariffNumResponse(WriteTariffNumResponse response) {
    }

    @Override
    public void tripInfo(ReadTripInfoResponse infoResponse) {
    }

    @Override
    public void fixedPriceResponse(WriteFixedPriceResponse response) {
    }

    @Override
    public void functionResponse(WriteTaximeterFunctionResponse response) {
    }

    /**
     * A method added to TaximeterInterface needs an empty override here too, or this class stops
     * compiling.
     */
    @Override
    public void futureTariffResponse(WriteFutureTariffResponse response) {
    }
}
