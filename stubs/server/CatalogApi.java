// Part of the local replacement for the remote services: catalog-service.example, the tenant
// catalog (/Tenants), one branded tenant (/Tenants/Branded/{CODE}) and an administrator's change
// to a tenant's settings (PUT /Tenants/{CODE}).
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogApi {
    private static final String BRANDED = "/Tenants/Branded/";

    Response handle(Request req, Store store) {
        if (req.isMethod("PUT") && req.path.startsWith("/Tenants/")) return change(req, store);
        // The app's client sends POST on a device and GET on a desktop JVM; both are served.
        req.expect("GET", "POST");
        if (req.path.equals("/Tenants") || req.path.equals("/Tenants/")) {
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

    /**
     * An administrator's change to a tenant's settings (the app never sends it): the keys given
     * replace the tenant's, and later catalog reads show them.
     */
    private Response change(Request req, Store store) {
        Tenant tenant = store.tenant(req.path.substring("/Tenants/".length()));
        if (tenant == null) throw ApiException.notFound("Tenant '" + req.path.substring("/Tenants/".length()) + "'");
        JSONObject changes = req.jsonObject();
        for (String key : changes.keySet()) tenant.catalog.put(key, changes.get(key));
        return Response.json(tenant.catalog);
    }
}
