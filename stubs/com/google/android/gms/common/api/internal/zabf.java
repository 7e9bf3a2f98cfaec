// Stand-in for an internal class of play-services-base: the state that unnamed/LockedClientTask is
// built with.
package com.google.android.gms.common.api.internal;

public class zabf {
}
