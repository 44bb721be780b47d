// Stand-in for React Native's ReactCookieJarContainer: no JS engine runs on the JVM; keeps the cookies responses set and sends the matching ones back.
package com.facebook.react.modules.network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps cookies itself, unlike React Native's class, which forwards to a jar from setCookieJar and
 * keeps none without one.
 */
public class ReactCookieJarContainer implements CookieJar {
    private final List<Cookie> mCookies = new ArrayList<>();

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            for (Iterator<Cookie> it = mCookies.iterator(); it.hasNext(); ) {
                Cookie kept = it.next();
                if (kept.name().equals(cookie.name()) && kept.domain().equals(cookie.domain()) && kept.path().equals(cookie.path())) {
                    it.remove();
                }
            }
            mCookies.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Cookie cookie : mCookies) {
            if (cookie.expiresAt() > now && cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        return matching;
    }
}
