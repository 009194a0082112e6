/*
 * Builds every taximeter command payload locally, with no outside service. Each method creates the
 * matching request object, takes its getBytes() and wraps the result through makeBluetoothCommand.
 * The methods keep no state, so one instance can serve any number of calls. Each call only logs
 * and builds; nothing is sent here.
 */
package lorbetro.dev.taximeter;

import android.util.Base64;

import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.commands.ReadTaximeterDataRequest;
import lorbetro.dev.taximeter.commands.ReadTaximeterParameterRequest;
import lorbetro.dev.taximeter.commands.ReadTripInfoRequest;
import lorbetro.dev.taximeter.commands.WriteDiscountRequest;
import lorbetro.dev.taximeter.commands.WriteDriverNumberRequest;
import lorbetro.dev.taximeter.commands.WriteExtraRequest;
import lorbetro.dev.taximeter.commands.WriteFixedPriceRequest;
import lorbetro.dev.taximeter.commands.WriteFutureTariffRequest;
import lorbetro.dev.taximeter.commands.WriteTariffNumRequest;
import lorbetro.dev.taximeter.commands.WriteTaximeterFunctionRequest;
import lorbetro.dev.taximeter.commands.WriteTipsRequest;
import lorbetro.log.Log;
import lorbetro.xbt.BluetoothCommand;

public class HaleTaximeterDirect extends HaleTaximeter {
    private static final String TAG = HaleTaximeterDirect.class.getSimpleName();

    public HaleTaximeterDirect() {

    }

    @Override
    public BluetoothCommand readTripInfo() {
        Log.i(TAG, "Read trip info");
        // The trip info request carries XBTConfig.RECEIPT_BYTES, the same size the Xtaximeter
        // variant passes to its service.
        return makeBluetoothCommand(new ReadTripInfoRequest(XBTConfig.RECEIPT_BYTES).getBytes());
    }

    @Override
    public BluetoothCommand readTaximeterData() {
        Log.i(TAG, "Read taximeter data");
        return makeBluetoothCommand(new ReadTaximeterDataRequest().getBytes());
    }

    @Override
    public BluetoothCommand readTaximeterParameter(short param) {
        Log.i(TAG, "Read taximeter parameter for " + param);
        // The parameter number goes into the request as given, with no range check here.
        return makeBluetoothCommand(new ReadTaximeterParameterRequest(param).getBytes());
    }

    @Override
    public BluetoothCommand writeFutureTariff(String futureTariff) {
        Log.i(TAG, "WRITE future tariff");
        // The tariff arrives as Base64 text and is decoded to raw bytes before the request is
        // built. Base64.decode throws IllegalArgumentException on malformed text, which this
        // method does not catch.
        return makeBluetoothCommand(new WriteFutureTariffRequest(Base64.decode(futureTariff, Base64.DEFAULT)).getBytes());
    }

    @Override
    public BluetoothCommand writeFixedPrice(byte numOfFixedPrice, int fixedPrice) {
        Log.i(TAG, "WRITE fixed price " + numOfFixedPrice + " - " + fixedPrice);
        // The fixed price is taken as an int, unlike the short values used for tips, discount and
        // extras.
        return makeBluetoothCommand(new WriteFixedPriceRequest(numOfFixedPrice, fixedPrice).getBytes());
    }

    @Override
    public BluetoothCommand writeTariffNumber(byte tariffNum) {
        Log.i(TAG, "WRITE tariff number " + tariffNum);
        // tariffNum is a byte, so values above 127 must be passed as negative bytes.
        return makeBluetoothCommand(new WriteTariffNumRequest(tariffNum).getBytes());
    }

    @Override
    public BluetoothCommand writeTips(short tips) {
        Log.i(TAG, "WRITE tips " + tips);
        return makeBluetoothCommand(new WriteTipsRequest(tips).getBytes());
    }

    @Override
    public BluetoothCommand writeDiscount(short discount) {
        Log.i(TAG, "WRITE discount " + discount);
        return makeBluetoothCommand(new WriteDiscountRequest(discount).getBytes());
    }

    @Override
    public BluetoothCommand writeExtras(byte num, short value) {
        Log.i(TAG, "WRITE extras " + num + " - " + value);
        return makeBluetoothCommand(new WriteExtraRequest(num, value).getBytes());
    }

    @Override
    public BluetoothCommand writeDriverNumber(short driverNum) {
        Log.i(TAG, "WRITE driver number " + driverNum);
        return makeBluetoothCommand(new WriteDriverNumberRequest(driverNum).getBytes());
    }

    @Override
    public BluetoothCommand writeTaxFunction(short function) {
        Log.i(TAG, "WRITE taximeter function " + function);
        return makeBluetoothCommand(new WriteTaximeterFunctionRequest(function).getBytes());
    }


    /**
     * Type byte 4 is the same in HaleTaximeterXtaximeter, so both variants frame commands alike
     * and differ only in the payload source.
     */
    private static BluetoothCommand makeBluetoothCommand(byte[] data) {
        return BluetoothCommand.makeCommand((byte) 4, data);
    }
}
