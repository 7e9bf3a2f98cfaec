// Stand-in for an internal class of the Google Mobile Ads SDK: the source of an extension's constructor
// (unnamed/ExtractorLoader); ClassNotFoundException means the extension is missing.
package com.google.android.gms.internal.ads;

import java.lang.reflect.Constructor;

public interface zzacn {

    Constructor zza() throws ClassNotFoundException, NoSuchMethodException;
}
