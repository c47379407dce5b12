/*
 * Entity-enclosing request whose getMethod returns PATCH, so a body can be attached with
 * setEntity; URI.create throws IllegalArgumentException on a malformed uri.
 */
package com.belberen.app.helper;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * PATCH request with a body, which reqC sends for profile and token updates.
 */
public class HttpPatch extends HttpEntityEnclosingRequestBase {
    public static final String METHOD_NAME = "PATCH";

    public HttpPatch(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
