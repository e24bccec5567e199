package net.rd.android.membercentric.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;

/**
 * Push notification settings: inbox messages (preference type 1) and announcements (type 2).
 * The preferences are kept for the device; a change re-registers the selected org's device so
 * the server gets the new opt-outs (other orgs send them at their next registration).
 */
public class SettingsFragment extends BaseFragment {
    /** Notification preference types, as PreferencesManager and the device registration use them. */
    private static final int NOTIFICATION_TYPE_INBOX = 1;
    private static final int NOTIFICATION_TYPE_ANNOUNCEMENTS = 2;

    private SwitchCompat notifyInbox;
    private SwitchCompat notifyAnnouncements;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() == null || container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.settings_fragment, container, false);

        notifyInbox = (SwitchCompat) view.findViewById(R.id.settingsNotifyInbox);
        notifyAnnouncements = (SwitchCompat) view.findViewById(R.id.settingsNotifyAnnouncements);

        setUpView();

        return view;
    }

    @Override
    public void setUpView() {
        if (getActivity() == null || notifyInbox == null) return;

        // The listeners are removed while the stored values are shown, so that showing them does
        // not register again
        notifyInbox.setOnCheckedChangeListener(null);
        notifyAnnouncements.setOnCheckedChangeListener(null);

        notifyInbox.setChecked(PreferencesManager.getNotificationPreference(getActivity(), NOTIFICATION_TYPE_INBOX));
        notifyAnnouncements.setChecked(PreferencesManager.getNotificationPreference(getActivity(), NOTIFICATION_TYPE_ANNOUNCEMENTS));

        notifyInbox.setOnCheckedChangeListener(new NotificationSwitchListener(NOTIFICATION_TYPE_INBOX));
        notifyAnnouncements.setOnCheckedChangeListener(new NotificationSwitchListener(NOTIFICATION_TYPE_ANNOUNCEMENTS));
    }

    /**
     * Stores the switch's value for its notification type and registers the device again.
     */
    private class NotificationSwitchListener implements CompoundButton.OnCheckedChangeListener {
        private final int type;

        NotificationSwitchListener(int type) {
            this.type = type;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (getActivity() == null) return;

            PreferencesManager.setNotificationPreference(getActivity(), type, isChecked);

            // RegisterDeviceTask reads both preferences and sends them as opt-outs; a null token
            // and unread count make registerForPush use the stored ones.
            Organization org = getApplicationManager().getSelectedOrg();
            if (org != null) {
                getApplicationManager().registerForPush(org.getTenantCode(), null, null);
            }
        }
    }
}
