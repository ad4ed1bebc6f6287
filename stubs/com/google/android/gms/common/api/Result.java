// Stand-in for the Google Play services Result type: anything a request completes with, read
// through its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
