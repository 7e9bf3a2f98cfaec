/*
 * Value object with final fields pairing an ApiKey with a Feature. equals and hashCode both use
 * exactly these two fields through the Objects helpers, so pairs with the same key and feature
 * compare equal and hash alike, and toString labels them key and feature.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.internal.Objects;

public final class ApiFeaturePair
{

    @Override
    public final boolean equals(@Nullable Object obj)
    {
        if(obj != null && (obj instanceof ApiFeaturePair))
        {
            ApiFeaturePair other = (ApiFeaturePair)obj;
            if(Objects.equal(apiKey, other.apiKey) && Objects.equal(feature, other.feature))
                return true;
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hashCode(new Object[] {
            apiKey, feature
        });
    }

    @Override
    public final String toString()
    {
        return Objects.toStringHelper(this).add("key", apiKey).add("feature", feature).toString();
    }

    public final ApiKey<?> apiKey;
    public final Feature feature;

    public ApiFeaturePair(ApiKey apiKey, Feature feature)
    {
        this.apiKey = apiKey;
        this.feature = feature;
    }
}
