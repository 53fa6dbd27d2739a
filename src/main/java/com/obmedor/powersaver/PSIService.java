/*
 * Binder interface of three no-argument remote calls, start, stop and refresh, each able to throw
 * RemoteException.
 */
package com.obmedor.powersaver;

import android.os.IInterface;
import android.os.RemoteException;

public interface PSIService extends IInterface {

	public abstract void start() throws RemoteException;

	public abstract void stop() throws RemoteException;

	public abstract void refresh() throws RemoteException;
}
