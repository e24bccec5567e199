// Part of the local replacement for the remote services: the tweet feed and RSS feed each
// tenant's catalog links to (/feeds/<tenant>/tweets.xml, /feeds/<tenant>/news.rss) and the
// placeholder image behind every image URL of the data (/images/<name>.png).
package stubs.server;

import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

final class FeedApi {
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

    Response handle(Request req, Store store) {
        req.expect("GET");
        String[] parts = req.path.split("/");
        if (parts.length == 3 && parts[1].equals("images") && parts[2].endsWith(".png")) {
            return new Response(200, "image/png", Placeholder.png(parts[2]));
        }
        if (parts.length == 4 && parts[1].equals("feeds")) {
            Tenant tenant = store.tenant(parts[2]);
            if (tenant != null && parts[3].equals("tweets.xml")) {
                return Response.text("text/xml; charset=utf-8", tweets(tenant));
            }
            if (tenant != null && parts[3].equals("news.rss")) {
                return Response.text("application/rss+xml; charset=us-ascii", news(tenant));
            }
        }
        throw ApiException.notFound("Path " + req.path);
    }

    /** RSS-like XML, one item per tweet: title "author: text", pubDate with a two-digit day. */
    private String tweets(Tenant tenant) {
        StringBuilder xml = new StringBuilder(XML_HEAD).append("<rss version=\"2.0\"><channel>\n")
                .append("<title>").append(esc(tenant.catalog.optString("ShortName"))).append(" tweets</title>\n");
        for (JSONObject t : newestFirst(tenant.all("Tweets"))) {
            xml.append("<item><title>").append(esc(t.optString("Author") + ": " + t.optString("Text"))).append("</title>")
                    .append("<pubDate>").append(Dates.rfc822(t.getString("PostedAt"))).append("</pubDate></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private String news(Tenant tenant) {
        StringBuilder xml = new StringBuilder(XML_HEAD)
                .append("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>\n")
                .append("<title>").append(esc(tenant.catalog.optString("ShortName"))).append(" news</title>\n")
                .append("<link>").append(esc(tenant.catalog.optString("CommunityUrl"))).append("</link>\n")
                .append("<description>News</description>\n");
        for (JSONObject n : newestFirst(tenant.all("News"))) {
            xml.append("<item><title>").append(esc(n.optString("Title"))).append("</title>")
                    .append("<link>").append(esc(n.optString("Link"))).append("</link>")
                    .append("<description>").append(esc(n.optString("Description"))).append("</description>")
                    .append("<content:encoded>").append(esc(n.optString("Content"))).append("</content:encoded>")
                    .append("<pubDate>").append(Dates.rfc822(n.getString("PubDate"))).append("</pubDate></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private static List<JSONObject> newestFirst(List<JSONObject> items) {
        String key = items.isEmpty() || items.get(0).has("PostedAt") ? "PostedAt" : "PubDate";
        items.sort(Comparator.comparing((JSONObject o) -> o.optString(key)).reversed());
        return items;
    }

    /** XML text escaping; anything outside ASCII becomes a numeric entity. */
    static String esc(String s) {
        StringBuilder out = new StringBuilder();
        s.codePoints().forEach(c -> {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default:
                    if (c < 128) {
                        out.append((char) c);
                    } else {
                        out.append("&#").append(c).append(';');
                    }
            }
        });
        return out.toString();
    }
}
