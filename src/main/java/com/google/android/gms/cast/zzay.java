package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbel;

import org.json.JSONObject;

final class zzay extends RemoteMediaPlayer.zzb {
    private RemoteMediaPlayer zzexz;
    private int zzeyr;
    private GoogleApiClient zzeya;
    private JSONObject zzeyh;

    zzay(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, int i, GoogleApiClient googleApiClient2, JSONObject jSONObject) {
        super(googleApiClient);
        this.zzexz = remoteMediaPlayer;
        this.zzeyr = i;
        this.zzeya = googleApiClient2;
        this.zzeyh = jSONObject;
    }

    @Override
    protected final void zza(zzbdp client) {
        synchronized (this.zzexz.mLock) {
            // When zzbc returns -1 for zzeyr, nothing is sent to the receiver and the request
            // completes right away with status 0.
            if (this.zzexz.zzbc(this.zzeyr) != -1) {
                // zzeya stays set on zzexu only while the request is sent. The finally block
                // clears it even when zza throws.
                this.zzexz.zzexu.zzb(this.zzeya);
                try {
                    this.zzexz.zzext.zza(this.zzezb, new int[]{this.zzeyr}, this.zzeyh);
                } catch (IllegalStateException e) {
                    // Both failure types below complete the request with status 2100 instead of
                    // propagating.
                    setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
                } catch (zzbel e2) {
                    setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
                } finally {
                    this.zzexz.zzexu.zzb(null);
                }
            } else {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(0)));
            }
        }
    }
}
