package net.rd.android.membercentric.util

import android.content.Context
import android.graphics.Color
import android.net.Uri
import androidx.core.text.HtmlCompat
import net.rd.android.membercentric.api.PreferencesManager
import net.rd.android.membercentric.model.DiscussionMessage
import net.rd.android.membercentric.model.Organization
import net.rd.android.membercentric.room.DashboardWidgetItem
import org.joda.time.DateTime

object Tools {
    /**
     * Null, empty or whitespace-only input returns null, not the original string.
     */
    @JvmStatic
    fun capitalize(str: String?): String ?= if(str.isNullOrBlank()) null else str.capitalize()

    /**
     * HTML to plain text: tags are dropped and entities decoded. Null gives "".
     */
    @JvmStatic
    fun convertHtml(html: String?): String {
        if (html.isNullOrEmpty()) return ""
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
    }

    /**
     * Web links carry the org's stored sign-in token so the site opens signed in; other links
     * (tel:, mailto:) and links without a stored token are returned as they are. Null gives null.
     */
    @JvmStatic
    fun ssoLinkForOrg(url: String?, org: Organization?, context: Context?): Uri? {
        if (url.isNullOrEmpty()) return null
        val uri = Uri.parse(url)
        if (org == null || context == null || (uri.scheme != "http" && uri.scheme != "https")) return uri
        val token = PreferencesManager.getAuthToken(context, org.tenantCode)?.token
        if (token.isNullOrEmpty()) return uri
        return uri.buildUpon().appendQueryParameter("ssoToken", token).build()
    }

    /**
     * The same colour with its red, green and blue parts at 80%; alpha is kept. Used for pressed
     * states.
     */
    @JvmStatic
    fun getDarkenedColor(color: Int): Int {
        return Color.argb(Color.alpha(color), (Color.red(color) * 0.8f).toInt(),
                (Color.green(color) * 0.8f).toInt(), (Color.blue(color) * 0.8f).toInt())
    }

    /**
     * The widget items a tenant starts with: inbox (type 1, its badge is the unread count),
     * discussions, announcements and events. extraData is the menu item each one opens.
     */
    @JvmStatic
    fun defaultDashboardWidgetItems(context: Context, tenantCode: String): List<DashboardWidgetItem> {
        val unread = PreferencesManager.getUnreadMessageCount(context, tenantCode)
        return listOf(
                DashboardWidgetItem(tenantCode, 1, "torino://current-tenant/inbox", 0, unread),
                DashboardWidgetItem(tenantCode, 2, "torino://current-tenant/all-discussions", 1, 0),
                DashboardWidgetItem(tenantCode, 3, "torino://current-tenant/announcements", 2, 0),
                DashboardWidgetItem(tenantCode, 4, "torino://current-tenant/events", 3, 0))
    }

    /**
     * Sample posts shown instead of live data in fake-data mode.
     */
    @JvmStatic
    fun createFakeDiscussions(): ArrayList<DiscussionMessage> {
        val messages = ArrayList<DiscussionMessage>()
        val subjects = arrayOf("Welcome to the community", "Meeting notes", "Volunteers needed")
        for (i in subjects.indices) {
            val body = "Sample post " + (i + 1) + " about " + subjects[i].lowercase() + "."
            messages.add(DiscussionMessage("fake-post-$i", "fake-thread-$i", subjects[i],
                    DateTime.now().minusHours(i * 5), body, body, "", getFakeUserName(), "",
                    "fake-contact-$i", "Sample Discussion", "fake-discussion", "Approved",
                    false, false, false, i, ArrayList()))
        }
        return messages
    }

    /**
     * The display name shown for the user in fake-data mode.
     */
    @JvmStatic
    fun getFakeUserName(): String = "Sample Member"
}
