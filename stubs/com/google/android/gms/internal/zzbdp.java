// Stand-in for the Cast SDK's internal zzbdp: the Cast client of one device connection. It acts on an
// in-memory CastReceiver and completes each request with the receiver's answer.
package com.google.android.gms.internal;

import android.text.TextUtils;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.zzab;

public class zzbdp {
    private final CastReceiver receiver;
    private boolean connected = true;

    public zzbdp(CastReceiver receiver) {
        this.receiver = receiver;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /** sendMessage. */
    public void zza(String namespace, String message, zzbea request) {
        checkConnected();
        if (TextUtils.isEmpty(namespace) || !namespace.startsWith("urn:x-cast:")) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (TextUtils.isEmpty(message) || message.length() > 65536) {
            throw new IllegalArgumentException("Message is empty or too large");
        }
        request.zzbj(receiver.onMessage(namespace, message));
    }

    /** launchApplication. */
    public void zza(String applicationId, LaunchOptions options, zzbea request) {
        checkConnected();
        request.zzbj(receiver.launch(applicationId, options != null && options.getRelaunchIfRunning()));
    }

    /** joinApplication; a null sessionId joins whatever session of the application runs. */
    public void zza(String applicationId, String sessionId, zzab joinOptions, zzbea request) {
        checkConnected();
        request.zzbj(receiver.join(applicationId, sessionId));
    }

    /** stopApplication; an empty sessionId stops the running application whatever its session. */
    public void zza(String sessionId, zzbea request) {
        checkConnected();
        request.zzbj(receiver.stop(sessionId));
    }

    /** leaveApplication. */
    public void zzb(zzbea request) {
        checkConnected();
        request.zzbj(receiver.leave());
    }

    /** Sends a message on the media namespace and returns the receiver's reply. */
    public String sendMediaMessage(String message) {
        checkConnected();
        return receiver.onMediaMessage(message);
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected to a device");
        }
    }
}
