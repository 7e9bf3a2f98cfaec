// Stand-in for an internal class of the Google Mobile Ads SDK: the extractor type (unnamed/ExtractorLoader).
package com.google.android.gms.internal.ads;

public interface zzacv {
}
