/*
 * Works like zzg but forwards the caller's LaunchOptions unchanged, so relaunch follows whatever
 * those options hold. The client gets this object as the callback, and an IllegalStateException is
 * reported as status 2001.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzbdp;

final class zzh extends Cast.zza {
    private String applicationId;
    private LaunchOptions launchOptions;

    zzh(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient, String applicationId, LaunchOptions launchOptions) {
        super(googleApiClient);
        this.applicationId = applicationId;
        this.launchOptions = launchOptions;
    }

    @Override
    public final void zza(zzbdp client) throws RemoteException {
        try {
            // launchOptions is not checked for null here.
            client.zza(this.applicationId, this.launchOptions, this);
        } catch (IllegalStateException e) {
            zzbj(2001);
        }
    }
}
