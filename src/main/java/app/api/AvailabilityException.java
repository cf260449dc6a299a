/*
 * Wraps a map from API key to connection result and builds the message each time it is asked for:
 * first a sentence on whether any API succeeded, then one entry per API.
 */
package app.api;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.api.internal.ApiKey;
import app.api.util.Preconditions;
import collection.ApiResultMap;

/**
 * Exception whose message lists the connection result of each queried API.
 */
public class AvailabilityException extends Exception {
    private final ApiResultMap results;

    public AvailabilityException(ApiResultMap results) {
        this.results = results;
    }

    @Override
    public String getMessage() {
        List<String> lines = new ArrayList<>();
        // Stays true only if every result fails; an empty map leaves it true, giving the "None"
        // sentence with nothing listed after it.
        boolean noneUnavailable = true;
        for (ApiKey key : (Set<ApiKey>) results.keySet()) {
            ConnectionResult connectionResult = Preconditions.checkNotNull((ConnectionResult) results.get(key));
            noneUnavailable &= !connectionResult.isSuccess();
            lines.add(key.getApiName() + ": " + connectionResult);
        }
        StringBuilder sb = new StringBuilder();
        if (noneUnavailable) {
            sb.append("None of the queried APIs are available. ");
        } else {
            sb.append("Some of the queried APIs are unavailable. ");
        }
        // Entries are formatted as "name: result" and separated by semicolons, so two APIs give
        // "A: r1; B: r2".
        sb.append(TextUtils.join("; ", lines));
        return sb.toString();
    }
}
