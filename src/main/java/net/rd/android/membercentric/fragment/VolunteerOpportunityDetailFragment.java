/*
 * Shows one volunteer opportunity, chosen by a list index passed in the fragment arguments, and
 * lets the user sign up for it or withdraw from it. onCreateView binds the view fields. setUpView
 * runs on every resume: it reads the opportunity at that index from the application manager, fills
 * in or hides each field, and themes the buttons with the organization's highlight color. A click
 * on the action button starts a VolunteerTask on the thread pool, which calls the network manager.
 * On success the task stores the returned opportunity back at the same index and redraws; a
 * failure whose message matches the invalid-credentials text asks the activity to prompt for
 * login.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.Locale;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.VolunteerOpportunity;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This fragment represents the body (detail view) for the Volunteer Opportunity fragment
 */
public class VolunteerOpportunityDetailFragment extends BaseFragment {

    /**
     * Index into the application manager's volunteer opportunity list. It is read from the "idx"
     * argument in onCreate, and VolunteerTask also uses it to write the updated opportunity back
     * in place.
     */
    private int selectedIdx = 0;
    private static final String TAG = "VolunteerDetailFragment";
    private TextView dates;
    private TextView oppStatus;
    private TextView appStatus;
    private TextView volunteersNeeded;
    private TextView spacesAvailable;
    private TextView location;
    private Button action;
    private ImageView image;
    private TextView description;
    private TextView community;
    private TextView estimatedHours;
    private TextView points;
    private TextView deadline;
    private Button link;
    private TextView requirements;
    private TextView title;

    /**
     * Chooses which network call VolunteerTask makes; any value other than WITHDRAW is sent as a
     * volunteer request.
     */
    private enum VolunteerActionType {
        VOLUNTEER,
        WITHDRAW
    }

