/*
 * Binder IPC contract for a download service. A Stub is extended by the service, and a Proxy is
 * what asInterface gives a client in another process. A Proxy call writes the interface token and
 * the arguments into a Parcel, sends them with its transaction code and waits for the reply. The
 * Stub's onTransact checks the token, reads the arguments in the same order, calls the service's
 * implementation and writes back the result. Both sides must agree on the descriptor, the codes
 * and the argument order, so any change to one method must be made in the interface, onTransact
 * and Proxy together.
 */
package com.drarivik.zhuhai.k8.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Commands to the download service. Every call is two-way and returns an int; an exception thrown
 * by the service comes back to the caller through the reply Parcel.
 */
public interface IOfflineVideoManager extends IInterface {
    /**
     * The listener travels as a binder, so a service in another process receives a proxy for it
     * and can call back across processes.
     */
    public int registerDownloadListener(IVideoDownloadListener cb) throws RemoteException;

    public int unregisterDownloadListener() throws RemoteException;

    public int download(String video_id, String url, String vsTag, String name, int tsid) throws RemoteException;

    public int pause(String video_id) throws RemoteException;

    public int resume(String video_id, String tsid) throws RemoteException;

    public int resume_all() throws RemoteException;

    public int delete(String video_id) throws RemoteException;

    public int hasRunningTask() throws RemoteException;

    public int startForegroundCompatWhenRequired() throws RemoteException;

    public int stopForegroundCompat() throws RemoteException;

    public int queryAllCacheVideos() throws RemoteException;

    /**
     * The service subclasses Stub and implements the interface methods. Calls from other processes
     * reach them through onTransact on a binder thread, while same-process callers call them
     * directly.
     */
    public static abstract class Stub extends Binder implements IOfflineVideoManager {
        /**
         * Every Proxy call writes this as the interface token, enforceInterface in onTransact
         * checks it, and queryLocalInterface matches on it, so it must be identical on both sides.
         */
        private static final String DESCRIPTOR = "com.drarivik.zhuhai.k8.aidl.IOfflineVideoManager";
        /**
         * These codes identify each method on the wire. The Proxy and onTransact must use the same
         * number for a method, or a call runs the wrong handler.
         */
        static final int TRANSACTION_registerDownloadListener = 1;
        static final int TRANSACTION_unregisterDownloadListener = 2;
        static final int TRANSACTION_download = 3;
        static final int TRANSACTION_pause = 4;
        static final int TRANSACTION_resume = 5;
        static final int TRANSACTION_resume_all = 6;
        static final int TRANSACTION_delete = 7;
        static final int TRANSACTION_hasRunningTask = 8;
        static final int TRANSACTION_startForegroundCompatWhenRequired = 9;
        static final int TRANSACTION_stopForegroundCompat = 10;
        static final int TRANSACTION_queryAllCacheVideos = 11;

