package net.rd.android.membercentric.parser;

import android.util.JsonReader;

import net.rd.android.membercentric.model.Community;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the streamed reply of Communities/GetMyCommunities, GetCommunitiesICanJoin and
 * GetViewableCommunities into {@link Community} objects.
 * <p>
 * Accepted shape: a top-level JSON array of community objects. Every key is optional; unknown
 * keys (including nested objects) are skipped.
 * <pre>
 * [
 *   {
 *     "CommunityKey":             string  getCommunityKey()
 *     "CommunityName":            string  getCommunityName() (sort key and drawer label)
 *     "Description":              string  getDescription() (HTML)
 *     "DiscussionKey":            string  getDiscussionKey(); send the all-zero GUID
 *                                         00000000-0000-0000-0000-000000000000 when the
 *                                         community has no discussion
 *     "DiscussionName":           string  getDiscussionName()
 *     "LibraryKey":               string  getLibraryKey(); all-zero GUID when there is none
 *     "LibraryName":              string  getLibraryName()
 *     "MemberCount":              int     getMemberCount()
 *     "DiscussionCount":          int     getDiscussionCount()
 *     "DocumentCount":            int     getDocumentCount()
 *     "BlogCount":                int     getBlogCount()
 *     "IsSubscribedToDiscussion": boolean isSubscribedToDiscussion(); false makes the
 *                                         community screen subscribe the user
 *   }
 * ]
 * </pre>
 * Strings default to {@code ""}, counts to 0, the flag to false. Counts may also be numeric
 * strings. Wrong value types throw IllegalStateException and a malformed stream throws
 * IOException.
 */
public class CommunitiesParser {

    public CommunitiesParser() {
    }

    /**
     * @return the communities in reply order (never null when no exception is thrown)
     */
    public List<Community> readJsonStream(JsonReader reader) throws IOException {
        ArrayList<Community> communities = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            communities.add(readCommunity(reader));
        }
        reader.endArray();

        return communities;
    }

    private Community readCommunity(JsonReader reader) throws IOException {
        String communityKey = "", communityName = "", description = "";
        String discussionKey = "", discussionName = "";
        String libraryKey = "", libraryName = "";
        int memberCount = 0, discussionCount = 0, documentCount = 0, blogCount = 0;
        boolean subscribedToDiscussion = false;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "CommunityKey": communityKey = reader.nextString(); break;
                case "CommunityName": communityName = reader.nextString(); break;
                case "Description": description = reader.nextString(); break;
                case "DiscussionKey": discussionKey = reader.nextString(); break;
                case "DiscussionName": discussionName = reader.nextString(); break;
                case "LibraryKey": libraryKey = reader.nextString(); break;
                case "LibraryName": libraryName = reader.nextString(); break;
                case "MemberCount": memberCount = reader.nextInt(); break;
                case "DiscussionCount": discussionCount = reader.nextInt(); break;
                case "DocumentCount": documentCount = reader.nextInt(); break;
                case "BlogCount": blogCount = reader.nextInt(); break;
                case "IsSubscribedToDiscussion": subscribedToDiscussion = reader.nextBoolean(); break;
                default: reader.skipValue(); break;
            }
        }
        reader.endObject();

        return new Community(communityKey, communityName, description, discussionKey, discussionName,
                libraryKey, libraryName, memberCount, discussionCount, documentCount, blogCount,
                subscribedToDiscussion);
    }
}
