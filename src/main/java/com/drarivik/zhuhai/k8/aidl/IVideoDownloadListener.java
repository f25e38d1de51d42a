/*
 * Defines a Binder callback contract through which one side reports download lifecycle events
 * (query finished, prepare, start, progress, finish, delete, pause, resume) for an item keyed by a
 * string, and the other side receives them. Proxy turns each call into a Parcel carrying the
 * interface token and the arguments, then sends it with a transaction code. Stub.onTransact checks
 * the token, reads the arguments back in the same order and dispatches to the matching abstract
 * method. Stub.asInterface picks between the local object and a Proxy, so callers use the same
 * interface in or across processes.
 */
package com.drarivik.zhuhai.k8.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every callback takes the item's identifier first; the rest of the arguments describe that item's
 * current download state.
 */
public interface IVideoDownloadListener extends IInterface {
    public void onQueryFinish(String identify) throws RemoteException;

    public void onPrepare(String identify) throws RemoteException;

    public void onStart(String identify, long total_size) throws RemoteException;

    /**
     * progress is passed alongside the two sizes rather than derived here, so the receiver gets
     * whatever value the sender computed.
     */
    public void onProgress(String identify, long download_size, long total_size, float progress) throws RemoteException;

    public void onFinish(String identify, int status) throws RemoteException;


    public void onDelete(String identify, int status) throws RemoteException;
    public void onPaused(String indentify, int paused_code) throws RemoteException;
    public void onResume(String identify, int error_code) throws RemoteException;


    /**
     * Subclass and implement the callbacks to receive events; the Binder machinery calls
     * onTransact, which forwards to those methods.
     */
    public static abstract class Stub extends Binder implements IVideoDownloadListener {
        /**
         * Both sides must use this exact string, since enforceInterface rejects a Parcel whose
         * leading token differs.
         */
        private static final String DESCRIPTOR = "com.drarivik.zhuhai.k8.aidl.IVideoDownloadListener";
        /**
         * Codes 1 to 8 are shared by Proxy and onTransact; changing one on only one side would
         * route a call to the wrong method.
         */
        static final int TRANSACTION_onQueryFinish = 1;
        static final int TRANSACTION_onPrepare = 2;
        static final int TRANSACTION_onStart = 3;
        static final int TRANSACTION_onProgress = 4;
        static final int TRANSACTION_onFinish = 5;
        static final int TRANSACTION_onDelete = 6;
        static final int TRANSACTION_onPaused = 7;
        static final int TRANSACTION_onResume = 8;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when caller and implementation share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it is local, and otherwise a
         * Proxy that marshals calls across the Binder.
         */
        public static IVideoDownloadListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IVideoDownloadListener) {
                return (IVideoDownloadListener) iInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads fields in exactly the order Proxy wrote them and writes nothing to
         * reply, because the calls are sent one-way.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String _arg0 = null;
            long _arg1;
            switch (code) {
                case TRANSACTION_onQueryFinish /*1*/:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    onQueryFinish(_arg0);
                    return true;
                case TRANSACTION_onPrepare /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    onPrepare(_arg0);
                    return true;
                case TRANSACTION_onStart /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    _arg1 = data.readLong();
                    onStart(_arg0, _arg1);
                    return true;
                case TRANSACTION_onProgress /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Order is string, download_size, total_size, then progress; swapping the two
                    // long reads would swap the sizes silently, since both are longs.
                    String _arg02 = data.readString();
                    long _arg12 = data.readLong();
                    _arg1 = data.readLong();
                    onProgress(_arg02, _arg12, _arg1, data.readFloat());
                    return true;
                case TRANSACTION_onFinish /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    onFinish(_arg0, data.readInt());
                    return true;
                case TRANSACTION_onDelete /*6*/:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    onDelete(_arg0, data.readInt());
                    return true;
                case TRANSACTION_onPaused /*7*/:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    onPaused(_arg0, data.readInt());
                    return true;
                case TRANSACTION_onResume /*8*/:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    onResume(_arg0, data.readInt());
                    return true;
                // The standard Binder code for asking which interface this object implements; it
                // answers with DESCRIPTOR.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling instead of being treated as a
                    // callback.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IVideoDownloadListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onQueryFinish(String identify) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(identify);
                    // The flags value 1 equals IBinder.FLAG_ONEWAY, so transact does not block for
                    // a result, and the reply Parcel is null.
                    this.mRemote.transact(TRANSACTION_onQueryFinish, _data, null, TRANSACTION_onQueryFinish);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws RemoteException.
                    _data.recycle();
                }
            }

            public void onPrepare(String identify) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(identify);
                    this.mRemote.transact(TRANSACTION_onPrepare, _data, null, TRANSACTION_onQueryFinish);
                } finally {
                    _data.recycle();
                }
            }

            public void onStart(String identify, long total_size) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(identify);
                    _data.writeLong(total_size);
                    this.mRemote.transact(TRANSACTION_onStart, _data, null, TRANSACTION_onQueryFinish);
                } finally {
                    _data.recycle();
                }
            }

            public void onProgress(String identify, long download_size, long total_size, float progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(identify);
                    _data.writeLong(download_size);
                    _data.writeLong(total_size);
                    _data.writeFloat(progress);
                    // Write order here must match the reads in onTransact case 4: identify,
                    // download_size, total_size, progress.
                    this.mRemote.transact(TRANSACTION_onProgress, _data, null, TRANSACTION_onQueryFinish);
                } finally {
                    _data.recycle();
                }
            }

            public void onFinish(String identify, int error_code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(identify);
                    // The int goes in after the identifier, matching the single readInt in
                    // onTransact case 5.
                    _data.writeInt(error_code);
                    this.mRemote.transact(TRANSACTION_onFinish, _data, null, TRANSACTION_onQueryFinish);
                } finally {
                    _data.recycle();
                }
            }

            public void onDelete(String identify, int error_code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(identify);
                    _data.writeInt(error_code);
                    this.mRemote.transact(TRANSACTION_onDelete, _data, null, TRANSACTION_onQueryFinish);
                } finally {
                    _data.recycle();
                }
            }
            public void onPaused(String identify, int error_code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(identify);
                    _data.writeInt(error_code);
                    this.mRemote.transact(TRANSACTION_onPaused, _data, null, TRANSACTION_onQueryFinish);
                } finally {
                    _data.recycle();
                }
            }

            public void onResume(String identify, int error_code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(identify);
                    _data.writeInt(error_code);
                    this.mRemote.transact(TRANSACTION_onResume, _data, null, TRANSACTION_onQueryFinish);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
