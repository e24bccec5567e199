/*
 * Persists the app's device-wide and per-tenant state in Android shared preferences, using one
 * preferences file per concern. Each file name is a fixed prefix, with the tenant code appended
 * for tenant data. Most values are stored as plain strings, booleans, ints or longs, while
 * credentials pass through KeyStoreManager encryption before writing and decryption after reading.
 * Every accessor opens its file by name on each call, so nothing is cached in memory here. Most
 * getters catch failures and return a default, and most setters log and swallow them.
 * clearCachedData wipes several tenant files in one call.
 */
package net.rd.android.membercentric.api

import android.content.Context
import android.util.Log
import java.util.UUID
import net.rd.android.membercentric.ApplicationManager
import net.rd.android.membercentric.model.AuthToken
import net.rd.android.membercentric.model.UserCredentials
import org.joda.time.DateTime

/** Handles storage and retrieval of data via Android shared preferences. */
object PreferencesManager {

    private const val TAG = "PreferencesManager"
    /**
     * Appended to a contact key so the legacy and current profile JSON for one contact sit under
     * separate keys in the same file, e.g. "abc" and "abc_LEGACY".
     */
    private const val legacySuffix = "_LEGACY"

    /**
     * Removes credentials, every entry in the tenant's PROFILE_V2_ file, subscribed communities,
     * the contact list, the unread count and the menu header values. The auth token, member and
     * company flags, QR help flag, erased-credentials flag, default discussion and all
     * SESSIONSTATE values are left in place. Each step except clearMenuHeaderData catches its own
     * exceptions, so one failing does not stop the others. An exception from clearMenuHeaderData
     * reaches the caller. The erased-credentials flag stays set, so the next getCredentials call
     * decrypts rather than wipes, and finds nothing.
     */
    @JvmStatic
    fun clearCachedData(context: Context, tenantCode: String) {
        clearCredentials(context, tenantCode)
        // Empties the whole profile file, so the self contact key stored there goes too. Later
        // default-discussion calls then resolve a different file name.
        clearAllUserProfiles(context, tenantCode)
        clearSubscribedCommunities(context, tenantCode)
        clearContactList(context, tenantCode)
        clearUnreadMessageCount(context, tenantCode)
        clearMenuHeaderData(context, tenantCode)
    }

    /**
     * Returns a random UUID that is generated on the first call and returned unchanged by every
     * later call while the app's data exists. apply() updates the in-memory preferences before
     * returning, so a second call in the same process sees the stored value even if the disk write
     * has not finished. There is no try block here, so a preferences failure propagates to the
     * caller.
     */
    @JvmStatic
    fun getInstallationId(context: Context): String {
        val prefsSavedName = "SESSIONSTATE"
        val installationIdKey = "INSTALLATIONID"
        val sp = context.getSharedPreferences(prefsSavedName, 0)
        // Using 0 to allow just this app to access the setting in the sp
        // Check if we have a value in settings - if not, generate a new one
        var installationId: String
        // Testing contains() rather than reading with a default means an existing entry is never
        // regenerated.
        if (!sp.contains(installationIdKey)) {
            installationId = UUID.randomUUID().toString()
            sp.edit().putString(installationIdKey, installationId).apply()
        } else {
            installationId = sp.getString(installationIdKey, "")!!
        }
        return installationId
    }

