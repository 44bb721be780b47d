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

    public AuthProvider getProvider() {
        // With no providers, this returns null.
        return providers.isEmpty() ? null : providers.get(0);
    }

    public AuthProvider getProvider(String id) {
        for (AuthProvider provider : providers) {
            if (id != null && id.equals(provider.getId())) return provider;
        }
        // A null or unknown id falls back to the first provider.
        return getProvider();
    }
}
