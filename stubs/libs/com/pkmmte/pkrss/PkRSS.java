// Stand-in for the pkrss RSS library (no registry serves it): a small working replacement with
// only what NetworkManager.getRSS calls, PkRSS.with(ctx).load(url).callback(cb).get(). It fetches
// the URL with a GET and parses the RSS 2.0 items with the JDK's DOM parser.
package com.pkmmte.pkrss;

import android.content.Context;
import android.net.Uri;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class PkRSS {
    private static final int TIMEOUT_MS = 15000;

    private PkRSS() {
    }

    /** The context is not needed by this replacement. */
    public static PkRSS with(Context context) {
        // Builds a new instance on every call and ignores the context, whereas the library's
        // with() keeps one shared instance tied to the application context.
        return new PkRSS();
    }

    public Request load(String url) {
        return new Request(url);
    }

    public static final class Request {
        private final String url;
        private Callback callback;

        private Request(String url) {
            this.url = url;
        }

        public Request callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Fetches and parses the feed on the calling thread. Each call fetches again. A failed
         * fetch (I/O error or status 400 and up) or parse calls onLoadFailed and throws.
         */
        public List<Article> get() throws IOException {
            if (callback != null) {
                callback.onPreload();
            }
            List<Article> articles;
            try {
                articles = parse(fetch(url));
            } catch (IOException | RuntimeException ex) {
                if (callback != null) {
                    callback.onLoadFailed();
                }
                throw ex;
            }
            if (callback != null) {
                callback.onLoaded(articles);
            }
            return articles;
        }
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml, */*");
            int status = conn.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + address);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private static List<Article> parse(String xml) throws IOException {
        if (xml.startsWith("\uFEFF")) {
            xml = xml.substring(1);
        }
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            trySetFeature(factory, "http://xml.org/sax/features/external-general-entities");
            trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            throw new IOException("Unable to parse the feed: " + ex.getMessage(), ex);
        }

        List<Article> articles = new ArrayList<>();
        NodeList items = doc.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String link = childText(item, "link");
            Uri source = (link == null || link.trim().isEmpty()) ? null : Uri.parse(link.trim());
            articles.add(new Article(
                    childText(item, "title"),
                    source,
                    childText(item, "description"),
                    childText(item, "content:encoded"),
                    parseDate(childText(item, "pubDate"))));
        }
        return articles;
    }

    private static void trySetFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (Exception ignored) {
            // Not every parser knows every feature.
        }
    }

    /** The text (CDATA included) of the first direct child with this tag name, or null. */
    private static String childText(Element parent, String tagName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    private static long parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        try {
            return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
                    .parse(text.trim()).getTime();
        } catch (ParseException ex) {
            return 0;
        }
    }
}
