package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbel;

import org.json.JSONObject;

final class zzay extends RemoteMediaPlayer.zzb {
    private RemoteMediaPlayer player;
    private int itemId;
    private GoogleApiClient apiClient;
    private JSONObject customData;

    zzay(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, int itemId, GoogleApiClient apiClient, JSONObject customData) {
        super(googleApiClient);
        this.player = remoteMediaPlayer;
        this.itemId = itemId;
        this.apiClient = apiClient;
        this.customData = customData;
    }

    @Override
    protected final void zza(zzbdp client) {
        synchronized (this.player.mLock) {
            // When zzbc returns -1 for itemId, nothing is sent to the receiver and the request
            // completes right away with status 0.
            if (this.player.zzbc(this.itemId) != -1) {
                // apiClient stays set on zzexu only while the request is sent. The finally block
                // clears it even when zza throws.
                this.player.zzexu.zzb(this.apiClient);
                try {
                    this.player.zzext.zza(this.zzezb, new int[]{this.itemId}, this.customData);
                } catch (IllegalStateException e) {
                    // Both failure types below complete the request with status 2100 instead of
                    // propagating.
                    setResult(zzb(new Status(2100)));
                } catch (zzbel e2) {
                    setResult(zzb(new Status(2100)));
                } finally {
                    this.player.zzexu.zzb(null);
                }
            } else {
                setResult(zzb(new Status(0)));
            }
        }
    }
}
