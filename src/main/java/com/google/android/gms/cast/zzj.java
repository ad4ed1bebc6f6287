/*
 * Makes a single client call, zzb, passing only this object as the callback. An
 * IllegalStateException thrown during the call is reported as status 2001 through zzbj.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbea;

final class zzj extends zzbea {
    zzj(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    public final void zza(zzbdp client) throws RemoteException {
        try {
            client.zzb(this);
        } catch (IllegalStateException e) {
            zzbj(2001);
        }
    }
}
