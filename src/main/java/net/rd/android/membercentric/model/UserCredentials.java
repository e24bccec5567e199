package net.rd.android.membercentric.model;

/**
 * A user name and password pair. PreferencesManager returns ("", "") when nothing is stored.
 */
public class UserCredentials {
    private String username;
    private String password;

    public UserCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() { return username; }

    public String getPassword() { return password; }

    /**
     * True when both the user name and the password are non-null and non-empty.
     */
    public boolean isValid() {
        return username != null && username.length() > 0
                && password != null && password.length() > 0;
    }
}
