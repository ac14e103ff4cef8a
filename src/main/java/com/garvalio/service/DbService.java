/*
 * Carries the three calls of DbService across a Binder boundary. The Stub receives them in the
 * service's process and the Proxy sends them from a client's process. Each call is one transaction
 * whose code picks the method. The request starts with the interface token and, for read only, the
 * buffer length. The reply carries an exception marker and then the result. A reader calls
 * getSize, then read until it returns 0 or less, then close.
 */
package com.garvalio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The database of the app's other edition, read through its bound service: the file's size, then
 * its bytes chunk by chunk (read returns the count, 0 or less at the end), then close. Written as
 * the AIDL compiler writes "long getSize(); int read(out byte[] buffer); void close();".
 */
public interface DbService extends IInterface {

    long getSize() throws RemoteException;

    int read(byte[] buffer) throws RemoteException;

    void close() throws RemoteException;

    abstract class Stub extends Binder implements DbService {
        private static final String DESCRIPTOR = "com.garvalio.service.DbService";
        /**
         * The three codes are consecutive from GET_SIZE to CLOSE, and the range check in
         * onTransact relies on that order, so a new method needs the next code after CLOSE.
         */
        private static final int GET_SIZE = FIRST_CALL_TRANSACTION;
        private static final int READ = FIRST_CALL_TRANSACTION + 1;
        private static final int CLOSE = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service itself when bound in this process, else a proxy that calls it. */
        public static DbService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof DbService ? (DbService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any other code, such as a ping or dump transaction, goes to Binder's own handling.
            if (code < GET_SIZE || code > CLOSE) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a request whose token names another interface before any method runs.
            data.enforceInterface(DESCRIPTOR);
            if (code == GET_SIZE) {
                long size = getSize();
                reply.writeNoException();
                reply.writeLong(size);
            } else if (code == READ) {
                // The server makes its own buffer of the length the client sent. For example, a
                // client buffer of 4096 arrives as 4096, and read may fill 1000 of those bytes.
                byte[] buffer = new byte[data.readInt()];
                int count = read(buffer);
                reply.writeNoException();
                reply.writeInt(count);
                // The whole buffer travels whatever the count, so the client only keeps its first
                // count bytes.
                reply.writeByteArray(buffer);
            } else {
                close();
                reply.writeNoException();
            }
            return true;
        }

        private static class Proxy implements DbService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public long getSize() throws RemoteException {
                Parcel reply = call(GET_SIZE, -1);
                try {
                    return reply.readLong();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int read(byte[] buffer) throws RemoteException {
                Parcel reply = call(READ, buffer.length);
                try {
                    int count = reply.readInt();
                    // Copies the reply into the caller's array, which needs the same length the
                    // server sent, here always buffer.length.
                    reply.readByteArray(buffer);
                    return count;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                // The call returns no value, so its reply is recycled at once.
                call(CLOSE, -1).recycle();
            }

            /** The reply of the call, its exception read; length, when not negative, goes first. */
            private Parcel call(int code, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // GET_SIZE and CLOSE pass -1, so their requests carry only the token.
                    if (length >= 0) {
                        data.writeInt(length);
                    }
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote instead of the no-exception marker.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // Recycled here because the caller never receives it; on success the caller
                    // owns the reply and must recycle it.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
