package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * Common base of the three kinds of inbox entries, which InboxFragment lists together and tells
 * apart with instanceof and {@link #getType()}.
 */
public abstract class InboxItem {
    /**
     * Newest first in the inbox list. May be null (an unparsable invitation date); the list then
     * sets it to now.
     */
    private DateTime sortDate;

    /**
     * The item's own key: the message key, the friend request record key or the community
     * invitation key. The list compares it with the row's id tag.
     */
    public abstract String getKey();

    /**
     * "InboxMessage", "FriendRequest" or "CommunityInvitation", the same strings as the list's
     * type tags and the inbox modes.
     */
    public abstract String getType();

    public DateTime getSortDate() { return sortDate; }
    public void setSortDate(DateTime sortDate) { this.sortDate = sortDate; }

    /**
     * The inbox search text: the item's searchable fields in lower case. The search lower-cases
     * the query and matches it with contains.
     */
    @Override
    public abstract String toString();
}
