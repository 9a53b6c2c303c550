/*
 * Declares a binder interface for asking a remote service which accounts it holds and whether a
 * given account is anonymous. It also holds the two sides of that call. Callers get an IS3OService
 * from asInterface: either the service object itself when it lives in the same process, or a Proxy
 * that packs arguments into a Parcel and sends them over the IBinder. On the service side,
 * onTransact unpacks the Parcel, calls the real implementation and writes the reply. Both sides
 * must agree on the descriptor string, the transaction codes and the order in which values are
 * written and read.
 */
package com.samsung.lib.s3o.aidl;

import android.accounts.Account;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IS3OService extends IInterface {
    Account[] getAccounts() throws RemoteException;

    boolean isAnonymous(Account account) throws RemoteException;

    public static abstract class Stub extends Binder implements IS3OService {
        /**
         * Proxy.getInterfaceDescriptor, Stub's constructor and every transaction repeat this
         * literal string rather than use the constant, so any rename must change every copy
         * together.
         */
        private static final String DESCRIPTOR = "com.samsung.lib.s3o.aidl.IS3OService";
        /**
         * Proxy and onTransact match calls by these codes, so the numbers must stay the same on
         * both ends and must not clash with each other.
         */
        static final int TRANSACTION_getAccounts = 1;
        static final int TRANSACTION_isAnonymous = 2;

        public Stub() {
            attachInterface(this, "com.samsung.lib.s3o.aidl.IS3OService");
        }

        private static class Proxy implements IS3OService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.samsung.lib.s3o.aidl.IS3OService";
            }

            /**
             * The reply is read in the order onTransact writes it: the exception header first,
             * then a typed Account array that may be null.
             */
            public Account[] getAccounts() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.samsung.lib.s3o.aidl.IS3OService");
                    this.mRemote.transact(Stub.TRANSACTION_getAccounts, _data, _reply, 0);
                    // If the service side threw an exception that Parcel can carry, it is thrown
                    // again here, before any result is read.
                    _reply.readException();
                    Account[] _result = _reply.createTypedArray(Account.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isAnonymous(Account account) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.samsung.lib.s3o.aidl.IS3OService");
                    // An int flag of 1 or 0 is written before the account so the other side can
                    // tell a null Account from one that was sent.
                    if (account != null) {
                        _data.writeInt(1);
                        account.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(Stub.TRANSACTION_isAnonymous, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int from the reply means true. For example, a reply of 1 keeps
                    // the initial true, and a reply of 0 turns it to false.
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * A null binder gives null. A binder whose local interface is already an IS3OService is
         * returned directly, which avoids marshalling. Any other binder is wrapped in a new Proxy.
         */
        public static IS3OService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.samsung.lib.s3o.aidl.IS3OService");
            if (iin == null || !(iin instanceof IS3OService)) {
                return new Proxy(obj);
            }
            return (IS3OService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * The request Parcel is read in the same order Proxy wrote it. enforceInterface rejects a
         * request whose token does not match the descriptor. Codes not handled here go to Binder's
         * default handling, and its result is returned.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean z = false;
            Account _arg0;
            boolean _result;
            switch (code) {
                case TRANSACTION_getAccounts:
                    data.enforceInterface("com.samsung.lib.s3o.aidl.IS3OService");
                    Account[] _result2 = getAccounts();
                    reply.writeNoException();
                    reply.writeTypedArray(_result2, 1);
                    break;
                case TRANSACTION_isAnonymous:
                    data.enforceInterface("com.samsung.lib.s3o.aidl.IS3OService");
                    if (data.readInt() != 0) {
                        _arg0 = Account.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    _result = isAnonymous(_arg0);
                    reply.writeNoException();
                    if (_result) {
                        z = true;
                    }
                    reply.writeInt(z ? 1 : 0);
                    break;
                // Answers the standard request for the descriptor, so a remote caller can check
                // which interface this binder provides.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.samsung.lib.s3o.aidl.IS3OService");
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }
    }
}
