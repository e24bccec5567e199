package net.rd.android.membercentric.model;

import org.joda.time.DateTime;

/**
 * An API token for one tenant, with the IAM app key it was issued for. Both values are sent as
 * the auth headers of every API request. createdOn is the time the app received the token, and
 * AuthenticationManager refreshes tokens older than 22 hours.
 */
public class AuthToken {
    private String token;
    private String iamKey;
    private String tenantCode;
    private DateTime createdOn;

    public AuthToken(String token, String iamKey, String tenantCode, DateTime createdOn) {
        this.token = token;
        this.iamKey = iamKey;
        this.tenantCode = tenantCode;
        this.createdOn = createdOn;
    }

    public String getToken() { return token; }

    public String getIamKey() { return iamKey; }

    public String getTenantCode() { return tenantCode; }

    public DateTime getCreatedOn() { return createdOn; }
}
