package com.htc.cs.pconn;

/**
 * One HTTP header: a name and its value, as sent with a request or read from a response.
 */
public final class HttpHeader {

    private final String name;
    private final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
