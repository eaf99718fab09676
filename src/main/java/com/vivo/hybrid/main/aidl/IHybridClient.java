/*
 * Binder interface through which a remote side reports request results back to a client, either as
 * a code and message string or as a code and Bundle. The Stub decodes incoming transactions and
 * calls the implementation's callback methods. The Proxy, handed out by asInterface for a binder
 * in another process, packs the arguments into a Parcel in the same order and sends them
 * synchronously. Both sides must agree on the descriptor, the transaction codes and the argument
 * order.
 */
package com.vivo.hybrid.main.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHybridClient extends IInterface {
    void callback(String requestJson, int responseCode, String message) throws RemoteException;

    void callbacks(String requestJson, int responseCode, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IHybridClient {
        /**
         * The Proxy writes this as the interface token and the Stub checks it with
         * enforceInterface, so both sides must use the identical string.
         */
        private static final String DESCRIPTOR = "com.vivo.hybrid.main.aidl.IHybridClient";
        static final int TRANSACTION_callback = 1;
        static final int TRANSACTION_callbacks = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder living in this process answers queryLocalInterface with the Stub itself, which
         * is returned directly so calls skip parceling. Any other binder is wrapped in a Proxy
         * that marshals each call.
         */
        public static IHybridClient asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof IHybridClient ? (IHybridClient) iin : new Proxy(binder);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_callback:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order: requestJson, responseCode, message.
                    String requestJson = data.readString();
                    int responseCode = data.readInt();
                    String message = data.readString();
                    this.callback(requestJson, responseCode, message);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_callbacks:
                    data.enforceInterface(DESCRIPTOR);
                    String bundleRequestJson = data.readString();
                    int bundleResponseCode = data.readInt();
                    Bundle bundle;
                    // Reads the presence flag the Proxy writes before the Bundle; only a non-zero
                    // flag means Bundle data follows in the parcel.
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }

                    this.callbacks(bundleRequestJson, bundleResponseCode, bundle);
                    reply.writeNoException();
                    return true;
                // Answers the framework's descriptor query so callers can check which interface
                // this binder implements.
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

        private static class Proxy implements IHybridClient {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void callback(String requestJson, int responseCode, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(requestJson);
                    _data.writeInt(responseCode);
                    _data.writeString(message);
                    // Flags 0 make this a blocking two-way call, and readException then rethrows
                    // any exception the remote side recorded. The finally block returns both
                    // parcels to the pool whether or not that happens.
                    this.remote.transact(Stub.TRANSACTION_callback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void callbacks(String requestJson, int responseCode, Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(requestJson);
                    _data.writeInt(responseCode);
                    // 1 marks a present Bundle, 0 a null one
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.remote.transact(Stub.TRANSACTION_callbacks, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
