// Stand-in for the Cast SDK's Cast: the CastApi entry points that create and run the zzf-zzl
// requests, and zza, the base of the application-launching requests.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzbea;

public final class Cast {
    public static final CastApi.zza CastApi = new CastApi.zza();

    private Cast() {
    }

    abstract static class zza extends zzbea {
        zza(GoogleApiClient googleApiClient) {
            super(googleApiClient);
        }
    }

    /**
     * Declares no methods in this stub, unlike the Cast SDK's CastApi.
     */
    public interface CastApi {
        final class zza implements CastApi {
            /**
             * Each method here returns the already completed request, where the Cast SDK returns a
             * PendingResult that completes later.
             */
            public zzbea sendMessage(GoogleApiClient client, String namespace, String message) {
                return client.execute(new zzf(this, client, namespace, message));
            }

            public zzbea launchApplication(GoogleApiClient client, String applicationId) {
                return client.execute(new zzg(this, client, applicationId));
            }

            public zzbea launchApplication(GoogleApiClient client, String applicationId, LaunchOptions options) {
                return client.execute(new zzh(this, client, applicationId, options));
            }

            public zzbea joinApplication(GoogleApiClient client, String applicationId, String sessionId) {
                return client.execute(new zzi(this, client, applicationId, sessionId, null));
            }

            public zzbea leaveApplication(GoogleApiClient client) {
                return client.execute(new zzj(this, client));
            }

            public zzbea stopApplication(GoogleApiClient client) {
                return client.execute(new zzk(this, client));
            }

            public zzbea stopApplication(GoogleApiClient client, String sessionId) {
                return client.execute(new zzl(this, client, sessionId));
            }
        }
    }
}
