// Stand-in for an internal class of play-services-base: only the constructor and the
// failed-result hook that unnamed/ImmediatePendingResult uses.
package com.google.android.gms.common.api.internal;

import android.os.Looper;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class BasePendingResult<R extends Result> {

    protected BasePendingResult(Looper looper) {
    }

    protected abstract R createFailedResult(Status status);
}
