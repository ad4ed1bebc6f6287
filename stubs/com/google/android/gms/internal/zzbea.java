// Stand-in for the Cast SDK's internal zzbea: a request run against the Cast client (zzbdp) that
// completes once with a Result.
package com.google.android.gms.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class zzbea {
    private Result result;

    protected zzbea(GoogleApiClient googleApiClient) {
    }

    protected abstract void zza(zzbdp client) throws RemoteException;

    /** The execute step: sends the request; a RemoteException completes it with 8 (internal error). */
    public final void run(zzbdp client) {
        try {
            zza(client);
        } catch (RemoteException e) {
            zzbj(8);
        }
    }

    /** Makes this request's result from a bare status. */
    protected Result zzb(Status status) {
        return status;
    }

    /** Completes the request with a bare status code. */
    protected final void zzbj(int statusCode) {
        setResult(zzb(new Status(statusCode)));
    }

    public final void setResult(Result result) {
        if (this.result != null) {
            throw new IllegalStateException("Result already set");
        }
        this.result = result;
    }

    /** The result; every request here completes before execute returns. */
    public final Result await() {
        if (result == null) {
            throw new IllegalStateException("Request did not complete");
        }
        return result;
    }
}
