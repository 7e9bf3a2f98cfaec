// Stand-in for an internal class of the Google Mobile Ads SDK: the message type of unnamed/RawMessageInfo.
package com.google.android.gms.internal.ads;

public interface zzgyr {
}
