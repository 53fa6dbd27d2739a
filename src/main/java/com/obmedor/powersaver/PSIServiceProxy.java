package com.obmedor.powersaver;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls a PSIService in another process through its binder, with the codes and the interface token
 * that PSIServiceStub.onTransact expects.
 */
final class PSIServiceProxy implements PSIService
{
    private final IBinder remote;

    PSIServiceProxy(final IBinder remote)
    {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder()
    {
        return remote;
    }

    @Override
    public final void start() throws RemoteException
    {
        transact(1);
    }

    @Override
    public final void stop() throws RemoteException
    {
        transact(2);
    }

    @Override
    public final void refresh() throws RemoteException
    {
        transact(3);
    }

    private void transact(final int code) throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try
        {
            data.writeInterfaceToken("com.obmedor.powersaver.PSIService");
            remote.transact(code, data, reply, 0);
            // Rethrows an exception that the service wrote in place of writeNoException.
            reply.readException();
        }
        finally
        {
            reply.recycle();
            data.recycle();
        }
    }
}
