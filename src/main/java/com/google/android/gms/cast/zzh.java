package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzbdp;

final class zzh extends Cast.zza {
    private String zzetg;
    private LaunchOptions zzeth;

    zzh(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient, String str, LaunchOptions launchOptions) {
        super(googleApiClient);
        this.zzetg = str;
        this.zzeth = launchOptions;
    }

    @Override
    public final void zza(zzbdp client) throws RemoteException {
        // The caller's LaunchOptions are passed unchanged. IllegalStateException is reported as
        // status 2001, and RemoteException propagates.
        try {
            client.zza(this.zzetg, this.zzeth, this);
        } catch (IllegalStateException e) {
            zzbj(2001);
        }
    }
}
