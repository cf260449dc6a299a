/*
 * Declares a deprecated client base whose execute, getLooper, canConnect and disconnect all throw
 * UnsupportedOperationException, so a subclass must override any of them it uses; it also keeps a
 * static registry of clients held through weak keys.
 */
package app.api;

import android.os.Looper;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import app.api.internal.ConnectionParams;

/**
 * Client base class; its operations throw {@link UnsupportedOperationException} unless overridden.
 */
@Deprecated
public abstract class ApiClient
{

    @Deprecated
    public interface ConnectionCallbacks extends app.api.internal.ConnectionCallbacks
    {
    }

    @Deprecated
    public interface ConnectionFailedListener extends app.api.internal.ConnectionFailedListener
    {
    }

    /**
     * Backed by a WeakHashMap, so a client drops out of the set once nothing else references it.
     */
    private static final Set<ApiClient> clients = Collections.newSetFromMap(new WeakHashMap<ApiClient, Boolean>());

    public static Set<ApiClient> getClients()
    {
        // The lock covers only reading the field, and the live set itself is returned, not a copy.
        synchronized (clients)
        {
            return clients;
        }
    }

    @ResultIgnorabilityUnspecified
    public <A extends Api.ApiClientKey, T extends com.google.android.gms.common.api.internal.b_2<? extends Result, A>> T execute(T t)
    {
        throw new UnsupportedOperationException();
    }

    public Looper getLooper()
    {
        throw new UnsupportedOperationException();
    }

    public boolean canConnect(ConnectionParams connectionParams)
    {
        throw new UnsupportedOperationException();
    }

    public void disconnect()
    {
        throw new UnsupportedOperationException();
    }

}
