package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzbdp;

final class zzg extends Cast.zza {
    private String zzetg;

    zzg(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient, String str) {
        super(googleApiClient);
        this.zzetg = str;
    }

    @Override
    public final void zza(zzbdp client) throws RemoteException {
        try {
            // Relaunch is turned off, so this call never asks the receiver to restart an
            // application that is already running.
            LaunchOptions launchOptions = new LaunchOptions();
            launchOptions.setRelaunchIfRunning(false);
            client.zza(this.zzetg, launchOptions, this);
        } catch (IllegalStateException e) {
            zzbj(2001);
        }
    }
}
