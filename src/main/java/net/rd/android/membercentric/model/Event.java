package net.rd.android.membercentric.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * An event of the organization. NetworkManager always gives start and end (now when the API has
 * none) in the device's zone; location and the URLs are "" when absent.
 */
public class Event {
    private String eventKey;
    private String title;
    private String description;
    private String location;
    private DateTime start;
    private DateTime end;
    private String detailUrl;
    private String registrationUrl;

    /**
     * @param friendlyDateSpan not used; NetworkManager passes "", and
     *                         {@link #getFriendlyDateSpan()} builds the date line from start and end
     */
    public Event(String eventKey, String title, String description, String location, DateTime start, DateTime end,
                 String friendlyDateSpan, String imageUrl, String detailUrl, String registrationUrl) {
        this.eventKey = eventKey;
        this.title = title;
        this.description = description;
        this.location = location;
        this.start = start;
        this.end = end;
        this.detailUrl = detailUrl;
        this.registrationUrl = registrationUrl;
    }

    public String getEventKey() { return eventKey; }

    public String getTitle() { return title; }

    /** HTML text; may be the literal "null". */
    public String getDescription() { return description; }

    public String getLocation() { return location; }

    public DateTime getStart() { return start; }

    public DateTime getEnd() { return end; }

    public String getDetailUrl() { return detailUrl; }

    public String getRegistrationUrl() { return registrationUrl; }

    /**
     * The date line of the events list, in the device's zone and in the formats of the event
     * detail screen. An event that ends on the day it starts gives
     * "March 5, 2024, 9:00 AM - 11:30 AM"; otherwise both ends are written in full,
     * "March 5, 2024, 9:00 AM - March 7, 2024, 5:00 PM".
     */
    public String getFriendlyDateSpan() {
        DateTime localStart = start.withZone(DateTimeZone.getDefault());
        DateTime localEnd = end.withZone(DateTimeZone.getDefault());
        String span = localStart.toString("MMMM d, yyyy, h:mm a") + " - ";
        if (localStart.getYear() == localEnd.getYear() && localStart.getDayOfYear() == localEnd.getDayOfYear()) {
            span += localEnd.toString("h:mm a");
        } else {
            span += localEnd.toString("MMMM d, yyyy, h:mm a");
        }
        return span;
    }
}
