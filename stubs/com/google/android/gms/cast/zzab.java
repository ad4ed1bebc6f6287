// Stand-in for the Cast SDK's zzab: the join options of joinApplication. zzi always passes null, so
// it holds nothing.
package com.google.android.gms.cast;

public final class zzab {
}
