/*
 * Binder contract with the headset's user-center service, made of the interface, a server-side
 * stub and a client proxy. asInterface hands back the stub itself when the binder lives in this
 * process, and otherwise a Proxy. Each Proxy call writes the DESCRIPTOR token and sends one
 * transaction code. The stub's onTransact checks that token, runs the method, writes an empty
 * exception header and then the result. The Proxy reads the header first and the value after it,
 * so both sides must agree on codes, descriptor and this field order.
 */
package com.cyvarel.loginpaysdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The bound-service interface of the headset's user-center app, in the form aidl generates.
 */
public interface PicoSsoService extends IInterface {

    /**
     * 1 when the user center can hand over a token.
     */
    int getClientType() throws RemoteException;

    String getPackageName() throws RemoteException;

    /**
     * The user center's login activity.
     */
    String getActivityName() throws RemoteException;

    /**
     * "token&scope" of the signed-in user; nothing before the "&" when no user is signed in.
     */
    String getUserToken() throws RemoteException;

    abstract class PicoSsoServiceStub extends Binder implements PicoSsoService {
        /**
         * Both sides write or check this token on each call; a different string on either side
         * makes enforceInterface throw a SecurityException.
         */
        private static final String DESCRIPTOR = "com.cyvarel.loginpaysdk.aidl.PicoSsoService";
        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order, 0 to 3 above it;
         * reordering them on one side only would route calls to the wrong method.
         */
        static final int TRANSACTION_getClientType = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getPackageName = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getActivityName = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getUserToken = IBinder.FIRST_CALL_TRANSACTION + 3;

        public PicoSsoServiceStub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it for calls within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the service runs in this process, else a proxy over the binder.
         */
        public static PicoSsoService asInterface(IBinder obj) {
            // A null binder, for example before the service is connected, gives null rather than a
            // proxy.
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PicoSsoService) {
                return (PicoSsoService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The system's interface query is answered with the descriptor and no header,
                // without checking a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getClientType:
                    data.enforceInterface(DESCRIPTOR);
                    int clientType = getClientType();
                    // The empty exception header goes first, because Proxy.transact calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeInt(clientType);
                    return true;
                case TRANSACTION_getPackageName:
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = getPackageName();
                    reply.writeNoException();
                    reply.writeString(packageName);
                    return true;
                case TRANSACTION_getActivityName:
                    data.enforceInterface(DESCRIPTOR);
                    String activityName = getActivityName();
                    reply.writeNoException();
                    reply.writeString(activityName);
                    return true;
                case TRANSACTION_getUserToken:
                    data.enforceInterface(DESCRIPTOR);
                    String userToken = getUserToken();
                    reply.writeNoException();
                    reply.writeString(userToken);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling, which reports them as not
                    // handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements PicoSsoService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getClientType() throws RemoteException {
                Parcel reply = transact(TRANSACTION_getClientType);
                try {
                    // Only one int follows the header for this call.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getPackageName() throws RemoteException {
                return transactForString(TRANSACTION_getPackageName);
            }

            @Override
            public String getActivityName() throws RemoteException {
                return transactForString(TRANSACTION_getActivityName);
            }

            @Override
            public String getUserToken() throws RemoteException {
                return transactForString(TRANSACTION_getUserToken);
            }

            private String transactForString(int code) throws RemoteException {
                Parcel reply = transact(code);
                try {
                    // The string can be null if the service returned null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Sends the call; the reply comes back positioned after the exception header.
             */
            private Parcel transact(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the header, so an error
                    // never reaches the readers as a value.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the caller never receives the reply parcel, so it is recycled
                    // here; on success the caller recycles it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on every path, once the transaction is sent
                    // or has failed.
                    data.recycle();
                }
            }
        }
    }
}
