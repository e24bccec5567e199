package net.rd.android.membercentric.api;

/**
 * The result of a network call. Callers check success before reading data or message: message is
 * the user-facing error text on failure, data the raw response body or what was parsed from it.
 */
public class NetworkResponse {
    public boolean success;
    public String message;
    public Object data;

    public NetworkResponse(boolean success) {
        this(success, null, null);
    }

    public NetworkResponse(boolean success, String message) {
        this(success, message, null);
    }

    public NetworkResponse(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
