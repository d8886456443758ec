/*
 * Turns the request's Cookie header into servlet cookies by way of Netty's decoder, and converts a
 * servlet cookie into a Netty cookie for the response. Subclasses throw what reject() returns from
 * servlet methods they do not support.
 */
package net.cyrifen.http.netty.servlet;

import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.CookieDecoder;
import io.netty.handler.codec.http.DefaultCookie;
import io.netty.handler.codec.http.DefaultHttpRequest;

import java.util.Set;

/**
 * Shared base of {@link NettyHttpServletRequest} and {@link NettyHttpServletResponse}:
 * the rejection of unsupported servlet methods and the conversions between servlet and Netty cookies.
 */
public abstract class NettyHttpServlet {

    protected UnsupportedOperationException reject() {
        // Frame 0 is reject itself, so frame 1 is its caller; a call from getSession gives the
        // message "unsupport getSession.".
        String method = new Throwable().getStackTrace()[1].getMethodName();
        return new UnsupportedOperationException("unsupport " + method + ".");
    }

    protected javax.servlet.http.Cookie[] decodeCookies(DefaultHttpRequest httpRequest) {
        // Each servlet cookie keeps only the name and value of its Netty cookie, in the order of
        // the decoded array.
        Cookie[] nettyCookies = encodeCookies(httpRequest);
        javax.servlet.http.Cookie[] cookies = new javax.servlet.http.Cookie[nettyCookies.length];
        for (int i = 0; i < nettyCookies.length; i++) {
            cookies[i] = new javax.servlet.http.Cookie(nettyCookies[i].name(), nettyCookies[i].value());
        }
        return cookies;
    }

    protected Cookie[] encodeCookies(DefaultHttpRequest httpRequest) {
        String header = httpRequest.headers().get("Cookie");
        if (header == null) {
            // With no Cookie header the result is an empty array, not null, so callers can loop
            // over it without a check.
            return new Cookie[0];
        }
        Set<Cookie> cookies = CookieDecoder.decode(header);
        return cookies.toArray(new Cookie[0]);
    }

    protected Cookie encodeCookie(javax.servlet.http.Cookie cookie) {
        Cookie nettyCookie = new DefaultCookie(cookie.getName(), cookie.getValue());
        nettyCookie.setPath(cookie.getPath());
        nettyCookie.setDomain(cookie.getDomain());
        // a negative max age is a session cookie: leave it unset
        if (cookie.getMaxAge() >= 0) {
            nettyCookie.setMaxAge(cookie.getMaxAge());
        }
        nettyCookie.setSecure(cookie.getSecure());
        nettyCookie.setHttpOnly(cookie.isHttpOnly());
        return nettyCookie;
    }
}
