package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzbdp;

final class zzi extends Cast.zza {
    private zzab zzeti;
    private String zzetg;
    private String val$sessionId;

    /**
     * The last argument is ignored and zzeti is always null, so client.zza always receives null in
     * that position.
     */
    zzi(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient, String str, String str2, zzab ignored) {
        super(googleApiClient);
        this.zzetg = str;
        this.val$sessionId = str2;
        this.zzeti = null;
    }

    @Override
    public final void zza(zzbdp client) throws RemoteException {
        try {
            client.zza(this.zzetg, this.val$sessionId, this.zzeti, this);
        } catch (IllegalStateException e) {
            zzbj(2001);
        }
    }
}
