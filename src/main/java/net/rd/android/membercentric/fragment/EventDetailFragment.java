/*
 * Shows one event, chosen by its index in the application manager's event list, and lets the user
 * add it to a calendar or send it by email. newInstance stores the index as an argument, onCreate
 * reads it back, and onCreateView binds the views and sets up the description WebView. setUpView
 * fills everything in and runs from onResume, so the page is rebuilt each time the fragment
 * resumes. The two menu actions look the event up again by the same index when picked.
 */
package net.rd.android.membercentric.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EventDetailFragment extends BaseFragment {
    private static final String TAG = "EventDetailFragment";

    private LinearLayout header = null;
    private TextView title = null;
    private TextView start = null;
    private TextView end = null;
    private TextView startLabel = null;
    private TextView endLabel = null;
    private TableRow endRow = null;
    private TableRow placeRow = null;
    private TextView place = null;
    private TextView placeLabel = null;
    private WebView body = null;

    /**
     * Index into the application manager's events, used alike by setUpView and both menu actions.
     */
    private int selectedIdx = 0;

    /**
     * The index travels in the arguments bundle, which the fragment manager keeps when it
     * re-creates the fragment.
     */
    static EventDetailFragment newInstance(int idx) {
        EventDetailFragment f = new EventDetailFragment();

        Bundle args = new Bundle();
        args.putInt("idx", idx);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the calendar and email entries inflated from the event_detail menu.
        setHasOptionsMenu(true);

        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();

        // An empty View is returned when no organization is selected or there is no parent
        // container.
        if (org == null || container == null) {
            return new View(getActivity());
        }

        View rootView = inflater.inflate(R.layout.event_detail_content, container, false);

        header = (LinearLayout) rootView.findViewById(R.id.eventDetailHeaderContainer);
        title = (TextView) rootView.findViewById(R.id.eventDetailTitle);
        startLabel = (TextView) rootView.findViewById(R.id.eventDetailStartLabel);
        start = (TextView) rootView.findViewById(R.id.eventDetailStart);
        endRow = (TableRow) rootView.findViewById(R.id.eventDetailEndRow);
        endLabel = (TextView) rootView.findViewById(R.id.eventDetailEndLabel);
        end = (TextView) rootView.findViewById(R.id.eventDetailEnd);
        placeRow = (TableRow) rootView.findViewById(R.id.eventDetailPlaceRow);
        placeLabel = (TextView) rootView.findViewById(R.id.eventDetailPlaceLabel);
        place = (TextView) rootView.findViewById(R.id.eventDetailPlace);
        body = (WebView) rootView.findViewById(R.id.eventDetailBody);

        body.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                // Web, phone and mail links are passed through Tools.ssoLinkForOrg and opened by
                // another app, or a toast says that no app can. Returning true keeps the WebView
                // from loading them itself, and any other link loads inside the WebView.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel") || url.startsWith("mailto"))) {
                    Uri ssoLink = Tools.ssoLinkForOrg(url, getApplicationManager().getSelectedOrg(), view.getContext());

                    Intent i = new Intent(Intent.ACTION_VIEW, ssoLink);
                    try {
                        view.getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // The fragment may be detached by the time a link is tapped, so the toast
                        // is shown only while an activity is attached.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                        }
                    }

                    return true;
                }

                return false;
            }
        });

        // A transparent background lets the layout behind show through the description.
        body.setBackgroundColor(Color.TRANSPARENT);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        body.getSettings().setBuiltInZoomControls(true);
        body.getSettings().setDisplayZoomControls(false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Content is rebuilt on every resume, not only once after the view is created.
        setUpView();
    }

    @Override
    public void onDestroy(){
        // Loading a blank page stops whatever the WebView was showing before the reference is
        // dropped.
        if (body != null) {
            body.loadUrl("about:blank");
            body = null;
        }

        super.onDestroy();
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();

        if (org == null || getActivity() == null) {
            return;
        }

        Event event = getApplicationManager().getEvent(selectedIdx);
        // The mask from getAutoLinkMask decides which patterns in the location text become
        // tappable links.
        place.setAutoLinkMask(getAutoLinkMask(getActivity()));

        if (event != null) {
            title.setText(event.getTitle());

            DateTime eventStart = event.getStart();
            DateTime eventEnd = event.getEnd();

            // Same day means equal day of year and year, compared in each DateTime's own zone; the
            // text is then shown in the device's default zone. An event from 9:00 to 17:00 on one
            // day fills a single row as "MMMM d, yyyy, 9:00 AM - 5:00 PM" and hides the end row.
            if (eventStart.getDayOfYear() == eventEnd.getDayOfYear() && eventStart.getYear() == eventEnd.getYear()) {
                startLabel.setText(R.string.EventDetailsSingleRowLabel);
                start.setText(eventStart.withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy, h:mm a - ") + eventEnd.withZone(DateTimeZone.getDefault()).toString("h:mm a"));
                endRow.setVisibility(View.GONE);
            } else {
                // Events spanning days get separate start and end rows, each formatted as a date
                // followed by "at" and the time.
                startLabel.setText(R.string.EventDetailsStartLabel);
                endLabel.setText(R.string.EventDetailsEndLabel);
                start.setText(eventStart.withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
                end.setText(eventEnd.withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
                // Set visible explicitly because an earlier call may have hidden the end row.
                endRow.setVisibility(View.VISIBLE);
            }

            startLabel.setTextColor(org.getMainColor());
            endLabel.setTextColor(org.getMainColor());

            // A null or empty location hides the whole place row.
            if (event.getLocation() != null && event.getLocation().length() > 0) {
                placeLabel.setTextColor(org.getMainColor());
                place.setText(event.getLocation());

                placeRow.setVisibility(View.VISIBLE);
            } else {
                placeRow.setVisibility(View.GONE);
            }

            String hexColor = Integer.toHexString(org.getMainColor() & 0xffffff);
            // The description is used as HTML; a null value or the literal text "null" gives an
            // empty body.
            String content = (event.getDescription() != null && !event.getDescription().equals("null")) ? event.getDescription() : "";

            // Detail and registration links are appended as bold paragraphs, each only when its
            // URL is non-empty; taps on them go through the WebViewClient set in onCreateView.
            if (event.getDetailUrl() != null && event.getDetailUrl().length() > 0) {
                content += "<p><strong><a href=\"" + event.getDetailUrl() + "\">" + getActivity().getString(R.string.EventDetailsDetailUrlLabel) + "</a></strong></p>";
            }

            if (event.getRegistrationUrl() != null && event.getRegistrationUrl().length() > 0) {
                content += "<p><strong><a href=\"" + event.getRegistrationUrl() + "\">" + getActivity().getString(R.string.EventDetailsRegistrationUrlLabel) + "</a></strong></p>";
            }

            // With the asset folder as base URL, relative references in the HTML resolve against
            // the app's bundled assets.
            body.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
        } else {
            // A null event leaves the views as they were and shows an error dialog instead.
            Log.e(TAG, "Unable to load event");

            if (getActivity() != null) {
                ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad));
                dialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_detail, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item handled whether or not an app accepted the intent.
        if (item.getItemId() == R.id.addToCalendar) {
            try {
                Event event = getApplicationManager().getEvent(selectedIdx);
                // An edit intent with the calendar event item type asks a calendar app to prefill
                // a new event, with times as epoch milliseconds. Any failure, including a null
                // event or no calendar app, ends in the toast.
                Intent i = new Intent(Intent.ACTION_EDIT);
                i.setType("vnd.android.cursor.item/event");
                i.putExtra("beginTime", event.getStart().getMillis());
                i.putExtra("endTime", event.getEnd().getMillis());
                i.putExtra("title", event.getTitle());
                i.putExtra("eventLocation", event.getLocation());
                i.putExtra("description", event.getDescription());
                startActivity(i);
            } catch (Exception e) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                }
            }

            return true;
        }

        if (item.getItemId() == R.id.email) {
            // The event is fetched outside the try, but a null event only fails at getTitle inside
            // it, so it also ends in the toast.
            Event event = getApplicationManager().getEvent(selectedIdx);

            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_SUBJECT, event.getTitle());

                String content = event.getTitle() + "\n\n";
                // Unlike the screen, these times are formatted in each DateTime's own zone,
                // without conversion to the device zone.
                content += "Start: " + event.getStart().toString("MMMM d, yyyy, h:mm a") + "\n";
                content += "End: " + event.getEnd().toString("MMMM d, yyyy, h:mm a") + "\n";
                content += "Place: " + event.getLocation() + "\n\n";
                content += event.getDescription();

                i.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(i);
            } catch (Exception e) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                }
            }

            return true;
        }

        // Any other item is left to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