    /**
     * The index travels in the arguments bundle under "idx", so it survives when the fragment is
     * recreated, and onCreate reads it back from there.
     */
    static VolunteerOpportunityDetailFragment newInstance(int idx) {
        VolunteerOpportunityDetailFragment f = new VolunteerOpportunityDetailFragment();

        Bundle args = new Bundle();
        args.putInt("idx", idx);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        Bundle args = getArguments();
        if (args != null) {
            // When the key is absent, the default of 0 points at the first opportunity in the
            // list.
            selectedIdx = args.getInt("idx", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With no selected organization or no parent container, an empty View is returned and no
        // field is bound, so setUpView later finds location null and returns early.
        if (getApplicationManager().getSelectedOrg() == null || container == null) {
            return new View(getActivity());
        }

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.volunteer_opportunity_detail_content, container, false);

        title = v.findViewById(R.id.volunteerDetailTitle);
        dates = v.findViewById(R.id.volunteerDetailDates);
        oppStatus = v.findViewById(R.id.volunteerDetailOppStatus);
        appStatus = v.findViewById(R.id.volunteerDetailAppStatus);
        volunteersNeeded = v.findViewById(R.id.volunteerDetailVolunteersNeeded);
        spacesAvailable = v.findViewById(R.id.volunteerDetailSpacesAvailable);
        location = v.findViewById(R.id.volunteerDetailLocation);
        action = v.findViewById(R.id.volunteerDetailAction);
        image = v.findViewById(R.id.volunteerDetailImage);
        description = v.findViewById(R.id.volunteerDetailDescription);
        community = v.findViewById(R.id.volunteerDetailCommunity);
        estimatedHours = v.findViewById(R.id.volunteerDetailEstimatedHours);
        points = v.findViewById(R.id.volunteerDetailPoints);
        deadline = v.findViewById(R.id.volunteerDetailDeadline);
        requirements = v.findViewById(R.id.volunteerDetailRequirements);
        link = v.findViewById(R.id.volunteerDetailLink);

        return v;
    }

    public void onResume() {
        super.onResume();
        // Redrawing on every resume means the page shows the opportunity as currently stored in
        // the application manager, including one replaced by a finished VolunteerTask.
        setUpView();
    }
    /**
     * Updates the view to reflect the selected volunteer opportunity
     */
    @Override
    public void setUpView() {

        Organization currentOrg = getApplicationManager().getSelectedOrg();
        // This also covers the placeholder view created in onCreateView when no organization was
        // selected or no container was given, which leaves the view fields unassigned.
        if (currentOrg == null || getActivity() == null || location == null) {
            return;
        }

        // Short date style in the device locale is shared by the date range and the deadline
        // below.
        DateTimeFormatter dtf = DateTimeFormat.shortDate().withLocale(Locale.getDefault());

        boolean isCustomVolunteerLabel = false;
        String volunteerLabel = currentOrg.getVolunteerLabel();
        String defaultVolunteerLabel = getString(R.string.MainMenuVolunteerLabel);
        // A label counts as custom only when it is non-empty and differs from the default menu
        // label ignoring case. The custom flag switches the needed-count, points and button
        // wording to the generic person/points/sign-up strings.
        if (!TextUtils.isEmpty(volunteerLabel) && !volunteerLabel.equalsIgnoreCase(defaultVolunteerLabel)) {
            isCustomVolunteerLabel = true;
        }

        // Linkify
        location.setAutoLinkMask(getAutoLinkMask(getActivity()));
        description.setAutoLinkMask(getAutoLinkMask(getActivity()));

        // Set theming
        int highlightColor = currentOrg.getHighlightColor();
        // MULTIPLY tints the button's existing background drawable with the highlight color rather
        // than replacing it, so its shape is kept; the text is set to white on top.
        action.getBackground().setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
        action.setTextColor(Color.WHITE);

        link.getBackground().setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
        link.setTextColor(Color.WHITE);

        // If nothing comes back for selectedIdx, the else branch at the end logs the failure and
        // shows a short toast, and the fields keep whatever they showed before.
        VolunteerOpportunity vo = getApplicationManager().getVolunteerOpportunity(selectedIdx);
        if (vo != null) {
            title.setText(vo.getTitle());

            String datesText = vo.getStartDate().toString(dtf);
            // An end date whose year is 1 or lower is treated as absent, so only the start shows;
            // otherwise the text becomes start + " - " + end, both in the short date format.
            if (vo.getEndDate() != null && vo.getEndDate().getYear() > 1) {
                datesText += " - " + vo.getEndDate().toString(dtf);
            }

            dates.setText(datesText);

            oppStatus.setText(vo.getOpportunityStatus());

            if (!TextUtils.isEmpty(vo.getUserApplicationStatus())) {
                // The localized template carries a [status] placeholder that is replaced with the
                // user's application status.
                String statusText = getString(R.string.VolunteerApplicationStatus)
                        .replace("[status]", vo.getUserApplicationStatus());
                appStatus.setText(statusText);
                appStatus.setVisibility(View.VISIBLE);
            } else {
                appStatus.setVisibility(View.GONE);
            }

            String subject;
            if (isCustomVolunteerLabel) {
                subject = getString(R.string.VolunteerLabelPersons);
            } else {
                subject = getString(R.string.VolunteerLabelVolunteers);
            }
            // The chained replace calls fill [subject] with the persons or volunteers wording and
            // [n] with the count; for example, 5 needed puts "5" where [n] stood.
            volunteersNeeded.setText(getString(R.string.VolunteerDetailNumberNeeded)
                    .replace("[subject]", subject)
                    .replace("[n]", String.valueOf(vo.getVolunteersNeeded())));
            spacesAvailable.setText(getString(R.string.VolunteerDetailSlotsAvailable)
                    .replace("[n]", String.valueOf(vo.getSpacesAvailable())));

            if (vo.getLocation() != null && vo.getLocation().length() > 0) {
                location.setText(vo.getLocation());
                location.setVisibility(View.VISIBLE);
            } else {
                location.setVisibility(View.GONE);
            }

            // The key is kept in the button's tag, so the click listeners read it when clicked
            // instead of holding on to this vo.
            action.setTag(vo.getOpportunityKey());
            // If both volunteering and withdrawing are allowed, volunteering wins; if neither is
            // allowed, the button is hidden.
            if (vo.userCanVolunteer()) {
                if (isCustomVolunteerLabel) {
                    action.setText(R.string.VolunteerDetailActionTitleSignUp);
                } else {
                    action.setText(R.string.VolunteerDetailActionTitleVolunteer);
                }

                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VolunteerTask task = new VolunteerTask(getActivity());
                        // Args is an inner class of the task, so it is created through task.new.
                        // The tenant code is read from the organization selected at click time,
                        // and the activity is passed as the task's context.
                        VolunteerTask.Args taskArgs = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), action.getTag().toString(), VolunteerActionType.VOLUNTEER);
                        // THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks
                        // instead of queuing on the default serial executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskArgs);
                    }
                });

                action.setVisibility(View.VISIBLE);
            } else if (vo.userCanWithdraw()) {
                action.setText(R.string.VolunteerDetailActionTitleWithdraw);

                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VolunteerTask task = new VolunteerTask(getActivity());
                        VolunteerTask.Args taskArgs = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), action.getTag().toString(), VolunteerActionType.WITHDRAW);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskArgs);
                    }
                });

                action.setVisibility(View.VISIBLE);
            } else {
                action.setVisibility(View.GONE);
            }

            if (vo.getImageUrl() != null && vo.getImageUrl().length() > 0) {
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                Picasso.with(getActivity())
                        .load(vo.getImageUrl())
                        .into(image);
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }

            String desc = vo.getDescription();
            // A description that is the literal text "null" is hidden the same way as an empty or
            // null one.
            if (desc != null && desc.length() > 0 && !desc.equals("null")) {
                description.setText(desc);
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }

            // A community name of "null" is treated as missing, just like an empty one.
            if (TextUtils.isEmpty(vo.getCommunityName()) || vo.getCommunityName().equals("null")) {
                community.setVisibility(View.GONE);
            } else {
                community.setText(vo.getCommunityName());
                community.setVisibility(View.VISIBLE);
            }

            estimatedHours.setText(getString(R.string.VolunteerEstimatedHours)
                    .replace("[n]", String.valueOf(vo.getEstimatedHours())));

            String pointsLabel;
            if (isCustomVolunteerLabel) {
                pointsLabel = getString(R.string.VolunteerLabelPoints);
            } else {
                pointsLabel = getString(R.string.VolunteerLabelVolunteerPoints);
            }
            points.setText(getString(R.string.VolunteerTotalPoints)
                    .replace("[label]", pointsLabel)
                    .replace("[n]", String.valueOf(vo.getPoints())));

            if (vo.getDeadline() != null) {
                // The deadline uses the same short date format as the date range.
                deadline.setText(vo.getDeadline().toString(dtf));
                deadline.setVisibility(View.VISIBLE);
            } else {
                deadline.setVisibility(View.GONE);
            }

            if (vo.getRequirements() != null && vo.getRequirements().length() > 0) {
                requirements.setText(vo.getRequirements());
                requirements.setVisibility(View.VISIBLE);
            } else {
                requirements.setVisibility(View.GONE);
            }

            if (vo.getLinkToOpportunity() != null && vo.getLinkToOpportunity().length() > 0) {
                link.setTag(vo.getLinkToOpportunity());
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Organization currentOrg = getApplicationManager().getSelectedOrg();
                            // The link from the tag is passed through Tools.ssoLinkForOrg with the
                            // current organization before it is opened. Any exception, including
                            // having no activity that can handle the intent, ends in the error
                            // toast.
                            Uri url = Tools.ssoLinkForOrg(link.getTag().toString(),
                                    currentOrg, getContext());
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        } else {
            Log.e(TAG, "Unable to load volunteer opportunity");
            Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * AsyncTask which handles volunteer actions like signing up, sending applications and withdrawal requests
     */
    public class VolunteerTask extends AsyncTask<VolunteerTask.Args, Void, NetworkResponse> {
        /**
         * The context given at creation is passed to the network manager calls.
         */
        private Context context;

        /**
         * Holds the values for one request; doInBackground reads only the first Args it is given.
         */
        protected class Args {
            public String tenantCode;
            public String opportunityKey;
            public VolunteerActionType actionType;

            public Args(String tenantCode, String opportunityKey, VolunteerActionType actionType) {
                this.tenantCode = tenantCode;
                this.opportunityKey = opportunityKey;
                this.actionType = actionType;
            }
        }

        public VolunteerTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(VolunteerTask.Args... taskArgs) {

            NetworkResponse response;
            VolunteerTask.Args args = taskArgs[0];
            // A WITHDRAW action calls withdrawFromOpportunity; every other action calls
            // volunteerForOpportunity with the same tenant code and key.
            if (args.actionType == VolunteerActionType.WITHDRAW) {
                response = NetworkManager.getInstance().withdrawFromOpportunity(context, args.tenantCode, args.opportunityKey, "");
            } else {
                response = NetworkManager.getInstance().volunteerForOpportunity(context, args.tenantCode, args.opportunityKey, "");
            }
            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // The fragment may have been detached while the request ran. Without an activity,
            // getString and the application manager can't be used, so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            if (response.success) {
                // Only a returned VolunteerOpportunity with a non-empty key replaces the stored
                // entry; any other successful response leaves the screen unchanged.
                if (response.data instanceof VolunteerOpportunity) {
                    VolunteerOpportunity vo = (VolunteerOpportunity) response.data;
                    if (vo.getOpportunityKey() != null && vo.getOpportunityKey().length() > 0) {
                        // Storing the result at selectedIdx before calling setUpView makes the
                        // redraw read the new state, such as the action button switching from
                        // volunteer to withdraw when the returned opportunity allows it.
                        getApplicationManager().setVolunteerOpportunity(selectedIdx, vo);
                        setUpView();
                    }
                }
            } else if (response.message != null
                    && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                    && getActivity() != null) {
                ((BaseActivity) getActivity()).promptForLogin(getActivity());
            } else {
                // Other failures are only logged; the user sees no message.
                Log.e(TAG, "Volunteer task failed: " + response.message);
            }
        }
    }
}
