// Stand-in for the pkrss RSS library (no registry serves it): the load callback, with only the
// methods the app's anonymous Callback in NetworkManager.getRSS overrides.
package com.pkmmte.pkrss;

import java.util.List;

public interface Callback {
    /** Called before the feed is fetched. */
    void onPreload();

    /** Called with the parsed articles after a successful load. */
    void onLoaded(List<Article> newArticles);

    /** Called when fetching or parsing the feed failed. */
    void onLoadFailed();
}
