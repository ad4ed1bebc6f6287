/*
 * Calls client.zza with a fixed empty string and this object as the callback, mapping an
 * IllegalStateException to status 2001.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbea;

final class zzk extends zzbea {
    zzk(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    public final void zza(zzbdp client) throws RemoteException {
        try {
            // The string argument is a constant, so callers cannot change it.
            client.zza("", this);
        } catch (IllegalStateException e) {
            zzbj(2001);
        }
    }
}
