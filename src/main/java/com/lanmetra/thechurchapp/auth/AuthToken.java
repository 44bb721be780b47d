package com.lanmetra.thechurchapp.auth;

import com.google.gson.annotations.Expose;

/**
 * An access token and its type ("Bearer"), as sent in the Authorization header.
 */
public class AuthToken {

    @Expose
    public String token;

    /**
     * May be null; getHeaders then uses Bearer.
     */
    @Expose
    public String type;
}
