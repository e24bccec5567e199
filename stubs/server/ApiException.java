// Part of the local replacement for the remote services: an error that becomes an HTTP status.
package stubs.server;

final class ApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    final int status;

    ApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    static ApiException notFound(String what) {
        return new ApiException(404, what + " not found");
    }

    static ApiException badRequest(String message) {
        return new ApiException(400, message);
    }
}
