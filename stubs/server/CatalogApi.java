// Part of the local replacement for the remote services: catalog-service.example, the tenant
// catalog (/Tenants) and one branded tenant (/Tenants/Branded/{CODE}).
package stubs.server;

import org.json.JSONArray;

final class CatalogApi {
    private static final String BRANDED = "/Tenants/Branded/";

    Response handle(Request req, Store store) {
        // The app's client sends POST on a device and GET on a desktop JVM; both are served.
        req.expect("GET", "POST");
        if (req.path.equals("/Tenants")) {
            JSONArray out = new JSONArray();
            for (Tenant tenant : store.tenants()) out.put(tenant.catalog);
            return Response.json(out);
        }
        if (req.path.startsWith(BRANDED)) {
            Tenant tenant = store.tenant(req.path.substring(BRANDED.length()));
            if (tenant == null) throw ApiException.notFound("Tenant '" + req.path.substring(BRANDED.length()) + "'");
            return Response.json(tenant.catalog);
        }
        throw ApiException.notFound("Path " + req.path);
    }
}
