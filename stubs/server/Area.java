// Part of the local replacement for the remote services: one area of the community API.
package stubs.server;

interface Area {
    /**
     * @param route "Area/Action", e.g. "Contacts/GetWhoAmI"
     * @return the reply, or null when this area has no such action
     */
    Response handle(String route, Call call);
}