        /**
         * attachInterface registers this object under DESCRIPTOR so that queryLocalInterface finds
         * it in the same process, which lets asInterface skip the Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process the local object is returned and calls run
         * directly, with no parceling. Across processes a Proxy wraps the binder.
         */
        public static IOfflineVideoManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns non-null only when the binder is a local object
            // registered under this descriptor.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IOfflineVideoManager) {
                return (IOfflineVideoManager) iInterface;
            }
            // A binder from another process is wrapped in a new Proxy each time asInterface is
            // called.
            return new Proxy(binder);
        }

        /**
         * The Stub is itself the Binder, so it returns this; the Proxy returns the remote binder
         * it wraps instead.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads arguments in exactly the order the Proxy wrote them, then writes "no exception"
         * and the int result to reply.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int _result;
            // Each case handles one transaction code and returns true after writing the reply.
            switch (code) {
                case TRANSACTION_registerDownloadListener /*1*/: {
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // SecurityException on a mismatch, so a parcel meant for another interface is
                    // rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder gives a null listener, and a binder from another process is
                    // wrapped in a listener proxy.
                    IVideoDownloadListener _cb = IVideoDownloadListener.Stub.asInterface(data.readStrongBinder());
                    _result = registerDownloadListener(_cb);
                    // writeNoException must come before writeInt because the Proxy reads the
                    // exception header before the int; swapping them would misread the result.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Returning true tells Binder the code was handled and the reply is filled.
                    return true;
                }
                case TRANSACTION_unregisterDownloadListener /*2*/: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = unregisterDownloadListener();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_download /*3*/: {
                    data.enforceInterface(DESCRIPTOR);
                    // The read order must match Proxy.download exactly: video_id, url, vsTag,
                    // name, then tsid. A Parcel carries no field names, so swapping two strings
                    // would silently fill the wrong parameters.
                    String _video_id = data.readString();
                    String _url = data.readString();
                    String _vsTag = data.readString();
                    String _name = data.readString();
                    int _tsid = data.readInt();
                    _result = download(_video_id, _url, _vsTag, _name, _tsid);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_pause /*4*/: {
                    data.enforceInterface(DESCRIPTOR);
                    String _video_id = data.readString();
                    _result = pause(_video_id);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_resume /*5*/: {
                    data.enforceInterface(DESCRIPTOR);
                    String _video_id = data.readString();
                    // Here tsid is read as a String, which matches writeString in Proxy.resume;
                    // reading it with readInt would misread the parcel.
                    String _tsid = data.readString();
                    _result = resume(_video_id, _tsid);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_resume_all /*6*/: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = resume_all();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_delete /*7*/: {
                    data.enforceInterface(DESCRIPTOR);
                    String _video_id = data.readString();
                    _result = delete(_video_id);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_hasRunningTask /*8*/: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = hasRunningTask();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startForegroundCompatWhenRequired /*9*/: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = startForegroundCompatWhenRequired();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopForegroundCompat /*10*/: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = stopForegroundCompat();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_queryAllCacheVideos /*11*/: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = queryAllCacheVideos();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // This is IBinder.INTERFACE_TRANSACTION.
                case 1598968902:
                    // A descriptor query carries no interface token, so nothing is enforced here
                    // and no exception header is written.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling, which deals with
                    // the system's own codes and returns false otherwise.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IOfflineVideoManager {
            /**
             * The remote service's binder, through which every call goes.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same descriptor the Stub registers, so both ends report one name.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public int registerDownloadListener(IVideoDownloadListener cb) throws RemoteException {
                // Both parcels come from a shared pool and are returned by recycle in finally,
                // even when transact or readException throws. A Parcel must not be used after it
                // is recycled.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null listener is sent as a null binder, which the Stub turns back into
                    // null.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // Flags 0 makes the call two-way, so transact blocks until the service has
                    // written the reply.
                    this.mRemote.transact(TRANSACTION_registerDownloadListener, _data, _reply, 0);
                    // readException rethrows any exception the service recorded in the reply, and
                    // the int is read only when there is none.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // The result is copied out of the parcel inside try, so returning it after the
                // parcels are recycled is valid.
                return _result;
            }

            public int unregisterDownloadListener() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // No arguments follow the token, and the Stub reads none.
                    this.mRemote.transact(TRANSACTION_unregisterDownloadListener, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int download(String video_id, String url, String vsTag, String name, int tsid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // These are written in the order onTransact reads them. A null string is
                    // written as null and read back as null.
                    _data.writeString(video_id);
                    _data.writeString(url);
                    _data.writeString(vsTag);
                    _data.writeString(name);
                    // In download tsid is sent as an int, while resume sends its tsid as a String.
                    _data.writeInt(tsid);
                    this.mRemote.transact(TRANSACTION_download, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Every Proxy method repeats the same steps: obtain the parcels, write the token and
             * arguments, transact, read the exception and then the result, and recycle.
             */
            public int pause(String video_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(video_id);
                    this.mRemote.transact(TRANSACTION_pause, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int resume(String video_id, String tsid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(video_id);
                    // tsid is sent as a String here, matched by readString in the Stub.
                    _data.writeString(tsid);
                    this.mRemote.transact(TRANSACTION_resume, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int resume_all() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_resume_all, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int delete(String video_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(video_id);
                    this.mRemote.transact(TRANSACTION_delete, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int hasRunningTask() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // As with every method here, the calling thread waits for the service's reply,
                    // including any time the service spends inside the method.
                    this.mRemote.transact(TRANSACTION_hasRunningTask, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int startForegroundCompatWhenRequired() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_startForegroundCompatWhenRequired, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int stopForegroundCompat() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_stopForegroundCompat, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int queryAllCacheVideos() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_queryAllCacheVideos, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
