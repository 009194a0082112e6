/*
 * Declares six response handlers covering status, command errors, taximeter data, discount, start
 * tariff and fixed price replies.
 */
package lorbetro.dev.taximeter.interfaces;

import lorbetro.dev.taximeter.commands.ReadTaximeterDataResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.commands.WriteDiscountResponse;
import lorbetro.dev.taximeter.commands.WriteFixedPriceResponse;
import lorbetro.dev.taximeter.commands.WriteTariffNumResponse;

/**
 * TaximeterInterface repeats all of these signatures without extending this interface, so a class
 * must implement both to serve as either.
 */
public interface CardUnifiedProcessInterface {
    void taximeterStatus(byte status, byte substatus);

    void commandError(TaxCmdAnswer answer);

    void taximeterDataResponse(ReadTaximeterDataResponse dataResponse);

    void tripDiscount(WriteDiscountResponse response);

    void startTariffNumResponse(WriteTariffNumResponse response);

    void fixedPriceResponse(WriteFixedPriceResponse response);
}
