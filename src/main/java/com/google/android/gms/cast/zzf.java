package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbea;

final class zzf extends zzbea {
    private String zzetf;
    private String val$message;

    zzf(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient, String str, String str2) {
        super(googleApiClient);
        this.zzetf = str;
        this.val$message = str2;
    }

    @Override
    public final void zza(zzbdp client) throws RemoteException {
        try {
            client.zza(this.zzetf, this.val$message, this);
        } catch (IllegalArgumentException e) {
            zzbj(2001);
        } catch (IllegalStateException e2) {
            zzbj(2001);
        }
    }
}