    /**
     * Writes the encrypted username and password to CREDENTIALS_<tenantCode>. Credentials that
     * fail isValid are ignored and the stored pair is left untouched. Both values must encrypt
     * before anything is written. If either encryption throws, the previously stored pair stays as
     * it was.
     */
    @JvmStatic
    fun setCredentials(context: Context, tenantCode: String, creds: UserCredentials) {
        val prefsSavedName = "CREDENTIALS_" + tenantCode
        val unKey = "UN"
        val pwKey = "PW"
        if (!creds.isValid) return

        // Encrypt stored values
        var encUn: String? = null
        var encPw: String? = null
        try {
            encUn = KeyStoreManager.getInstance().encryptString(context, creds.username)
            encPw = KeyStoreManager.getInstance().encryptString(context, creds.password)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught while encrypting data in PreferencesManager.setCredentials():" + e.message)
        }

        // Persist encrypted values
        if (encUn == null || encPw == null) return
        // Reached only when both values encrypted, and both keys go through one editor and one
        // apply. The pair therefore replaces the old pair together rather than one key at a time.
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.putString(unKey, encUn)
            spe.putString(pwKey, encPw)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setCredentials(): " + e.message)
        }
    }

    /**
     * Returns the stored credentials for a tenant, or a pair of empty strings when none are
     * usable. The first call for a tenant is detected by the HASERASEDOLDCREDS flag being false.
     * That call wipes whatever pair is stored, sets the flag and returns empty credentials, which
     * means a fresh login is needed. Later calls read and decrypt the stored pair.
     */
    @JvmStatic
    fun getCredentials(context: Context, tenantCode: String) : UserCredentials {
        val prefsSavedName = "CREDENTIALS_" + tenantCode
        val unKey = "UN"
        val pwKey = "PW"
        val creds: UserCredentials
        var un = ""
        var pw: String
        val hasErasedOldCreds = getHasErasedSimpleCryptoCredentials(context, tenantCode)

        if (!hasErasedOldCreds) {
            // Wipe any old credentials for this tenant code and force a new login
            Log.d(TAG, "We haven't yet cleared the old credentials for $tenantCode, so doing that now.")
            // Setting the flag right after the wipe makes every later call for this tenant skip
            // this branch. clearCachedData and clearCredentials do not reset it.
            clearCredentials(context, tenantCode)
            setHasErasedSimpleCryptoCredentials(context, tenantCode, true)
            return UserCredentials("","")
        } else {
            // Pull encrypted values from shared preferences
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            // Missing keys read as empty strings, which the check below treats the same as an
            // absent pair.
            val encUn = sp.getString(unKey, "")
            val encPw = sp.getString(pwKey, "")

            // Decrypt values
            if (!encUn.isNullOrEmpty() && !encPw.isNullOrEmpty()) {
                try {
                    // The username goes into a temporary and is assigned to un only after the
                    // password also decrypts. A failure on either value therefore returns both
                    // fields empty, never a username without its password.
                    val decUn = KeyStoreManager.getInstance().decryptString(context, encUn)
                    pw = KeyStoreManager.getInstance().decryptString(context, encPw)
                    un = decUn
                } catch (e: Exception) {
                    pw = ""
                    Log.w(TAG, "Exception caught while decrypting data in PreferencesManager.getCredentials(): " + e.message)
                }
            } else {
                pw = ""
            }
            creds = UserCredentials(un, pw)
            return creds
        }
    }

    /**
     * Removes only the two credential keys. The HASERASEDOLDCREDS flag lives in a separate file
     * and is not affected.
     */
    @JvmStatic
    fun clearCredentials(context: Context, tenantCode: String) {
        val prefsSavedName = "CREDENTIALS_" + tenantCode
        val unKey = "UN"
        val pwKey = "PW"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.remove(unKey)
            spe.remove(pwKey)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearCredentials(): " + e.message)
        }
    }

    /**
     * Stores the token string, IAM key, tenant code and creation time for one tenant. All four
     * values go through one editor and a single apply, so the set is replaced as a unit.
     */
    @JvmStatic
    fun setAuthToken(context: Context, tenantCode: String?, token: AuthToken?) {
        // The file name comes from the tenantCode argument, the key getAuthToken reads by, and
        // falls back to the token's own tenant code when the argument is empty. A null token
        // returns at the next check before any write.
        val prefsSavedName = "AUTHTOKEN_" + (if (tenantCode != null && tenantCode.length > 0) tenantCode else token?.tenantCode ?: "")
        val tokenKey = "TOKEN"
        val iamKey = "IAMKEY"
        val tcKey = "TENANTCODE"
        val tsKey = "TS"
        if (token == null) return
        try {
            // tc repeats the choice used for the file name. For example, with a null tenantCode
            // and a token whose tenant code is "abc", the file is AUTHTOKEN_abc and TENANTCODE
            // holds "abc".
            val tc = if (tenantCode != null && tenantCode.length > 0) tenantCode else token.tenantCode
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.putString(tokenKey, token.token)
            spe.putString(iamKey, token.iamKey)
            spe.putString(tcKey, tc)
            // Saved as milliseconds since the epoch through java.util.Date. getAuthToken turns it
            // back into a Joda DateTime in the default time zone.
            spe.putLong(tsKey, token.createdOn.toDate().time)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setAuthToken(): " + e.message)
        }
    }

    /**
     * Rebuilds a token from the tenant's AUTHTOKEN_ file. When nothing was stored, the result is
     * still an AuthToken, built from empty strings and a creation time at the epoch, because every
     * read falls back to a default. Null comes back only when opening the file, reading it or
     * constructing the token throws. Callers must inspect the fields, not just test for null, to
     * tell whether a token was saved.
     */
    @JvmStatic
    fun getAuthToken(context: Context, tenantCode: String): AuthToken? {
        var token: AuthToken? = null
        val prefsSavedName = "AUTHTOKEN_" + tenantCode
        val tokenKey = "TOKEN"
        val iamKey = "IAMKEY"
        val tcKey = "TENANTCODE"
        val tsKey = "TS"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val tokenStr = sp.getString(tokenKey, "")
            val iamKeyStr = sp.getString(iamKey, "")
            val tenantCodeStr = sp.getString(tcKey, "")
            // A missing timestamp reads as 0, the epoch itself.
            val createdOnDate = DateTime(sp.getLong(tsKey, 0))
            token = AuthToken(tokenStr, iamKeyStr, tenantCodeStr, createdOnDate)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getAuthToken(): " + e.message)
        }
        return token
    }

    fun clearAuthToken(context: Context, tenantCode: String) {
        val prefsSavedName = "AUTHTOKEN_" + tenantCode
        val tokenKey = "TOKEN"
        val iamKey = "IAMKEY"
        val tcKey = "TENANTCODE"
        val tsKey = "TS"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.remove(tokenKey)
            spe.remove(iamKey)
            spe.remove(tcKey)
            spe.remove(tsKey)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearAuthToken(): " + e.message)
        }
    }

    /**
     * Stores the raw catalog string and stamps TENANTSTS with the current time, so every write
     * refreshes the timestamp. A null catalog counts as removing the key, as SharedPreferences
     * defines for putString, and getTenantCatalog then returns an empty string.
     */
    @JvmStatic
    fun setTenantCatalog(context: Context, tenantCatalog: String?) {
        val prefsSavedName = "TENANTS"
        val tenantsKey = "TENANTS"
        val tsKey = "TENANTSTS"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.putString(tenantsKey, tenantCatalog)
            spe.putLong(tsKey, DateTime.now().millis)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setTenantCatalog(): " + e.message)
        }
    }

    @JvmStatic
    fun getTenantCatalog(context: Context): String? {
        val prefsSavedName = "TENANTS"
        val tenantsKey = "TENANTS"
        var tenantCatalog: String? = ""
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            tenantCatalog = sp.getString(tenantsKey, "")
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getTenantCatalog(): " + e.message)
        }
        return tenantCatalog
    }

    /**
     * Removes the catalog but not TENANTSTS, so the last write time remains after the catalog is
     * gone.
     */
    fun clearTenantCatalog(context: Context) {
        val prefsSavedName = "TENANTS"
        val tenantsKey = "TENANTS"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.remove(tenantsKey)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearTenantCatalog(): " + e.message)
        }
    }

    /**
     * The self contact key shares the PROFILE_V2_ file with the cached profile JSON, so
     * clearAllUserProfiles erases it as well. The default-discussion methods build their file name
     * from this value, so changing it moves them to another file.
     */
    @JvmStatic
    fun setSelfContactKey(context: Context, tenantCode: String, contactKey: String?) {
        val prefsSavedName = "PROFILE_V2_" + tenantCode
        val selfContactKey = "SELFCONTACTKEY"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.putString(selfContactKey, contactKey)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setSelfContactKey(): " + e.message)
        }
    }

    /**
     * Returns an empty string when no key is stored or the read fails.
     */
    @JvmStatic
    fun getSelfContactKey(context: Context, tenantCode: String): String? {
        val prefsSavedName = "PROFILE_V2_" + tenantCode
        val selfContactKey = "SELFCONTACTKEY"
        var selfContactKeyStr: String? = ""
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            selfContactKeyStr = sp.getString(selfContactKey, "")
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getSelfContactKey: " + e.message)
        }
        return selfContactKeyStr
    }

    /**
     * Caches one contact's profile JSON under the contact key, or under the key plus legacySuffix
     * when isLegacyKey is true. This keeps the current and legacy forms for the same contact side
     * by side. A null payload leaves any existing entry unchanged rather than removing it.
     */
    @JvmStatic
    fun setUserProfile(context: Context, tenantCode: String, contactKey: String, isLegacyKey: Boolean, jsonPayload: String?) {
        val prefsSavedName = "PROFILE_V2_" + tenantCode
        if (jsonPayload != null) {
            try {
                val sp = context.getSharedPreferences(prefsSavedName, 0)
                val spe = sp.edit()
                if (isLegacyKey) {
                    spe.putString(contactKey + legacySuffix, jsonPayload)
                } else {
                    spe.putString(contactKey, jsonPayload)
                }
                spe.apply()
            } catch (e: Exception) {
                Log.w(TAG, "Exception caught in PreferencesManager.setUserProfile(): " + e.message)
            }

        }
    }

    /**
     * Uses the same key choice as setUserProfile. The isLegacyKey value must match the one used on
     * write, or the lookup lands on the other key and typically returns an empty string.
     */
    @JvmStatic
    fun getUserProfile(context: Context, tenantCode: String, contactKey: String, isLegacyKey: Boolean): String? {
        val prefsSavedName = "PROFILE_V2_" + tenantCode
        var profileJson: String? = ""
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            if (isLegacyKey) {
                profileJson = sp.getString(contactKey + legacySuffix, "")
            } else {
                profileJson = sp.getString(contactKey, "")
            }

        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getUserProfile(): " + e.message)
        }
        return profileJson
    }

    /**
     * clear() empties the whole PROFILE_V2_ file, removing every contact's entries, legacy ones
     * included, along with SELFCONTACTKEY.
     */
    private fun clearAllUserProfiles(context: Context, tenantCode: String) {
        val prefsSavedName = "PROFILE_V2_" + tenantCode
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.clear()
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearAllUserProfiles(): " + e.message)
        }
    }

    /**
     * Type 1 maps to INBOXMESSAGES and type 2 to ANNOUNCEMENTS. The setting is device-wide, not
     * per tenant. Any other type is logged and nothing is written.
     */
    @JvmStatic
    fun setNotificationPreference(context: Context, type: Int, canNotify: Boolean) {
        val prefsSavedName = "NOTIFICATIONS"
        val inboxMessagesKey = "INBOXMESSAGES"
        val announcementsKey = "ANNOUNCEMENTS"
        try {
            val key: String
            val sp = context

                    .getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            when (type) {
                1 -> key = inboxMessagesKey
                2 -> key = announcementsKey
                else -> {
                    Log.e(TAG, "Unrecognized notification type: $type")
                    return
                }
            }
            spe.putBoolean(key, canNotify)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setNotificationPreference(): " + e.message)
        }
    }

    /**
     * An unset preference reads as true, while an unknown type or a caught exception yields false.
     * For example, a fresh install asking for type 2 gets true, and the same install asking for
     * type 3 gets false.
     */
    @JvmStatic
    fun getNotificationPreference(context: Context, type: Int): Boolean {
        val prefsSavedName = "NOTIFICATIONS"
        val inboxMessagesKey = "INBOXMESSAGES"
        val announcementsKey = "ANNOUNCEMENTS"
        var canNotify = false
        try {
            val key: String
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            when (type) {
                1 -> key = inboxMessagesKey
                2 -> key = announcementsKey
                else -> {
                    Log.e(TAG, "Unrecognized notification type: $type")
                    return false
                }
            }
            canNotify = sp.getBoolean(key, true)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getNotificationPreference(): " + e.message)
        }
        return canNotify
    }

    /**
     * Stores the communities JSON for a tenant, and a null payload keeps the previous value. This
     * file is named by tenant code, while the default-discussion methods name theirs by self
     * contact key, so the two values live in different files.
     */
    fun setSubscribedCommunities(context: Context, tenantCode: String, jsonPayload: String?) {
        val prefsSavedName = "COMMUNITIES_" + tenantCode
        val communitiesKey = "COMMUNITIES"
        if (jsonPayload != null) {
            try {
                val sp = context.getSharedPreferences(prefsSavedName, 0)
                val spe = sp.edit()
                spe.putString(communitiesKey, jsonPayload)
                spe.apply()
            } catch (e: Exception) {
                Log.w(TAG, "Exception caught in PreferencesManager.setSubscribedCommunities(): " + e.message)
            }

        }
    }

    /**
     * Returns an empty string when nothing is stored or the read fails.
     */
    fun getSubscribedCommunities(context: Context, tenantCode: String): String? {
        val prefsSavedName = "COMMUNITIES_" + tenantCode
        val communitiesKey = "COMMUNITIES"
        var communitiesJson: String? = ""
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            communitiesJson = sp.getString(communitiesKey, "")
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getSubscribedCommunities(): " + e.message)
        }
        return communitiesJson
    }

    /**
     * Removes only the COMMUNITIES key. Any other key in the same file stays.
     */
    fun clearSubscribedCommunities(context: Context, tenantCode: String) {
        val prefsSavedName = "COMMUNITIES_" + tenantCode
        val communitiesKey = "COMMUNITIES"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.remove(communitiesKey)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearSubscribedCommunities(): " + e.message)
        }
    }

    /**
     * One JSON string per tenant. A null payload is ignored and leaves the current list in place.
     */
    @JvmStatic
    fun setContactList(context: Context, tenantCode: String, jsonPayload: String?) {
        val prefsSavedName = "CONTACTS_" + tenantCode
        val contactsKey = "CONTACTS"
        if (jsonPayload != null) {
            try {
                val sp = context.getSharedPreferences(prefsSavedName, 0)
                val spe = sp.edit()
                spe.putString(contactsKey, jsonPayload)
                spe.apply()
            } catch (e: Exception) {
                Log.w(TAG, "Exception caught in PreferencesManager.setContactList(): " + e.message)
            }

        }
    }

    /**
     * Returns an empty string when nothing is stored or the read fails.
     */
    @JvmStatic
    fun getContactList(context: Context, tenantCode: String): String? {
        val prefsSavedName = "CONTACTS_" + tenantCode
        val contactsKey = "CONTACTS"
        var contactsJson: String? = ""
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            contactsJson = sp.getString(contactsKey, "")
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getContactList(): " + e.message)
        }
        return contactsJson
    }

    /**
     * Removes only the CONTACTS key for this tenant.
     */
    @JvmStatic
    fun clearContactList(context: Context, tenantCode: String) {
        val prefsSavedName = "CONTACTS_" + tenantCode
        val contactsKey = "CONTACTS"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.remove(contactsKey)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearContactList(): " + e.message)
        }
    }

    /**
     * Stores the count and mirrors it into the badgeCount of the widget item returned by
     * getItem(tenantCode, 1). commit() writes synchronously, unlike the apply() calls elsewhere,
     * so the preference is on disk before the widget item is touched. The database update sits
     * outside the try block. It therefore runs even when the preferences write failed, and its
     * exceptions reach the caller.
     */
    @JvmStatic
    fun setUnreadMessageCount(context: Context, tenantCode: String, count: Int) {
        Log.v(TAG, "SetUnreadMessageCount: $count")
        val prefsSavedName = "UNREAD_" + tenantCode
        val unreadKey = "UNREAD"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.putInt(unreadKey, count)
            spe.commit()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setUnreadMessageCount(): " + e.message)
        }

        val app = ApplicationManager.getInstance()
        val widgetItemDao = app.userDataDb.dashboardWidgetItemDao()
        // When no item exists for this tenant, only the preference is updated.
        val item = widgetItemDao.getItem(tenantCode, 1)
        if (item != null) {
            item.badgeCount = count
            widgetItemDao.insert(item)
        }

    }

    /**
     * Returns 0 when no count was stored or the read fails.
     */
    @JvmStatic
    fun getUnreadMessageCount(context: Context, tenantCode: String): Int {
        val prefsSavedName = "UNREAD_" + tenantCode
        val unreadKey = "UNREAD"
        var count = 0
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            count = sp.getInt(unreadKey, 0)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getUnreadMessageCount(): " + e.message)
        }
        return count
    }

    /**
     * Removes the stored count only. The widget item's badgeCount keeps the last value set by
     * setUnreadMessageCount.
     */
    fun clearUnreadMessageCount(context: Context, tenantCode: String) {
        val prefsSavedName = "UNREAD_" + tenantCode
        val unreadKey = "UNREAD"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.remove(unreadKey)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearUnreadMessageCount(): " + e.message)
        }
    }

    /**
     * Each of these per-tenant flags has its own file, e.g. ISMEMBER_abc for tenant "abc".
     * clearCachedData clears none of them.
     */
    @JvmStatic
    fun setUserIsMember(context: Context, tenantCode: String, isMember: Boolean) {
        val prefsName = "ISMEMBER_" + tenantCode
        val isMemberKey = "ISMEMBER"
        try {
            val sp = context.getSharedPreferences(prefsName, 0)
            val spe = sp.edit()
            spe.putBoolean(isMemberKey, isMember)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setUserIsMember(): " + e.message)
        }
    }

    /**
     * Returns false when unset or when the read fails.
     */
    @JvmStatic
    fun getUserIsMember(context: Context, tenantCode: String): Boolean {
        val prefsName = "ISMEMBER_" + tenantCode
        val isMemberKey = "ISMEMBER"
        var userIsMember = false
        try {
            val tempSp = context.getSharedPreferences(prefsName, 0)
            userIsMember = tempSp.getBoolean(isMemberKey, false)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getUserIsMember(): " + e.message)
        }
        return userIsMember
    }

    /**
     * Stored in ISCOMPANY_<tenantCode>, independent of the member flag, so both can be true at
     * once.
     */
    @JvmStatic
    fun setUserIsCompany(context: Context, tenantCode: String, isCompany: Boolean) {
        val prefsName = "ISCOMPANY_" + tenantCode
        val isCompanyKey = "ISCOMPANY"
        try {
            val sp = context.getSharedPreferences(prefsName, 0)
            val spe = sp.edit()
            spe.putBoolean(isCompanyKey, isCompany)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setUserIsCompany(): " + e.message)
        }
    }

    /**
     * Returns false when unset or when the read fails.
     */
    @JvmStatic
    fun getUserIsCompany(context: Context, tenantCode: String): Boolean {
        val prefsName = "ISCOMPANY_" + tenantCode
        val isCompanyKey = "ISCOMPANY"
        var userIsCompany = false
        try {
            val tempSp = context.getSharedPreferences(prefsName, 0)
            userIsCompany = tempSp.getBoolean(isCompanyKey, false)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getUserIsCompany(): " + e.message)
        }
        return userIsCompany
    }

    /**
     * Per-tenant flag in its own file. It is kept through clearCachedData.
     */
    @JvmStatic
    fun setHasSeenQrCodeHelpText(context: Context, tenantCode: String, hasSeen: Boolean) {
        val prefsName = "HASSEENQRCODEHELPTEXT_" + tenantCode
        val hasSeenQrCodeHelpTextKey = "HASSEENQRCODEHELPTEXT"
        try {
            val sp = context.getSharedPreferences(prefsName, 0)
            val spe = sp.edit()
            spe.putBoolean(hasSeenQrCodeHelpTextKey, hasSeen)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setHasSeenQrCodeHelpText(): " + e.message)
        }
    }

    /**
     * Returns false until setHasSeenQrCodeHelpText stores true, and also when the read fails.
     */
    @JvmStatic
    fun getHasSeenQrCodeHelpText(context: Context, tenantCode: String): Boolean {
        val prefsName = "HASSEENQRCODEHELPTEXT_" + tenantCode
        val hasSeenQrCodeHelpTextKey = "HASSEENQRCODEHELPTEXT"
        var hasSeenQrCodeHelpText = false
        try {
            val tempSp = context.getSharedPreferences(prefsName, 0)
            hasSeenQrCodeHelpText = tempSp.getBoolean(hasSeenQrCodeHelpTextKey, false)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getHasSeenQrCodeHelpText(): " + e.message)
        }
        return hasSeenQrCodeHelpText
    }

    /**
     * Written by getCredentials after its one-time wipe. Storing false here makes the next
     * getCredentials call wipe the tenant's credentials again and return an empty pair.
     */
    fun setHasErasedSimpleCryptoCredentials(context: Context, tenantCode: String, hasErased: Boolean) {
        val prefsSavedName = "HASERASEDOLDCREDS_" + tenantCode
        val hasErasedSimpleCryptoCredentialsKey = "HASERASEDOLDCREDS"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.putBoolean(hasErasedSimpleCryptoCredentialsKey, hasErased)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setHasErasedSimpleCryptoCredentials(): " + e.message)
        }
    }

    /**
     * False when unset, which is the value that triggers that wipe in getCredentials.
     */
    fun getHasErasedSimpleCryptoCredentials(context: Context, tenantCode: String): Boolean {
        val prefsSavedName = "HASERASEDOLDCREDS_" + tenantCode
        val hasErasedSimpleCryptoCredentialsKey = "HASERASEDOLDCREDS"
        var hasErased = false
        try {
            val tempSp = context.getSharedPreferences(prefsSavedName, 0)
            hasErased = tempSp.getBoolean(hasErasedSimpleCryptoCredentialsKey, false)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getHasErasedSimpleCryptoCredentials(): " + e.message)
        }
        return hasErased
    }

    /**
     * Photo and display name share the MENU_ file under separate keys and are set independently. A
     * null URL removes the PHOTO key.
     */
    @JvmStatic
    fun setLoggedInAsPhoto(context: Context, tenantCode: String, photoUrl: String?) {
        val prefsSavedName = "MENU_" + tenantCode
        val photoKey = "PHOTO"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.putString(photoKey, photoUrl)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setLoggedInAsPhoto(): " + e.message)
        }
    }

    /**
     * A null name removes the NAME key, and the photo entry is left as is.
     */
    @JvmStatic
    fun setLoggedInAsDisplayName(context: Context, tenantCode: String, name: String?) {
        val prefsSavedName = "MENU_" + tenantCode
        val nameKey = "NAME"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.putString(nameKey, name)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setLoggedInAsDisplayName(): " + e.message)
        }
    }

    /**
     * Returns an empty string when no photo is stored or the read fails.
     */
    @JvmStatic
    fun getLoggedInAsPhoto(context: Context, tenantCode: String): String? {
        val prefsSavedName = "MENU_" + tenantCode
        val photoKey = "PHOTO"
        var photoUrl: String? = ""
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            photoUrl = sp.getString(photoKey, "")
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getLoggedInAsPhoto(): " + e.message)
        }
        return photoUrl
    }

    /**
     * Returns an empty string when no name is stored or the read fails.
     */
    @JvmStatic
    fun getLoggedInAsDisplayName(context: Context, tenantCode: String): String? {
        val prefsSavedName = "MENU_" + tenantCode
        val nameKey = "NAME"
        var displayName: String? = ""
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            displayName = sp.getString(nameKey, "")
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getLoggedInAsDisplayName(): " + e.message)
        }
        return displayName
    }

    /**
     * Removes the PHOTO, NAME and EMAIL keys in one apply. With no try block here, a failure from
     * getSharedPreferences or edit propagates to clearCachedData and on to its caller.
     */
    fun clearMenuHeaderData(context: Context, tenantCode: String) {
        val prefsSavedName = "MENU_" + tenantCode
        val photoKey = "PHOTO"
        val nameKey = "NAME"
        val unKey = "EMAIL"
        val sp = context.getSharedPreferences(prefsSavedName, 0)
        val spe = sp.edit()
        spe.remove(photoKey)
        spe.remove(nameKey)
        spe.remove(unKey)
        spe.apply()
    }

    /**
     * The file name is built from getSelfContactKey, not the tenant code, so the value is tied to
     * the currently stored self contact key. After clearAllUserProfiles wipes that key, this reads
     * a different file and the earlier default is not found.
     */
    @JvmStatic
    fun getDefaultDiscussion(context: Context, tenantCode: String): String? {
        val prefsSavedName = "COMMUNITIES_" + getSelfContactKey(context, tenantCode)
        val defaultDiscussionKey = "DEFAULTDISCUSSION"
        var defaultDiscussionKeyStr: String? = ""
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            defaultDiscussionKeyStr = sp.getString(defaultDiscussionKey, "")
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getDefaultDiscussion(): " + e.message)
        }
        return defaultDiscussionKeyStr
    }

    /**
     * A null discussionKey leaves the current default unchanged. The target file depends on the
     * self contact key stored at the moment of the call.
     */
    @JvmStatic
    fun setDefaultDiscussion(context: Context, tenantCode: String, discussionKey: String?) {
        val prefsSavedName = "COMMUNITIES_" + getSelfContactKey(context, tenantCode)
        val defaultDiscussionKey = "DEFAULTDISCUSSION"
        if (discussionKey != null) {
            try {
                val sp = context.getSharedPreferences(prefsSavedName, 0)
                val spe = sp.edit()
                spe.putString(defaultDiscussionKey, discussionKey)
                spe.apply()
            } catch (e: Exception) {
                Log.w(TAG, "Exception caught in PreferencesManager.setDefaultDiscussion(): " + e.message)
            }

        }
    }

    /**
     * Removes the default from the file chosen by the current self contact key. An entry written
     * under an earlier key stays where it is.
     */
    @JvmStatic
    fun clearDefaultDiscussion(context: Context, tenantCode: String) {
        val prefsSavedName = "COMMUNITIES_" + getSelfContactKey(context, tenantCode)
        val defaultDiscussionKey = "DEFAULTDISCUSSION"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.remove(defaultDiscussionKey)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearDefaultDiscussion(): " + e.message)
        }
    }

    /**
     * Unlike most getters here, the default is null, so a caller can tell a value that was never
     * set from an empty string.
     */
    @JvmStatic
    fun getLastViewedOrg(context: Context): String? {
        val prefsSavedName = "SESSIONSTATE"
        val lastViewedOrgKey = "LASTEVIEWEDORG"
        var lastViewedOrgStr: String? = null
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            lastViewedOrgStr = sp.getString(lastViewedOrgKey, null)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getLastViewedOrg(): " + e.message)
        }
        return lastViewedOrgStr
    }

    /**
     * Device-wide, stored in SESSIONSTATE beside the installation id. A null tenant code removes
     * the key.
     */
    @JvmStatic
    fun setLastViewedOrg(context: Context, tenantCode: String?) {
        val prefsSavedName = "SESSIONSTATE"
        val lastViewedOrgKey = "LASTEVIEWEDORG"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.putString(lastViewedOrgKey, tenantCode)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setLastViewedOrg(): " + e.message)
        }
    }

    /**
     * Keys are the widget id written as decimal text, e.g. widget 42 maps under "42". Returns null
     * when no mapping exists or the read fails.
     */
    @JvmStatic
    fun getTenantCodeForWidget(context: Context, appWidgetId: Int): String? {
        val prefsSavedName = "TENANTCODEFORWIDGET"

        var tenantCodeForWidget: String? = null
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            tenantCodeForWidget = sp.getString(appWidgetId.toString(), null)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getTenantCodeForWidget(): " + e.message)
        }

        return tenantCodeForWidget
    }

    /**
     * commit() writes synchronously, so the mapping is on disk before this returns. A null tenant
     * code removes the mapping for that widget.
     */
    @JvmStatic
    fun setTenantCodeForWidget(context: Context, appWidgetId: Int, tenantCode: String?) {
        val prefsSavedName = "TENANTCODEFORWIDGET"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.putString(appWidgetId.toString(), tenantCode)
            spe.commit()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setTenantCodeForWidget(): " + e.message)
        }

    }

    /**
     * Stored in SESSIONSTATE, and a null value removes the key.
     */
    @JvmStatic
    fun setInstallReferrer(context: Context, installReferrerString: String?) {
        val prefsSavedName = "SESSIONSTATE"
        val campaignTrackingReferrerKey = "CAMPAIGNTRACKINGREFERRER"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.putString(campaignTrackingReferrerKey, installReferrerString)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setInstallReferrer(): " + e.message)
        }
    }

    /**
     * Returns null when no referrer is stored or the read fails.
     */
    @JvmStatic
    fun getInstallReferrer(context: Context): String? {
        val prefsSavedName = "SESSIONSTATE"
        val campaignTrackingReferrerKey = "CAMPAIGNTRACKINGREFERRER"
        var campaignTrackingReferrerStr: String? = null
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            campaignTrackingReferrerStr = sp.getString(campaignTrackingReferrerKey, null)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getInstallReferrer(): " + e.message)
        }
        return campaignTrackingReferrerStr
    }

    /**
     * Removes only the referrer key from SESSIONSTATE.
     */
    @JvmStatic
    fun clearInstallReferrer(context: Context) {
        val prefsSavedName = "SESSIONSTATE"
        val campaignTrackingReferrerKey = "CAMPAIGNTRACKINGREFERRER"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            val spe = sp.edit()
            spe.remove(campaignTrackingReferrerKey)
            spe.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearInstallReferrer(): " + e.message)
        }
    }

    // Set the Firebase messaging token
    @JvmStatic
    fun setFirebaseMessagingToken(context: Context, token: String?) {
        // Kept in SESSIONSTATE with the other device-wide values, so clearCachedData never touches
        // it. A null token removes the key.
        val prefsSavedName = "SESSIONSTATE"
        val key = "FCMTOKEN"
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            sp.edit().putString(key, token).apply()
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.setFirebaseMessagingToken() : " + e.message)
        }
    }

    // Get the Firebase messaging token
    @JvmStatic
    fun getFirebaseMessagingToken(context: Context): String? {
        // Returns null when no token is stored or the read fails.
        val prefsSavedName = "SESSIONSTATE"
        val key = "FCMTOKEN"
        var token: String? = null
        try {
            val sp = context.getSharedPreferences(prefsSavedName, 0)
            token = sp.getString(key, null)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in PreferencesManager.getFirebaseMessagingToken(): " + e.message)
        }
        return token
    }
}
