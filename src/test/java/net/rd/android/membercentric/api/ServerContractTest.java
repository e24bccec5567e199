// Tests of the app's network calls against the local replacement for the remote services
// (stubs/server), through AuthenticationManager and NetworkManager.
package net.rd.android.membercentric.api;

import android.content.Context;

import net.rd.android.membercentric.StubServer;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.keystore.AndroidKeyStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerContractTest {
    // From stubs/server/data.json
    private static final String TENANT = "harbor";
    /**
     * The login call takes the IAM key that the catalog lists for the harbor tenant, along with
     * the credentials.
     */
    private static final String IAM_KEY = "iam-harbor-7f3a9c";
    private static final UserCredentials ADA = new UserCredentials("ada.lind", "Harbor-Ada-1");
    /**
     * Document key that aFavouriteShowsInTheNextRead removes from and adds back to the favourites.
     */
    private static final String HOT_WORK_PERMIT = "aa000000-0000-4000-8000-000000000005";

    private Context context;

    /**
     * The server is started once for the whole class, before any test, since every test makes
     * network calls.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // The keystore provider is installed before each test, ahead of any PreferencesManager use
        // that a login triggers.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loginWithGoodCredentialsGivesAStoredToken() {
        AuthToken token = AuthenticationManager.getInstance().getToken(context, IAM_KEY, ADA, TENANT);

        assertNotNull(token);
        assertFalse(token.getToken().isEmpty());
        // getToken also stores the token, so the same value reads back from PreferencesManager for
        // the tenant.
        assertEquals(token.getToken(), PreferencesManager.getAuthToken(context, TENANT).getToken());
    }

    @Test
    public void loginWithAWrongPasswordGivesNoToken() {
        UserCredentials wrong = new UserCredentials("ada.lind", "not-her-password");

        // LoginActivity shows R.string.LoginMessageInvalidCredentials for a null token
        assertNull(AuthenticationManager.getInstance().getToken(context, IAM_KEY, wrong, TENANT));
    }

    @Test
    public void catalogGivesTheSeededTenants() {
        NetworkResponse response = NetworkManager.getInstance().getTenantCatalog(context, false, "");

        // response.message is used as the failure text, and on success response.data holds
        // Organization objects.
        assertTrue(response.message, response.success);
        List<String> codes = new ArrayList<>();
        for (Object org : (List<?>) response.data) codes.add(((Organization) org).getTenantCode());
        assertTrue(codes.toString(), codes.contains("harbor") && codes.contains("meadow"));
        // The harbor entry is found through the index of its code, so the catalog's order does not
        // matter.
        Organization harbor = (Organization) ((List<?>) response.data).get(codes.indexOf("harbor"));
        assertEquals(IAM_KEY, harbor.getHlIAMKey());
    }

    @Test
    public void aFavouriteShowsInTheNextRead() {
        // Signs in first. The favourite calls below take only the context and tenant code, not a
        // token.
        assertNotNull(AuthenticationManager.getInstance().getToken(context, IAM_KEY, ADA, TENANT));
        NetworkManager nm = NetworkManager.getInstance();

        // Removing first sets a known starting state, so the add is checked whatever an earlier
        // run left behind.
        assertTrue(nm.removeLibraryDocumentFromFavorites(context, TENANT, HOT_WORK_PERMIT).success);
        assertFalse(favouriteKeys().contains(HOT_WORK_PERMIT));

        NetworkResponse added = nm.addLibraryDocumentToFavorites(context, TENANT, HOT_WORK_PERMIT);
        assertTrue(added.message, added.success);
        assertTrue(favouriteKeys().contains(HOT_WORK_PERMIT));
    }

    private List<String> favouriteKeys() {
        // Reads the favourites again from the server and returns their document keys, failing the
        // test if the read is unsuccessful.
        NetworkResponse response = NetworkManager.getInstance().getMyFavoriteLibraryDocuments(context, TENANT);
        assertTrue(response.message, response.success);
        List<String> keys = new ArrayList<>();
        for (Object doc : (List<?>) response.data) keys.add(((LibraryDocument) doc).getDocumentKey());
        return keys;
    }
}
