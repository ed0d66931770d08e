/*
 * Turns an IBinder into a zze. A null binder gives null, and a binder whose local interface
 * already implements zze is returned as it is. Any other binder is wrapped in a new zzg.
 * Subclasses supply getId, zzb and zzc, and each of them may throw RemoteException.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public abstract class zzf extends zzb implements zze {
    public static zze zza(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("mixroot_com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (queryLocalInterface instanceof zze) {
            return (zze) queryLocalInterface;
        }
        return new zzg(iBinder);
    }

    @Override
    public abstract String getId() throws RemoteException;

    @Override
    public abstract boolean zzb(boolean flag) throws RemoteException;

    @Override
    public abstract boolean zzc() throws RemoteException;
}
