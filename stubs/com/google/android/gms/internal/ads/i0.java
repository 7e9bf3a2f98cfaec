// Stand-in for an internal class of the Google Mobile Ads SDK: the state whose count and set
// unnamed/ReferenceCounterUpdater updates.
package com.google.android.gms.internal.ads;

import java.util.Set;

public class i0 {

    public int i;
    public Set h;
}
