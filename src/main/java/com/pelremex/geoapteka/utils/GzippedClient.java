/*
 * Wraps another Retrofit client. execute passes the request through unchanged, then checks the
 * response headers. For a gzip-encoded body it builds a new Response with the same URL, status,
 * reason and headers, but with a body that decompresses as it is read. Responses with no body or
 * no gzip Content-Encoding are returned as the same object.
 */
package com.pelremex.geoapteka.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

/**
 * Runs requests through another client and unzips the body of every response whose
 * Content-Encoding is gzip.
 */
public class GzippedClient implements Client {

    private final Client wrappedClient;

    public GzippedClient(Client wrappedClient) {
        this.wrappedClient = wrappedClient;
    }

    @Override
    public Response execute(Request request) throws IOException {
        Response response = wrappedClient.execute(request);
        if (response.getBody() == null || !isGzipped(response)) {
            return response;
        }
        return new Response(response.getUrl(), response.getStatus(), response.getReason(),
                response.getHeaders(), new GunzippedInput(response.getBody()));
    }

    private boolean isGzipped(Response response) {
        for (Header header : response.getHeaders()) {
            // The name is compared ignoring case and the lowered value is matched by substring, so
            // "GZIP" and "x-gzip" both count.
            if ("Content-Encoding".equalsIgnoreCase(header.getName()) && header.getValue() != null
                    && header.getValue().toLowerCase().contains("gzip")) {
                return true;
            }
        }
        return false;
    }

    private static class GunzippedInput implements TypedInput {
        private final TypedInput zipped;

        GunzippedInput(TypedInput zipped) {
            this.zipped = zipped;
        }

        @Override
        public String mimeType() {
            return zipped.mimeType();
        }

        @Override
        public long length() {
            // The unzipped size is not known before reading.
            return -1;
        }

        @Override
        public InputStream in() throws IOException {
            // Each call opens the wrapped stream anew. GZIPInputStream reads the gzip header in
            // its constructor, so a body that is not gzip fails here with an IOException.
            return new GZIPInputStream(zipped.in());
        }
    }
}
