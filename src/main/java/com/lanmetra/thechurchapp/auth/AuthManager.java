package com.lanmetra.thechurchapp.auth;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The auth providers of one app instance (JSON: {"providers": [...]}); the first is the one in use.
 */
public class AuthManager {

    @Expose
    private List<AuthProvider> providers = new ArrayList<>();

    /**
     * The provider in use; null when the app has none.
     */
    public AuthProvider getProvider() {
        return providers.isEmpty() ? null : providers.get(0);
    }

    /**
     * The provider with that id, or the one in use when the id is null or unknown.
     */
    public AuthProvider getProvider(String id) {
        for (AuthProvider provider : providers) {
            if (id != null && id.equals(provider.getId())) return provider;
        }
        return getProvider();
    }
}
