// Stand-in for the unserved com.ansen.http library: the settings HTTPCaller uses.
package com.ansen.http.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpConfig {
    private boolean agent, debug;
    private String tagName = "HTTPCaller";
    private final Map<String, String> commonFields = new LinkedHashMap<>();

    public void setAgent(boolean agent) { this.agent = agent; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public void setTagName(String tagName) { this.tagName = tagName; }
    public void addCommonField(String name, String value) { commonFields.put(name, value); }

    public boolean isAgent() { return agent; }
    public boolean isDebug() { return debug; }
    public String getTagName() { return tagName; }
    public Map<String, String> getCommonFields() { return commonFields; }
}
