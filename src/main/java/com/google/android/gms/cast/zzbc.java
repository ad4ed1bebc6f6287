package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbel;

import org.json.JSONObject;

final class zzbc extends RemoteMediaPlayer.zzb {
    private RemoteMediaPlayer zzexz;
    private GoogleApiClient zzeya;
    private JSONObject zzeyh;

    zzbc(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient googleApiClient2, JSONObject jSONObject) {
        super(googleApiClient);
        this.zzexz = remoteMediaPlayer;
        this.zzeya = googleApiClient2;
        this.zzeyh = jSONObject;
    }

    @Override
    protected final void zza(zzbdp client) {
        // Holding mLock makes the set, send and clear steps on zzexu one unit, so concurrent
        // requests on this player cannot overwrite each other's zzeya.
        synchronized (this.zzexz.mLock) {
            this.zzexz.zzexu.zzb(this.zzeya);
            try {
                this.zzexz.zzext.zzb(this.zzezb, this.zzeyh);
            } catch (IllegalStateException e) {
                // Either failure completes the request with status 2100 instead of throwing.
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } catch (zzbel e2) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } finally {
                // Cleared in finally so zzeya never stays attached after a failed send.
                this.zzexz.zzexu.zzb(null);
            }
        }
    }
}
