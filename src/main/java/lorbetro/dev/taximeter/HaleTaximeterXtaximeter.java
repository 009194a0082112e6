/*
 * Builds taximeter commands by asking a remote ITaximeterCommandMaker service for each payload,
 * then wrapping it with the same makeBluetoothCommand framing as HaleTaximeterDirect. Every method
 * looks the service up through XbtService.getTaximeterAidlService() at call time instead of
 * holding it, so a service that becomes available later is used on the next call. When the service
 * is missing or the remote call throws RemoteException, the method logs and returns null, so
 * callers must check the result before sending. Arguments pass through unchanged; unlike the
 * direct variant, the future tariff is sent as its Base64 string.
 */
package lorbetro.dev.taximeter;

import android.os.RemoteException;

import java.util.Locale;

import dalrotro.xtaximeter.ITaximeterCommandMaker;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class HaleTaximeterXtaximeter extends HaleTaximeter {
    private static final String TAG = HaleTaximeterXtaximeter.class.getSimpleName();

    public HaleTaximeterXtaximeter() {

    }

    @Override
    public BluetoothCommand readTripInfo() {
        Log.i(TAG, String.format(Locale.getDefault(), "Read trip info [%d]", XBTConfig.RECEIPT_BYTES));

        // Fetched fresh on each call; the same lookup, null check and RemoteException handling
        // repeat in every method below.
        ITaximeterCommandMaker aidl = XbtService.getTaximeterAidlService();

        if (aidl != null) {
            try {
                // The receipt size from XBTConfig is passed to the service, matching the direct
                // variant's request.
                return makeBluetoothCommand(aidl.readTripInfo(XBTConfig.RECEIPT_BYTES));
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                // The exception is logged and dropped; no retry is made.
                return null;
            }
        }

        // Reached only when no service is available.
        Log.e(TAG, "taximeterAidlService = null");
        return null;
    }

    @Override
    public BluetoothCommand readTaximeterData() {
        Log.i(TAG, "Read Kenndaten");

        ITaximeterCommandMaker aidl = XbtService.getTaximeterAidlService();

        if (aidl != null) {
            try {
                return makeBluetoothCommand(aidl.readTaximeterData());
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                return null;
            }
        }

        Log.e(TAG, "taximeterAidlService = null");
        return null;
    }

    @Override
    public BluetoothCommand readTaximeterParameter(short param) {
        Log.i(TAG, String.format(Locale.getDefault(), "Read Taximeter parameter [%d]", param));

        ITaximeterCommandMaker aidl = XbtService.getTaximeterAidlService();

        if (aidl != null) {
            try {
                // param passes to the service as the same short, with no range check here.
                return makeBluetoothCommand(aidl.readTaximeterParameter(param));
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                return null;
            }
        }

        Log.e(TAG, "taximeterAidlService = null");
        return null;
    }

    @Override
    public BluetoothCommand writeFutureTariff(String futureTariff) {
        Log.i(TAG, "WRITE Future tariff");

        ITaximeterCommandMaker aidl = XbtService.getTaximeterAidlService();

        if (aidl != null) {
            try {
                // The Base64 text is handed over as is. Decoding, if any, is left to the service,
                // whereas HaleTaximeterDirect decodes it before building the request.
                return makeBluetoothCommand(aidl.writeFutureTariff(futureTariff));
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                return null;
            }
        }

        Log.e(TAG, "taximeterAidlService = null");
        return null;
    }

    @Override
    public BluetoothCommand writeFixedPrice(byte numOfFixedPrice, int fixedPrice) {
        // Log text uses the default locale, so digits may follow regional formatting; the command
        // bytes do not depend on it.
        Log.i(TAG, String.format(Locale.getDefault(), "WRITE Fixed price [%d, %d]", numOfFixedPrice, fixedPrice));

        ITaximeterCommandMaker aidl = XbtService.getTaximeterAidlService();

        if (aidl != null) {
            try {
                // The fixed price stays an int and its slot number a byte when passed to the
                // service.
                return makeBluetoothCommand(aidl.writeFixedPrice(numOfFixedPrice, fixedPrice));
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                return null;
            }
        }

        Log.e(TAG, "taximeterAidlService = null");
        return null;
    }

    @Override
    public BluetoothCommand writeTariffNumber(byte tariffNum) {
        Log.i(TAG, String.format(Locale.getDefault(), "WRITE Tariff Number [%d]", tariffNum));

        ITaximeterCommandMaker aidl = XbtService.getTaximeterAidlService();

        if (aidl != null) {
            try {
                // tariffNum is passed to the service as the same byte value.
                return makeBluetoothCommand(aidl.writeTariffNumber(tariffNum));
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                return null;
            }
        }

        Log.e(TAG, "taximeterAidlService = null");
        return null;
    }

    @Override
    public BluetoothCommand writeTips(short tips) {
        Log.i(TAG, String.format(Locale.getDefault(), "WRITE Tips [%d]", tips));

        ITaximeterCommandMaker aidl = XbtService.getTaximeterAidlService();

        if (aidl != null) {
            try {
                // tips passes as a short, the same as in the direct variant.
                return makeBluetoothCommand(aidl.writeTips(tips));
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                return null;
            }
        }

        Log.e(TAG, "taximeterAidlService = null");
        return null;
    }

    @Override
    public BluetoothCommand writeDiscount(short discount) {
        Log.i(TAG, String.format(Locale.getDefault(), "WRITE Discount [%d]", discount));

        ITaximeterCommandMaker aidl = XbtService.getTaximeterAidlService();

        if (aidl != null) {
            try {
                // discount passes unchanged as a short.
                return makeBluetoothCommand(aidl.writeDiscount(discount));
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                return null;
            }
        }

        Log.e(TAG, "taximeterAidlService = null");
        return null;
    }

    @Override
    public BluetoothCommand writeExtras(byte num, short value) {
        Log.i(TAG, String.format(Locale.getDefault(), "WRITE Extras [%d, %d]", num, value));

        ITaximeterCommandMaker aidl = XbtService.getTaximeterAidlService();

        if (aidl != null) {
            try {
                // Both the extra's number and its value are forwarded unchanged.
                return makeBluetoothCommand(aidl.writeExtras(num, value));
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                return null;
            }
        }

        Log.e(TAG, "taximeterAidlService = null");
        return null;
    }

    @Override
    public BluetoothCommand writeDriverNumber(short driverNum) {
        Log.i(TAG, String.format(Locale.getDefault(), "WRITE Driver number [%d]", driverNum));

        ITaximeterCommandMaker aidl = XbtService.getTaximeterAidlService();

        if (aidl != null) {
            try {
                // driverNum passes unchanged as a short.
                return makeBluetoothCommand(aidl.writeDriverNumber(driverNum));
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                return null;
            }
        }

        Log.e(TAG, "taximeterAidlService = null");
        return null;
    }

    @Override
    public BluetoothCommand writeTaxFunction(short function) {
        Log.i(TAG, String.format(Locale.getDefault(), "WRITE TAX function [%d]", function));

        ITaximeterCommandMaker aidl = XbtService.getTaximeterAidlService();

        if (aidl != null) {
            try {
                // function passes unchanged as a short; a null return here, as in every method,
                // means no command was built.
                return makeBluetoothCommand(aidl.writeTaxFunction(function));
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                return null;
            }
        }

        Log.e(TAG, "taximeterAidlService = null");
        return null;
    }


    /**
     * Wraps whatever bytes the service returned; type byte 4 is shared with HaleTaximeterDirect.
     */
    private static BluetoothCommand makeBluetoothCommand(byte[] data) {
        return BluetoothCommand.makeCommand((byte) 4, data);
    }
}
