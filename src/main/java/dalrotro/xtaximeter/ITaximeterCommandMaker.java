/*
 * Declares an Android Binder interface in which every method returns a byte array and throws
 * RemoteException. The nested Stub is the service side: onTransact reads a transaction code,
 * checks the interface token, reads the arguments from the request Parcel, calls the matching
 * abstract method and writes a success status followed by the returned array. Stub.Proxy is the
 * client side: each method writes the token and its arguments into a Parcel, sends it with a
 * synchronous transact call, then reads the status and the array back. asInterface returns the
 * service object directly when the binder lives in the caller's process, and wraps it in a Proxy
 * otherwise. The order and types of the values a Proxy method writes must match exactly what the
 * matching onTransact case reads.
 */
package dalrotro.xtaximeter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Taximeter command maker interface.
 */
public interface ITaximeterCommandMaker extends IInterface {

    /**
     * Callers in another process reach these methods through Proxy, so a RemoteException can come
     * from the Binder transport as well as from the implementation; a returned array may be null,
     * because Parcel carries a null array as a length of -1.
     */
    public byte[] writeFutureTariff(String tariffParams) throws RemoteException;

    public byte[] writeFixedPrice(byte tariffNumber, int price) throws RemoteException;

    public byte[] writeTariffNumber(byte tariffNumber) throws RemoteException;

    public byte[] writeTaxFunction(int tariffCorrect) throws RemoteException;

    public byte[] writeDriverNumber(int driverNumber) throws RemoteException;

    public byte[] requestSessionId() throws RemoteException;

    public byte[] flushTariff(String tariffResult) throws RemoteException;

    public byte[] print(String line1, String line2) throws RemoteException;

    public byte[] readTripInfo(final int infoId) throws RemoteException;

    public byte[] readTaximeterData() throws RemoteException;

    public byte[] readTaximeterParameter(int parameterId) throws RemoteException;

    public byte[] writeTips(int tipsPrice) throws RemoteException;

    public byte[] writeDiscount(int discountPrice) throws RemoteException;

    public byte[] writeExtras(byte number, int extrasPrice) throws RemoteException;

    /**
     * The local implementation stub class.
     */
    public static abstract class Stub extends Binder implements ITaximeterCommandMaker {
        /**
         * The same token is used by attachInterface, queryLocalInterface, writeInterfaceToken and
         * enforceInterface. Client and service must agree on it exactly, or enforceInterface
         * rejects the call.
         */
        private static final String DESCRIPTOR = "dalrotro.xtaximeter.ITaximeterCommandMaker";

