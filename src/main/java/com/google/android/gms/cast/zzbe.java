package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbel;

import org.json.JSONObject;

final class zzbe extends RemoteMediaPlayer.zzb {
    private RemoteMediaPlayer zzexz;
    private GoogleApiClient zzeya;
    private JSONObject zzeyh;
    private int zzeyu;
    private long zzeyt;

    /**
     * The constructor takes the long before the int, and zza forwards them in that same order
     * (zzeyt, then zzeyu).
     */
    zzbe(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient googleApiClient2, long j, int i, JSONObject jSONObject) {
        super(googleApiClient);
        this.zzexz = remoteMediaPlayer;
        this.zzeya = googleApiClient2;
        this.zzeyt = j;
        this.zzeyu = i;
        this.zzeyh = jSONObject;
    }

    @Override
    protected final void zza(zzbdp client) {
        // Holding mLock makes the set, send and clear steps on zzexu one unit for this player.
        synchronized (this.zzexz.mLock) {
            this.zzexz.zzexu.zzb(this.zzeya);
            try {
                this.zzexz.zzext.zza(this.zzezb, this.zzeyt, this.zzeyu, this.zzeyh);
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
