/*
 * Asks the client to launch the application named by applicationId, using new LaunchOptions with
 * relaunch disabled. An IllegalStateException becomes status 2001.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzbdp;

final class zzg extends Cast.zza {
    private String applicationId;

    zzg(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient, String applicationId) {
        super(googleApiClient);
        this.applicationId = applicationId;
    }

    @Override
    public final void zza(zzbdp client) throws RemoteException {
        try {
            LaunchOptions launchOptions = new LaunchOptions();
            // With false fixed here, this request cannot ask for a relaunch, while zzh forwards
            // options chosen by the caller.
            launchOptions.setRelaunchIfRunning(false);
            client.zza(this.applicationId, launchOptions, this);
        } catch (IllegalStateException e) {
            zzbj(2001);
        }
    }
}