        /**
         * These codes are the contract between Proxy and onTransact, and their order differs from
         * the order in which the interface declares its methods. IBinder.FIRST_CALL_TRANSACTION is
         * 1, so readTripInfo is code 1 and print is code 1 + 13 = 14. A client and a service built
         * with different numbering would silently dispatch to the wrong method.
         */
        static final int TRANSACTION_readTripInfo = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_readTaximeterData = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_readTaximeterParameter = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_writeFutureTariff = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_writeFixedPrice = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_writeTariffNumber = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_writeTips = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_writeDiscount = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_writeExtras = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_writeDriverNumber = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_writeTaxFunction = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_requestSessionId = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_flushTariff = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_print = IBinder.FIRST_CALL_TRANSACTION + 13;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface, called in
            // the same process, hand back this object instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an dalrotro.xtaximeter.ITaximeterCommandMaker interface,
         * generating a proxy if needed.
         */
        public static ITaximeterCommandMaker asInterface(IBinder obj) {
            // A null binder, such as one from a service connection that delivered nothing, yields
            // null instead of a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // A non-null result here means the binder is a Stub in this process, so calls can go
            // straight to it without parcelling; the instanceof check guards against a different
            // interface registered under the same token.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ITaximeterCommandMaker))) {
                return ((ITaximeterCommandMaker) iin);
            }
            // Each call here builds a new Proxy, so two calls with the same remote binder give two
            // distinct but equivalent objects.
            return new ITaximeterCommandMaker.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it is what gets handed to other processes.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads its arguments in the same order and with the same types that the
            // matching Proxy method wrote them.
            switch (code) {
                // This system query for the interface name is answered without enforceInterface,
                // because the caller sends no token with it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_readTripInfo: {
                    // The token is the first item a Proxy writes, so it must be checked and
                    // consumed before any argument is read. A mismatched token stops the call
                    // before the implementation runs.
                    data.enforceInterface(DESCRIPTOR);
                    final int infoId = data.readInt();
                    final byte[] bytes = this.readTripInfo(infoId);
                    // The status header must come before the payload, because Proxy calls
                    // readException before createByteArray; with the two writes swapped the client
                    // would misread the reply.
                    reply.writeNoException();
                    // A null array is written as a length of -1, and the Proxy's createByteArray
                    // turns that back into null.
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_readTaximeterData: {
                    data.enforceInterface(DESCRIPTOR);
                    final byte[] bytes = this.readTaximeterData();
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_readTaximeterParameter: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int written by the Proxy's writeInt comes straight back here, with no
                    // range check on this side.
                    final int parameterId = data.readInt();
                    final byte[] bytes = this.readTaximeterParameter(parameterId);
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_writeFutureTariff: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString returns null when the client wrote a null string, so
                    // implementations receive null rather than an empty string.
                    final String tariffParams = data.readString();
                    final byte[] bytes = this.writeFutureTariff(tariffParams);
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_writeFixedPrice: {
                    data.enforceInterface(DESCRIPTOR);
                    // The byte is read before the int because writeFixedPrice in Proxy writes them
                    // in that order; each value takes its own slot, so swapping the two reads
                    // would pair the wrong values.
                    final byte tariffNumber = data.readByte();
                    final int price = data.readInt();
                    final byte[] bytes = this.writeFixedPrice(tariffNumber, price);
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_writeTariffNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    final byte tariffNumber = data.readByte();
                    final byte[] bytes = this.writeTariffNumber(tariffNumber);
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_writeTips: {
                    data.enforceInterface(DESCRIPTOR);
                    final int price = data.readInt();
                    final byte[] bytes = this.writeTips(price);
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_writeDiscount: {
                    data.enforceInterface(DESCRIPTOR);
                    final int price = data.readInt();
                    final byte[] bytes = this.writeDiscount(price);
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_writeExtras: {
                    data.enforceInterface(DESCRIPTOR);
                    // The same byte-then-int order as writeFixedPrice, matching Proxy.writeExtras.
                    final byte number = data.readByte();
                    final int price = data.readInt();
                    final byte[] bytes = this.writeExtras(number, price);
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_writeDriverNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    final int driverNumber = data.readInt();
                    final byte[] bytes = this.writeDriverNumber(driverNumber);
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_writeTaxFunction: {
                    data.enforceInterface(DESCRIPTOR);
                    // This int is passed as writeTaxFunction's only argument, which the interface
                    // names tariffCorrect.
                    final int function = data.readInt();
                    final byte[] bytes = this.writeTaxFunction(function);
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_requestSessionId: {
                    // No arguments follow the token for this code, so only the token is consumed.
                    data.enforceInterface(DESCRIPTOR);
                    final byte[] bytes = this.requestSessionId();
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_flushTariff: {
                    data.enforceInterface(DESCRIPTOR);
                    final String tariffResult = data.readString();
                    final byte[] bytes = this.flushTariff(tariffResult);
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
                case TRANSACTION_print: {
                    data.enforceInterface(DESCRIPTOR);
                    // Both lines are read in order, first then second, matching the two
                    // writeString calls in Proxy.print.
                    final String line1 = data.readString();
                    final String line2 = data.readString();
                    final byte[] bytes = this.print(line1, line2);
                    reply.writeNoException();
                    reply.writeByteArray(bytes);
                    return true;
                }
            }
            // Codes not listed above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITaximeterCommandMaker {
            /**
             * The handle to the remote service; every call on this proxy goes through its transact
             * method.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote handle, not this proxy, lets the proxy be passed on to
                // other parties as the real binder.
                return this.mRemote;
            }

            /**
             * Interface token.
             *
             * @return The interface descriptor token for this class (ITaximeterCommandMaker).
             */
            public String getInterfaceDescriptor() {
                // Returns the same token that each method writes at the start of its request.
                return DESCRIPTOR;
            }

            @Override
            public byte[] writeFutureTariff(String tariffParams) throws RemoteException {
                // Both Parcels come from a shared pool and must be handed back. The finally block
                // recycles them whether transact succeeds, throws, or readException rethrows a
                // remote failure.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    // The token must come first, because onTransact checks it before reading any
                    // argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tariffParams);
                    // Flags 0 makes the call synchronous: the thread blocks until the service has
                    // filled in reply.
                    this.mRemote.transact(Stub.TRANSACTION_writeFutureTariff, data, reply, 0);
                    // If the service reported a failure, it is rethrown here; result is then never
                    // assigned, but the method leaves by throwing, so the return is never reached.
                    reply.readException();
                    // The array is read after the status, matching the order writeNoException then
                    // writeByteArray on the service side.
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] writeFixedPrice(byte tariffNumber, int price) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The byte then the int, the same order TRANSACTION_writeFixedPrice reads them
                    // in onTransact.
                    data.writeByte(tariffNumber);
                    data.writeInt(price);
                    this.mRemote.transact(Stub.TRANSACTION_writeFixedPrice, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] writeTariffNumber(byte tariffNumber) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the byte follows the token, as the writeTariffNumber case expects.
                    data.writeByte(tariffNumber);
                    this.mRemote.transact(Stub.TRANSACTION_writeTariffNumber, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] writeTips(int tipsPrice) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The value is sent unchanged; the service side reads it with readInt and
                    // passes it on.
                    data.writeInt(tipsPrice);
                    this.mRemote.transact(Stub.TRANSACTION_writeTips, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] writeDiscount(int discountPrice) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as one int, like writeTips, under its own transaction code.
                    data.writeInt(discountPrice);
                    this.mRemote.transact(Stub.TRANSACTION_writeDiscount, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] writeExtras(byte number, int extrasPrice) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The byte goes before the int; onTransact reads number first, then price.
                    data.writeByte(number);
                    data.writeInt(extrasPrice);
                    this.mRemote.transact(Stub.TRANSACTION_writeExtras, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] writeDriverNumber(int driverNumber) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as a plain int, matching the readInt in the writeDriverNumber case.
                    data.writeInt(driverNumber);
                    this.mRemote.transact(Stub.TRANSACTION_writeDriverNumber, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] writeTaxFunction(int tariffCorrect) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as an int that the service reads into a local named function before
                    // passing it to writeTaxFunction.
                    data.writeInt(tariffCorrect);
                    this.mRemote.transact(Stub.TRANSACTION_writeTaxFunction, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] requestSessionId() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    // Only the token is written, because this call takes no arguments.
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_requestSessionId, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] flushTariff(String tariffResult) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null string may be sent; the service then receives null from readString.
                    data.writeString(tariffResult);
                    this.mRemote.transact(Stub.TRANSACTION_flushTariff, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] print(String line1, String line2) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The order is line1 then line2; the service reads two strings in the same
                    // order, so swapping these writes swaps the lines the implementation sees.
                    data.writeString(line1);
                    data.writeString(line2);
                    this.mRemote.transact(Stub.TRANSACTION_print, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] readTripInfo(final int infoId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Code TRANSACTION_readTripInfo is FIRST_CALL_TRANSACTION itself, so a service
                    // built with different numbering would send this request to a different
                    // method.
                    data.writeInt(infoId);
                    this.mRemote.transact(Stub.TRANSACTION_readTripInfo, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] readTaximeterData() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    // Like requestSessionId, this sends only the token and relies on the reply for
                    // all its data.
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_readTaximeterData, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] readTaximeterParameter(int parameterId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The parameter id is the request's only argument; as with every method here,
                    // the returned array comes back through createByteArray and may be null.
                    data.writeInt(parameterId);
                    this.mRemote.transact(Stub.TRANSACTION_readTaximeterParameter, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

}
