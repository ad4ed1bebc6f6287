/*
 * Sends one player request that carries only the pending result zzezb. Under the player's mLock it
 * attaches apiClient to zzexu, calls zzext.zza, then detaches apiClient again.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzbdp;

final class zzbh extends RemoteMediaPlayer.zzb {
    private RemoteMediaPlayer player;
    private GoogleApiClient apiClient;

    zzbh(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient apiClient) {
        super(googleApiClient);
        this.player = remoteMediaPlayer;
        this.apiClient = apiClient;
    }

    @Override
    protected final void zza(zzbdp client) {
        synchronized (this.player.mLock) {
            this.player.zzexu.zzb(this.apiClient);
            try {
                this.player.zzext.zza(this.zzezb);
            } catch (IllegalStateException e) {
                // Only IllegalStateException becomes status 2100. Any other exception leaves this
                // method after the finally block runs.
                setResult(zzb(new Status(2100)));
            } finally {
                this.player.zzexu.zzb(null);
            }
        }
    }
}
