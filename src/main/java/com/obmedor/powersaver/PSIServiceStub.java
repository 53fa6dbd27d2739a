/*
 * Server side of the PSIService binder: subclasses supply start, stop and refresh, and onTransact
 * dispatches incoming transaction codes 1, 2 and 3 to them. asInterface gives callers the object
 * itself when it lives in the same process and otherwise wraps the binder in PSIServiceProxy.
 */
package com.obmedor.powersaver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PSIServiceStub extends Binder
        implements PSIService
{
  public PSIServiceStub()
  {
    // Registering the descriptor lets queryLocalInterface find this object for callers in the same
    // process.
    attachInterface(this, "com.obmedor.powersaver.PSIService");
  }

  public static PSIService asInterface(IBinder binder)
  {
    PSIService service;
    if (binder == null)
      service = null;
    else
    {
      IInterface localInterface = binder.queryLocalInterface("com.obmedor.powersaver.PSIService");
      if ((localInterface != null) && ((localInterface instanceof PSIService)))
        service = (PSIService)localInterface;
      else
        service = new PSIServiceProxy(binder);
    }
    return service;
  }

  @Override
  public IBinder asBinder()
  {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException
  {
    boolean handled = true;
    switch (code)
    {
      case 1:
        // enforceInterface throws SecurityException if the caller wrote a different descriptor.
        data.enforceInterface("com.obmedor.powersaver.PSIService");
        start();
        reply.writeNoException();
        break;
      case 2:
        data.enforceInterface("com.obmedor.powersaver.PSIService");
        stop();
        reply.writeNoException();
        break;
      case 3:
        data.enforceInterface("com.obmedor.powersaver.PSIService");
        refresh();
        reply.writeNoException();
        break;
      // interface descriptor query
      case INTERFACE_TRANSACTION:
        reply.writeString("com.obmedor.powersaver.PSIService");
        break;
      default:
        // Unknown codes go to Binder, which returns false for them.
        handled = super.onTransact(code, data, reply, flags);
        break;
    }
    return handled;
  }
}
