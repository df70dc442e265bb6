// Stand-in for the unserved com.ansen.http library: receives the parsed reply (null on failure).
package com.ansen.http.net;

public abstract class RequestDataCallback<T> {
    public abstract void dataCallback(T data);
}
