// Stand-in for the unserved com.ansen.http library: one form field.
package com.ansen.http.net;

public class NameValuePair {
    private final String name, value;

    public NameValuePair(String name, String value) { this.name = name; this.value = value; }

    public String getName() { return name; }
    public String getValue() { return value; }
}
