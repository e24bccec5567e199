// Part of the local replacement for the remote services: a token issued by the login.
package stubs.server;

final class Session {
    final String token;
    final Tenant tenant;
    final String contactKey;

    Session(String token, Tenant tenant, String contactKey) {
        this.token = token;
        this.tenant = tenant;
        this.contactKey = contactKey;
    }
}
