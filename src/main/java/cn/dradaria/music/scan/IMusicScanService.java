/*
 * Defines a Binder interface for controlling a music scan: start it, stop it, and set the list of
 * paths to scan. A client gets the interface from an IBinder through Stub.asInterface. In the same
 * process this returns the local Stub itself; otherwise it returns a Proxy. Each Proxy method
 * writes the interface token and its arguments, makes a blocking transact, and rethrows any
 * exception the remote side reported. Stub.onTransact checks the token, reads the arguments in the
 * same order, calls the matching abstract method and writes a no-exception reply, so the
 * transaction codes and argument order must stay the same on both sides.
 */
package cn.dradaria.music.scan;

import android.os.IBinder;
import android.os.RemoteException;

public interface IMusicScanService extends android.os.IInterface {

    public static abstract class Stub extends android.os.Binder implements cn.dradaria.music.scan.IMusicScanService {
        /**
         * The Proxy writes this token and enforceInterface checks it on the receiving side, so
         * client and service must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "cn.dradaria.music.scan.IMusicScanService";

        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION; renumbering any of them breaks calls
         * between builds that do not match.
         */
        static final int TRANSACTION_startScan = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_stopScan = (IBinder.FIRST_CALL_TRANSACTION + 1);
 
        static final int TRANSACTION_setScanPathList = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it and
            // asInterface skips the Proxy inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation when one is registered under
         * DESCRIPTOR, and a new Proxy wrapping the binder otherwise.
         */
        public static cn.dradaria.music.scan. IMusicScanService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }

            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof cn.dradaria.music.scan. IMusicScanService))) {
                return ((cn.dradaria.music.scan. IMusicScanService) iin);
            }

            return new cn.dradaria.music.scan. IMusicScanService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without running any method.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                
                case TRANSACTION_startScan: {
                    data.enforceInterface(DESCRIPTOR);
                    startScan();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_stopScan: {
                    data.enforceInterface(DESCRIPTOR);
                    stopScan();
                    reply.writeNoException();
                    return true;
                }
 
                case TRANSACTION_setScanPathList: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the list that Proxy.setScanPathList wrote with writeStringList.
                    java.util.List<String> pathList = data.createStringArrayList();
                    setScanPathList(pathList);
                    reply.writeNoException();
                    return true;
                }
              }
            // Codes this interface does not define fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMusicScanService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void startScan() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so it blocks until the service has
                    // written its reply.
                    mRemote.transact(Stub.TRANSACTION_startScan, _data, _reply, 0);
                    // Rethrows on the client any exception the service recorded in the reply.
                    _reply.readException();
                } finally {
                    // Recycling happens in finally, so both parcels go back to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopScan() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopScan, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setScanPathList(java.util.List<String> pathList) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(pathList);
                    mRemote.transact(Stub.TRANSACTION_setScanPathList, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
          }
    }

    public void startScan() throws android.os.RemoteException;
    
    public void stopScan() throws android.os.RemoteException;
    
    public void setScanPathList(java.util.List<String> pathList) throws android.os.RemoteException;
}
