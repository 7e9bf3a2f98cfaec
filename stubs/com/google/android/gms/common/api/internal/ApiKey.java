// Stand-in for an internal class of play-services-base: the key of an API (unnamed/ApiFeaturePair);
// two keys are equal only when they are the same object.
package com.google.android.gms.common.api.internal;

public final class ApiKey<O> {
}
