/*
 * Immutable pair of an HTTP status code and the body text. BulkActionUtil returns one from its
 * status push, with an empty body when no stream came back.
 */
package com.calvodex.eum.url.httpclient;

/**
 * Response code and body of an HTTP call.
 */
public class HTTPResponse {

    private final int responseCode;
    private final String response;

    public HTTPResponse(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }
}
