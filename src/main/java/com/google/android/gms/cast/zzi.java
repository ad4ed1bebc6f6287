package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzbdp;

final class zzi extends Cast.zza {
    private zzab joinOptions;
    private String applicationId;
    private String sessionId;

    /**
     * The last argument is ignored and joinOptions is always null, so client.zza always
     * receives null in that position.
     */
    zzi(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient, String applicationId, String sessionId, zzab ignored) {
        super(googleApiClient);
        this.applicationId = applicationId;
        this.sessionId = sessionId;
        this.joinOptions = null;
    }

    @Override
    public final void zza(zzbdp client) throws RemoteException {
        try {
            client.zza(this.applicationId, this.sessionId, this.joinOptions, this);
        } catch (IllegalStateException e) {
            zzbj(2001);
        }
    }
}
