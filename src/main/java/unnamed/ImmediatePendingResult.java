/*
 * Pending result bound to the main looper that wraps one fixed result. createFailedResult hands
 * back that same result when asked for its own status code and throws otherwise.
 */
package unnamed;

import android.os.Looper;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class ImmediatePendingResult<R extends Result> extends BasePendingResult<R>
{

    public final R result;

    public ImmediatePendingResult(R result)
    {
        super(Looper.getMainLooper());
        this.result = result;
    }

    @Override
    public final R createFailedResult(Status status)
    {
        // With a result whose status code is 0, a request for code 0 returns it and a request for
        // code 8 throws.
        if(status.getStatusCode() != result.getStatus().getStatusCode())
        {
            throw new UnsupportedOperationException("Creating failed results is not supported");
        } else
        {
            return result;
        }
    }
}
