/*
 * Shared base for the app's fragments: it reaches the application manager singleton, builds a
 * tappable sponsorship banner, works out which link types text should auto-link, and cancels
 * notifications. configureSponsorship(inf, org) inflates a banner for a random sponsorship of the
 * organization and keeps it in sponsorshipHeader; while a banner is kept, onResume refills it with
 * a fresh random sponsorship and records an ad impression on every resume. A tap on the banner
 * reads the URL, ad id and tenant code from tags set on the view, logs the tap to Flurry and the
 * app's analytics, and opens the URL in a viewer activity. Subclasses supply setUpView.
 */
package net.rd.android.membercentric.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.RDAnalytics;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Sponsorship;

public abstract class BaseFragment extends Fragment
{
    //region fields
    private FrameLayout sponsorshipHeader = null;
    //endregion

    //region fragment lifecycle events

    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState)
    {
        // Empty placeholder by default; subclasses override this to inflate their own layout.
        return new View(getActivity());
    }

    //endregion

    //region behavior methods
    
    public abstract void setUpView();
    //endregion


    protected ApplicationManager getApplicationManager()
    {
        return ApplicationManager.getInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only fragments whose earlier configureSponsorship call found a sponsorship hold a header
        // here; all others skip the ad rotation and impression.
        if (sponsorshipHeader != null)
        {
            Organization org = getApplicationManager().getSelectedOrg();
            if (org != null)
            {
                Sponsorship sponsorship = org.getRandomSponsorship();
                if (sponsorship != null)
                {
                    configureSponsorship(sponsorshipHeader, sponsorship, org.getTenantCode());

                    RDAnalytics.getInstance().adImpression(getContext(), sponsorship.getId());
                }
            }
        }
    }

    public void onSearchPressed()
    {
    }

    protected int getAutoLinkMask(Context c)
    {
        // Cached in the application manager, so the package queries below run only while no value
        // has been stored.
        Integer autoLinkMask = getApplicationManager().getAutoLinkMask();

        if (autoLinkMask == null)
        {
            // start with web urls (1) and email addresses (2)
            int mask = 3;

            // if nothing can handle a send intent, keep only web urls
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            if (!canHandleIntent(c, emailIntent))
                mask = 1;

            // if nothing can open a web url, drop web urls
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
            // Worked cases: no email handler but a browser leaves 1; an email handler but no
            // browser gives 3 - 1 = 2; neither gives 1 - 1 = 0, so nothing is auto-linked.
            if (!canHandleIntent(c, webIntent))
                mask--;

            getApplicationManager().setAutoLinkMask(mask);
            return mask;
        }

        return autoLinkMask.intValue();
    }

    protected boolean canHandleIntent(Context c, Intent intent)
    {
        PackageManager packageManager = c.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, which are the ones
        // an implicit startActivity call can reach.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return !activities.isEmpty();
    }

    //region utility methods
    protected FrameLayout configureSponsorship(LayoutInflater inf, Organization org)
    {
        Sponsorship sponsorship = org.getRandomSponsorship();

        if (sponsorship != null)
        {
            // Inflated without a parent; the caller adds the returned layout to its own view
            // hierarchy.
            FrameLayout layout = (FrameLayout)inf.inflate(R.layout.header_sponsorship, null);
            configureSponsorship(layout, sponsorship, org.getTenantCode());

            sponsorshipHeader = layout;
        }
        else
        {
            // if no sponsorship returned, make sure we clear out the field
            sponsorshipHeader = null;
        }

        // Null when the organization had no sponsorship, so callers must cope with a missing
        // header.
        return sponsorshipHeader;
    }

    private void configureSponsorship(FrameLayout layout, Sponsorship sponsorship, String tenantCode)
    {
        ImageView sponsorshipImage = (ImageView)layout.findViewById(R.id.listSponsorshipBanner);

        Picasso.with(getActivity()).load(sponsorship.getImageUrl()).into(sponsorshipImage);
        // The click listener reads these tags from the tapped view instead of capturing values, so
        // when onResume reconfigures the same layout, a tap opens the newly shown sponsorship.
        layout.setTag(R.id.sponsorshipUrl, sponsorship.getClickUrl());
        layout.setTag(R.id.sponsorshipAdId, sponsorship.getId());
        layout.setTag(R.id.tenantCode, tenantCode);
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    String tag = (String) v.getTag(R.id.sponsorshipUrl);
                    int adId = (Integer) v.getTag(R.id.sponsorshipAdId);
                    String tenantCode = (String) v.getTag(R.id.tenantCode);

                    Uri uri = null;
                    try
                    {
                        uri = Uri.parse((tag.startsWith("http") ? "" : "http://") + tag);
                    }
                    catch (Exception e)
                    {
                        // the url is malformed; fall through to the error toast
                    }

                    // uri stays null only when parsing threw above.
                    if (uri != null)
                    {
                        Map<String, String> sponsorshipTapped = new HashMap<>();
                        sponsorshipTapped.put("TenantCode", tenantCode);

                        FlurryAgent.logEvent("Sponsorship ad was tapped", sponsorshipTapped);

                        RDAnalytics.getInstance().adClickthrough(v.getContext(), adId);

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e)
                {
                    // no-op
                }
            }
        });
    }

    public static void cancelNotification(Context c, int notificationId)
    {
        // getSystemService can return null, hence the check before cancelling.
        NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null)
            notificationManager.cancel(notificationId);
    }
    //endregion
}
