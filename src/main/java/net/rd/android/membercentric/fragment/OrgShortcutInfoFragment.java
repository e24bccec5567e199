/*
 * Explains home-screen shortcuts for the selected organization and creates one. The view is tinted
 * with the organization's colors. Its text says whether the launcher supports pinned shortcuts,
 * which needs Android O and later with launcher support, or will get a dynamic shortcut. Pressing
 * the button builds a shortcut whose id, labels, branded icon and launch intent come from the
 * organization's tenant code and names. It requests a pin when that is supported; otherwise it
 * adds a dynamic shortcut and switches the screen to a tutorial. The organization is read at view
 * creation for styling and read again on each press.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;

public class OrgShortcutInfoFragment extends BaseFragment {
	private final static String TAG = "OrgShortcutInfoFrag";
	
	private Organization org;
	
	private RelativeLayout root;
	private View backgroundColor;
	private TextView title;
	private TextView body;
	private AppCompatButton createShortcut;
	private ImageView image;
	
	/**
	 * Stays false unless onActivityCreated finds, on API 26 or later, a ShortcutManager reporting
	 * pin support; while false the dynamic wording is shown.
	 */
	private boolean isRequestPinnedShortcutSupported;
	
	public OrgShortcutInfoFragment() {
		org = null;
		
		isRequestPinnedShortcutSupported = false; 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		
		org = getApplicationManager().getSelectedOrg();
		// With no organization or no container, a bare View is returned and every view field stays
		// null. onActivityCreated then stops at its backgroundColor check.
		if (org==null || container==null)
			return new View(getActivity());
		
		v = inflater.inflate(R.layout.org_shortcut_info, container, false);
		root = (RelativeLayout)v.findViewById(R.id.root);
		backgroundColor = (View)v.findViewById(R.id.backgroundColor);
		title = (TextView)v.findViewById(R.id.title);
		body = (TextView)v.findViewById(R.id.body);
		createShortcut = (AppCompatButton)v.findViewById(R.id.createShortcut);
		image = (ImageView)v.findViewById(R.id.image);
		
		createShortcut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateDynamicShortcut();
			}
		});
				
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (getActivity()==null || backgroundColor==null)
			return;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			ShortcutManager shortcutManager;
			shortcutManager = getApplicationManager().getSystemService(ShortcutManager.class);
			if (shortcutManager != null)
				isRequestPinnedShortcutSupported = shortcutManager.isRequestPinShortcutSupported();
		}
		
		backgroundColor.setBackgroundColor(org.getMainColor());
		title.setTextColor(org.getMainColor());
		body.setTextColor(org.getMainColor());
		
		if (isRequestPinnedShortcutSupported) {
			// The "[orgName]" placeholder in the string resource is replaced by the short name.
			// For example, "Add [orgName]" with short name "Club" becomes "Add Club".
			body.setText(getString(R.string.OrgShortcutInfoPinned).replace("[orgName]", org.getShortName()));
		} else {
			body.setText(getString(R.string.OrgShortcutInfoDynamic).replace("[orgName]", org.getShortName()));
		}
		
		ViewCompat.setBackgroundTintList(createShortcut, ColorStateList.valueOf(org.getHighlightColor()));
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void setUpView() {

	}
	
	/**
	 * Runs only after a dynamic shortcut is added: it swaps in instructions and an image and hides
	 * the button.
	 */
	private void showDynamicShortcutTutorial() {
		body.setText(R.string.OrgShortcutInfoDynamicTutorial);
		image.setImageResource(R.drawable.shortcut_org_dynamic);
		createShortcut.setVisibility(View.GONE);			
	}
	
	private void updateDynamicShortcut() {
		Organization org;
		
		// Re-read so the shortcut matches the organization selected at the time of the press.
		org = getApplicationManager().getSelectedOrg();
		if (org==null)
			return;
		
		// Shortcut APIs exist from API 25; on older systems the press does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
		{
			try {
				ShortcutManager shortcutManager;
				shortcutManager = getApplicationManager().getSystemService(ShortcutManager.class);
				if (shortcutManager!=null)
				{
					ShortcutInfo.Builder builder;
					ShortcutInfo shortcutInfo;
					List<ShortcutInfo> shortcutInfoList;
					Intent intent;
					int shortcutResourceId;
					
					// Looks up a drawable named "branded_" plus the lower-cased tenant code;
					// tenant "ABC" needs branded_abc. getIdentifier returns 0 when no such
					// drawable exists, and then no shortcut is made.
					shortcutResourceId = getResources().getIdentifier("branded_" + org.getTenantCode().toLowerCase(), "drawable", getApplicationManager().getPackageName());
					if (shortcutResourceId == 0) {
						Log.e(TAG, "Branded icon branded_" + org.getTenantCode().toLowerCase() + " not found, unable to create shortcut");
						return;
					}
										
					// The id "ds-" plus tenant code gives each organization one shortcut id, so
					// adding it again replaces the earlier dynamic shortcut instead of creating a
					// second one.
					builder = new ShortcutInfo.Builder(getApplicationManager(), "ds-" + org.getTenantCode());
					builder.setShortLabel(org.getShortName());
					builder.setLongLabel(org.getLongName());
					builder.setIcon(Icon.createWithResource(getApplicationManager(), shortcutResourceId));
					
					// The app's own launch intent carries the tenant code as the "TenantCode"
					// extra.
					intent = getApplicationManager().getPackageManager().getLaunchIntentForPackage(getApplicationManager().getPackageName());
					if (intent != null) {
						intent.putExtra("TenantCode", org.getTenantCode());
						builder.setIntent(intent);
					}
					
					shortcutInfo = builder.build();
					
					shortcutInfoList = new ArrayList<ShortcutInfo>();
					shortcutInfoList.add(shortcutInfo);
	
					// requestPinShortcut only reports whether the system accepted the request to
					// show the pin prompt, not whether the user pinned the shortcut.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && shortcutManager!=null && shortcutManager.isRequestPinShortcutSupported()) {
						boolean result = shortcutManager.requestPinShortcut(shortcutInfo, null);
						Log.v(TAG, "Sent request for pinned shortcut.");
						if (!result) {
							Log.e(TAG, "System indicated failure from request to show pinned shortcut prompt.");
							if (getActivity()!=null)
								Toast.makeText(getActivity(), R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_SHORT).show();
						}
					} else {
						boolean result;
						// Dynamic path: a true result switches the screen to the tutorial; false
						// shows an error toast.
						result = shortcutManager.addDynamicShortcuts(shortcutInfoList);
						
						Log.v(TAG, "Sent request for dynamic shortcut.");
						if (result) {
							showDynamicShortcutTutorial();
						} else {
							Log.e(TAG, "System indicated failure from request for dynamic shortcut.");
							if (getActivity()!=null)
								Toast.makeText(getActivity(), R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_SHORT).show();
						}						
					}
				}
			} 
			catch (Exception ex)
			{
				// Any exception from building or publishing the shortcut is only logged; the user
				// sees no message.
				Log.e(TAG, "Failed to update dynamic shortcut: " + ex.getMessage());
			}	
		}
	}
	
}
