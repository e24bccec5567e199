/*
 * Promotes a companion app chosen by the selected organization. It shows promo text with the
 * tenant and app names filled in, the app's logo, and either a launch button or a store badge,
 * depending on whether the app's package is installed. onCreateView only finds the widgets, and
 * setUpView runs on every onResume, so the installed check is repeated when the user comes back,
 * for example after installing from the store. Each click handler catches its own exceptions;
 * launch failures are logged and shown as a toast naming the app.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;

public class EventsentialFragment extends BaseFragment {

    private static final String TAG = "EventsentialFragment";

    private TextView promoText;
    private ImageView eventsentialLogo;
    private ImageButton googlePlayBadge;
    private Button launchIt;

    public EventsentialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getApplicationManager().getSelectedOrg() != null && container != null) {
            View v = inflater.inflate(R.layout.eventsential_activity, container, false);
            promoText = (TextView) v.findViewById(R.id.promoText);
            eventsentialLogo = (ImageView) v.findViewById(R.id.eventsentialLogo);
            googlePlayBadge = (ImageButton) v.findViewById(R.id.googlePlayBadge);
            launchIt = (Button) v.findViewById(R.id.launchIt);
            return v;
        }
        return new View(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rerunning setUpView here redoes the installed check and replaces the click listeners
        // with fresh ones.
        setUpView();
    }

    @Override
    public void setUpView() {
        final Organization org = getApplicationManager().getSelectedOrg();

        if (org != null && getActivity() != null) {
            // The "[TenantName]" and "[AppName]" placeholders in the string resource are replaced
            // with the org's long name and app name.
            String promoMsg =
                    getString(R.string.EventsentialPromoText)
                            .replace("[TenantName]", org.getLongName())
                            .replace("[AppName]", org.getEsAppName());
            promoText.setText(promoMsg);
            // Picasso loads the logo from the org's URL in the background and sets it on the
            // ImageView when done.
            Picasso.with(getActivity()).load(org.getEsAppLogoUrl()).into(eventsentialLogo);

            final String appName = org.getEsAppName();
            final String packageId = org.getEsPackageId();
            // A market: details URI for the org's package, opened with ACTION_VIEW by the badge
            // and, when not installed, by the logo.
            final String marketUrl = "market://details?id=" + packageId;
            googlePlayBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                        // If no activity can handle the URI, startActivity throws and the catch
                        // below logs it.
                        startActivity(marketIntent);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Unable to open Play Store page: " + e.getMessage());
                        // The stack trace is printed only when the exception has no message, since
                        // the log line then carries no detail.
                        if (e.getMessage() == null) e.printStackTrace();
                    }
                }
            });
            launchIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent launchIntent = new Intent();
                        // getLaunchIntentForPackage returns null when the package has no launch
                        // intent, and addCategory then throws; the catch turns that into a toast.
                        launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageId);
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        startActivity(launchIntent);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Unable to launch MemberCentric: " + e.getMessage());
                        if (e.getMessage() == null) e.printStackTrace();
                        String msg = EventsentialFragment.this.getResources().getString(R.string.ErrorUnableToLaunchEventsential);
                        // The error message uses the same "[AppName]" placeholder as the promo
                        // text.
                        msg = msg.replace("[AppName]", appName);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Stays false if listing packages throws, so the store badge is shown.
            boolean isInstalled = false;
            try {
                // check if Eventsential is installed
                List<PackageInfo> packages = getActivity().getPackageManager().getInstalledPackages(0);
                for (PackageInfo info : packages) {
                    String pname = info.packageName;
                    // Installed means an exact match on package name with the org's package id.
                    if (pname.equals(org.getEsPackageId())) {
                        isInstalled = true;
                        break;
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Exception caught while attempting to search for Eventsential on the device: " + e.getMessage());
            }

            // When installed, the launch button and the logo both launch the app; otherwise the
            // badge and the logo both open the store page.
            if (isInstalled) {
                launchIt.setVisibility(View.VISIBLE);
                googlePlayBadge.setVisibility(View.GONE);
                eventsentialLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent launchIntent = new Intent();
                            launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageId);
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(launchIntent);
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Unable to launch MemberCentric: " + e.getMessage());
                            if (e.getMessage() == null) e.printStackTrace();
                            String msg = EventsentialFragment.this.getResources().getString(R.string.ErrorUnableToLaunchEventsential);
                            msg = msg.replace("[AppName]", appName);
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else {
                launchIt.setVisibility(View.GONE);
                googlePlayBadge.setVisibility(View.VISIBLE);
                eventsentialLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                            startActivity(intent);
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Unable to open Play Store page: " + e.getMessage());
                            if (e.getMessage() == null) e.printStackTrace();
                        }
                    }
                });
            }

        }
    }

}
