// Stand-in for the Cast SDK's internal zzbel: thrown by the media channel when there is no media
// session to send a command to.
package com.google.android.gms.internal;

public class zzbel extends Exception {
    public zzbel(String message) {
        super(message);
    }
}
