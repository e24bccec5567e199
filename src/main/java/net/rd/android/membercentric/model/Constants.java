package net.rd.android.membercentric.model;

/**
 * Shared constants of the model layer.
 */
public class Constants {

    /**
     * Which communities the drawer lists. MINE asks for the user's own communities, CAN_JOIN for
     * the ones the user may join, and ALL for every community the user can view.
     */
    public enum CommunityFilter {
        ALL,
        MINE,
        CAN_JOIN
    }
}
