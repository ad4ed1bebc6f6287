// Stand-in for the Google Play services GoogleApiClient: the connection to one Cast device, through
// which requests are executed.
package com.google.android.gms.common.api;

import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbea;

public class GoogleApiClient {
    private final zzbdp client;

    public GoogleApiClient(zzbdp client) {
        this.client = client;
    }

    public zzbdp getClient() {
        return client;
    }

    /** Runs the request against the Cast client right away; the request holds its result after. */
    public <T extends zzbea> T execute(T request) {
        request.run(client);
        return request;
    }
}
