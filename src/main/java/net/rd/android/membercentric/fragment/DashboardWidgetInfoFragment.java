/*
 * Shows an information screen in the selected organization's colours, with one button that opens a
 * bundled HTML help page in WebviewActivity and another that opens
 * DashboardWidgetSettingsActivity. onCreateView inflates the layout and wires the buttons, and
 * onActivityCreated colours the views once they exist. No data is loaded; the only state is the
 * views and the organization read when the view is built.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.DashboardWidgetSettingsActivity;
import net.rd.android.membercentric.activity.WebviewActivity;
import net.rd.android.membercentric.model.Organization;

public class DashboardWidgetInfoFragment extends BaseFragment {
    private static final String TAG = "DashboardWidgetInfoFrag";
    private Organization org = null;
    private ImageView image;
    private TextView title;
    private TextView body;
    private AppCompatButton getStarted;
    private AppCompatButton settings;
    private View backgroundColor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds nothing to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //The parent activity should have a valid selected organization at this point
        org = getApplicationManager().getSelectedOrg();
        // Returns a bare placeholder view without setting any view field, so on a first view
        // backgroundColor stays null and onActivityCreated skips the colouring.
        if(org == null || container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.widget_info, container, false);
        backgroundColor = view.findViewById(R.id.backgroundColor);
        title = (TextView) view.findViewById(R.id.title);
        body = (TextView) view.findViewById(R.id.body);
        getStarted = (AppCompatButton) view.findViewById(R.id.getStarted);
        settings = (AppCompatButton) view.findViewById(R.id.configure);
        image = (ImageView) view.findViewById(R.id.image);

        //Set the click listener for the buttons
        getStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInstructions();
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null backgroundColor means no layout was built, so there is nothing to colour.
        if(getActivity() == null || backgroundColor == null) {
            return;
        }

        //Apply the organization colors
        backgroundColor.setBackgroundColor(org.getMainColor());
        title.setTextColor(org.getMainColor());
        body.setTextColor(org.getMainColor());
        // Only getStarted gets the highlight tint; the configure button keeps its own style.
        ViewCompat.setBackgroundTintList(getStarted, ColorStateList.valueOf(org.getHighlightColor()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUpView() {

    }

    private void showInstructions() {
        //Show the instructions
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("Title", getString(R.string.WidgetInstructionsTitle));
        // The page is read from the app's own assets folder, not from the network.
        intent.putExtra("URL", "file:///android_asset/help_html/widget_installation_instructions.html");
        startActivity(intent);
    }

    private void showSettings() {
        // Returns when the fragment has no activity to build the intent from.
        if(getActivity() == null) return;

        //Show the settings
        Intent intent = new Intent(getActivity(), DashboardWidgetSettingsActivity.class);
        startActivity(intent);
    }
}
