/*
 * A hand-written Binder interface in the usual AIDL shape. Stub runs on the serving side:
 * onTransact unpacks each incoming parcel and calls execute or registerClient on the subclass.
 * Proxy runs on the calling side and packs the same arguments into parcels for the remote binder.
 * asInterface joins the two, choosing between a direct local call and the Proxy. Both sides must
 * agree on the transaction codes, the descriptor token and the order of the fields in each parcel.
 */
package com.vivo.hybrid.main.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the platform's service: a client registers itself under its key, then sends
 * requests that are answered through that client.
 */
public interface IHybridServer extends IInterface {
    void execute(String clientKey, String request) throws RemoteException;

    void registerClient(String clientKey, IHybridClient client, int sdkVersion) throws RemoteException;

    /**
     * A subclass supplies execute and registerClient. The constructor attaches this object under
     * DESCRIPTOR, so queryLocalInterface finds it when the caller is in the same process.
     */
    abstract class Stub extends Binder implements IHybridServer {
        private static final String DESCRIPTOR = "com.vivo.hybrid.main.aidl.IHybridServer";
        static final int TRANSACTION_execute = 1;
        static final int TRANSACTION_registerClient = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the Stub itself comes back, and calls are plain Java calls with no
         * parceling. Otherwise the binder is wrapped in a Proxy. A null binder gives null.
         */
        public static IHybridServer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
                return iin instanceof IHybridServer ? (IHybridServer) iin : new Proxy(binder);
            }
        }

        /**
         * Each case must read the fields in exactly the order Proxy writes them. enforceInterface
         * rejects a parcel whose token is not DESCRIPTOR. Codes not handled here fall through to
         * Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_execute:
                    data.enforceInterface(DESCRIPTOR);
                    String clientKey = data.readString();
                    String request = data.readString();
                    this.execute(clientKey, request);
                    // An empty exception header lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerClient:
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    // The client arrives as a binder and is turned back into an IHybridClient, so
                    // the server can call into that client later.
                    IHybridClient client = IHybridClient.Stub.asInterface(data.readStrongBinder());
                    int sdkVersion = data.readInt();
                    this.registerClient(key, client, sdkVersion);
                    reply.writeNoException();
                    return true;
                // Answers a caller asking which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Holds the remote binder. Each call writes the token and arguments, transacts, then
         * checks the reply for an exception.
         */
        private static class Proxy implements IHybridServer {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void execute(String clientKey, String request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientKey);
                    _data.writeString(request);
                    // Flags 0 make the call synchronous: it waits for the reply. readException
                    // then rethrows any exception the serving side reported.
                    this.remote.transact(Stub.TRANSACTION_execute, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerClient(String clientKey, IHybridClient client, int sdkVersion)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientKey);
                    // A null client is sent as a null binder.
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    _data.writeInt(sdkVersion);
                    this.remote.transact(Stub.TRANSACTION_registerClient, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
