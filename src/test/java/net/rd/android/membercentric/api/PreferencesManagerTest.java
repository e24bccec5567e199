/*
 * Checks per-tenant storage in PreferencesManager, with a keystore provider installed before each
 * test so encryption can run under Robolectric. Credentials sit in a SharedPreferences file named
 * CREDENTIALS_ followed by the tenant code, with the username under UN and the password under PW.
 * Tokens are read back under the tenant code they were saved with.
 */
package net.rd.android.membercentric.api;

import android.content.Context;

import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.UserCredentials;

import org.joda.time.DateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerTest {
    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void credentialsAreStoredEncryptedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        // A read comes before the save because the first read for a tenant wipes its stored
        // credentials. Without this read, the later read would erase what was just saved.
        PreferencesManager.getCredentials(context, "alpha");
        PreferencesManager.setCredentials(context, "alpha", new UserCredentials("ann", "s3cret"));

        String stored = context.getSharedPreferences("CREDENTIALS_alpha", 0).getString("PW", "");
        assertNotEquals("", stored);
        // The raw stored password must be neither empty nor the plain text, which shows it is
        // written encrypted.
        assertNotEquals("s3cret", stored);

        UserCredentials creds = PreferencesManager.getCredentials(context, "alpha");
        assertEquals("ann", creds.getUsername());
        assertEquals("s3cret", creds.getPassword());
    }

    @Test
    public void firstReadForATenantWipesOldCredentials() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the old values are on disk before the first read wipes
        // them.
        context.getSharedPreferences("CREDENTIALS_beta", 0).edit().putString("UN", "x").putString("PW", "y").commit();

        // After the wipe, the returned credentials are not valid and the stored password reads
        // back as empty.
        assertFalse(PreferencesManager.getCredentials(context, "beta").isValid());
        assertEquals("", context.getSharedPreferences("CREDENTIALS_beta", 0).getString("PW", ""));
    }

    @Test
    public void aTokenIsReadBackUnderTheTenantCodeItWasSavedUnder() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesManager.setAuthToken(context, "gamma", new AuthToken("t-1", "iam-1", "", DateTime.now()));

        AuthToken token = PreferencesManager.getAuthToken(context, "gamma");
        assertEquals("t-1", token.getToken());
        // The token's tenant code comes from the key it was saved under.
        assertEquals("gamma", token.getTenantCode());
    }
}
