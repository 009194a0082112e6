/*
 * Abstract contract for building taximeter commands: each method turns one read or write request
 * into a BluetoothCommand for sending, and the two subclasses differ in where the payload bytes
 * come from.
 */
package lorbetro.dev.taximeter;

import lorbetro.xbt.BluetoothCommand;

public abstract class HaleTaximeter {
    public abstract BluetoothCommand readTripInfo();

    public abstract BluetoothCommand readTaximeterData();

    public abstract BluetoothCommand readTaximeterParameter(short param);

    /**
     * Expects Base64 text; HaleTaximeterDirect decodes it locally.
     */
    public abstract BluetoothCommand writeFutureTariff(String futureTariffB64);

    public abstract BluetoothCommand writeFixedPrice(byte numOfFixedPrice, int fixedPrice);

    public abstract BluetoothCommand writeTariffNumber(byte tariffNum);

    public abstract BluetoothCommand writeTips(short tips);

    public abstract BluetoothCommand writeDiscount(short discount);

    public abstract BluetoothCommand writeExtras(byte num, short value);

    public abstract BluetoothCommand writeDriverNumber(short driverNum);

    public abstract BluetoothCommand writeTaxFunction(short function);
}
