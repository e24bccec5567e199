// Part of the local replacement for the remote services: sends each request to the API of its
// Host header and writes the reply.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;

final class Router implements HttpHandler {
    private final Store store;
    private final CommunityApi community = new CommunityApi();
    private final PortalApi portal = new PortalApi();
    private final CatalogApi catalog = new CatalogApi();
    private final GatewayApi gateway = new GatewayApi();

    Router(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Response response;
        Request req = null;
        try {
            req = Request.from(exchange);
            synchronized (store) {
                response = route(req);
            }
        } catch (ApiException e) {
            response = Response.error(e.status, e.getMessage());
        } catch (JSONException e) {
            response = Response.error(400, "Bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = Response.error(500, "Internal error: " + e);
        }
        // One line per request, ending with the body it brought (its line breaks made spaces)
        String body = req == null || req.body.isEmpty() ? "" : " " + req.body.replaceAll("\\s*[\\r\\n]+\\s*", " ");
        System.out.println((req == null ? "?" : req.method + " " + req.host + exchange.getRequestURI())
                + " -> " + response.status + body);
        write(exchange, response);
    }

    private Response route(Request req) {
        switch (req.host) {
            case "api.community.example": return community.handle(req, store);
            case "api.portal.example": return portal.handle(req, store);
            case "catalog-service.example": return catalog.handle(req, store);
            case "gateway.example": return gateway.handle(req, store);
            default: throw ApiException.notFound("Host '" + req.host + "'");
        }
    }

    private static void write(HttpExchange exchange, Response response) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
        exchange.close();
    }
}
