package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbel;

import org.json.JSONObject;

final class zzbd extends RemoteMediaPlayer.zzb {
    private RemoteMediaPlayer player;
    private GoogleApiClient apiClient;
    private JSONObject customData;

    zzbd(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient apiClient, JSONObject customData) {
        super(googleApiClient);
        this.player = remoteMediaPlayer;
        this.apiClient = apiClient;
        this.customData = customData;
    }

    @Override
    protected final void zza(zzbdp client) {
        // Holding mLock makes the set, send and clear steps on zzexu one unit, so concurrent
        // requests on this player cannot overwrite each other's apiClient.
        synchronized (this.player.mLock) {
            this.player.zzexu.zzb(this.apiClient);
            try {
                this.player.zzext.zzc(this.zzezb, this.customData);
            } catch (IllegalStateException e) {
                // Either failure completes the request with status 2100 instead of throwing.
                setResult(zzb(new Status(2100)));
            } catch (zzbel e2) {
                setResult(zzb(new Status(2100)));
            } finally {
                // Cleared in finally so apiClient never stays attached after a failed send.
                this.player.zzexu.zzb(null);
            }
        }
    }
}
