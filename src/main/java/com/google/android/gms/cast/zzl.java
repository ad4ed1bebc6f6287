/*
 * Forwards sessionId to the client with this object as the callback, but first rejects a null or
 * empty id so the client is never called with one.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbea;

final class zzl extends zzbea {
    private String sessionId;

    zzl(Cast.CastApi.zza castApi, GoogleApiClient googleApiClient, String sessionId) {
        super(googleApiClient);
        this.sessionId = sessionId;
    }

    @Override
    public final void zza(zzbdp client) throws RemoteException {
        // TextUtils.isEmpty is true for null as well as empty, so a null sessionId also gets
        // status 2001 with this message.
        if (TextUtils.isEmpty(this.sessionId)) {
            setResult(zzb(new Status(2001, "IllegalArgument: sessionId cannot be null or empty", null)));
            return;
        }
        try {
            client.zza(this.sessionId, this);
        } catch (IllegalStateException e) {
            zzbj(2001);
        }
    }
}
