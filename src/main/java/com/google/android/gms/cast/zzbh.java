package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzbdp;

final class zzbh extends RemoteMediaPlayer.zzb {
    private RemoteMediaPlayer zzexz;
    private GoogleApiClient zzeya;

    zzbh(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient googleApiClient2) {
        super(googleApiClient);
        this.zzexz = remoteMediaPlayer;
        this.zzeya = googleApiClient2;
    }

    @Override
    protected final void zza(zzbdp client) {
        // The set, send and clear steps on zzexu run under mLock so other requests on this player
        // cannot interleave.
        synchronized (this.zzexz.mLock) {
            this.zzexz.zzexu.zzb(this.zzeya);
            try {
                this.zzexz.zzext.zza(this.zzezb);
            } catch (IllegalStateException e) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } finally {
                this.zzexz.zzexu.zzb(null);
            }
        }
    }
}
