// Part of the local replacement for the remote services: api.community.example, the community
// API at /api/v2.0/<Area>/<Action>.
package stubs.server;

import java.util.List;

final class CommunityApi {
    private static final String PREFIX = "/api/v2.0/";

    private final List<Area> areas = List.of(new ContactsApi(), new CommunitiesApi(),
            new DiscussionsApi(), new NewsApi(), new MessagingApi(), new FriendsApi(),
            new LibraryApi(), new BlogsApi(), new VolunteerApi());

    Response handle(Request req, Store store) {
        if (!req.path.startsWith(PREFIX)) throw ApiException.notFound("Path " + req.path);
        Call call = Call.authenticate(req, store);
        String route = req.path.substring(PREFIX.length());
        for (Area area : areas) {
            Response response = area.handle(route, call);
            if (response != null) return response;
        }
        throw ApiException.notFound("Action " + route);
    }
}
