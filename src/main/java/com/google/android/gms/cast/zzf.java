/*
 * Passes a namespace and a message string to the client, with this object as the callback. An
 * argument or state rejection from the client is reported as status 2001 through zzbj.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbea;

final class zzf extends zzbea {
    private String namespace;
    private String message;

    zzf(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient, String namespace, String message) {
        super(googleApiClient);
        this.namespace = namespace;
        this.message = message;
    }

    @Override
    public final void zza(zzbdp client) throws RemoteException {
        try {
            // No check is made here, so null or empty strings reach client.zza unchanged.
            client.zza(this.namespace, this.message, this);
        } catch (IllegalArgumentException e) {
            zzbj(2001);
        } catch (IllegalStateException e2) {
            zzbj(2001);
        }
    }
}
