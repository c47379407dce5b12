/*
 * Extends the entity-enclosing base, so a DELETE can carry a body through setEntity; getMethod
 * supplies the verb, and URI.create throws on a malformed uri.
 */
package com.belberen.app.helper;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * DELETE request that carries a JSON body, as reqC sends it.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
    public static final String METHOD_NAME = "DELETE";

    public HttpDeleteWithBody(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
