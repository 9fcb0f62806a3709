/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

/**
 * One endpoint of the backend replacement. It answers a request from the request and the
 * {@link Store}; it runs while the store's lock is held, so it may read and change the state freely.
 * <p>
 * The return value is sent as it is: a fastjson {@code JSONObject}/{@code JSONArray} (or any bean)
 * as JSON, usually built with {@link Backend#ok(Object)} or {@link Backend#fail(String)}; a
 * {@link Reply} for anything else (status, headers, bytes).
 */
public interface Handler {

	Object handle(Req req) throws Exception;
}
