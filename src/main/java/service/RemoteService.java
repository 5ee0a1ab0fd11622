/*
 * Two calls, openUrl and disconnect, may throw RemoteException; adding and removing AdManager
 * listeners declares no checked exception.
 */
package service;

import android.os.RemoteException;

import manager.AdManager;

/** What a bound client may ask of ProxyService. */
public interface RemoteService {
    void openUrl(String url) throws RemoteException;

    void disconnect() throws RemoteException;

    void addListener(AdManager.Listener listener);

    void removeListener(AdManager.Listener listener);
}
