/*
 * Stand-in for the obfuscated HTTP library the app was built on (not available): the callback.
 * a(exception, result) is called on the main thread with (null, result) or (error, null).
 */
package com.a.a.b;

public interface f<T> {
    void a(Exception e, T result);
}
