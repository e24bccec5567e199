// Part of the local replacement for the remote services: Messaging/* (inbox, sent, send,
// reply, mark read, delete).
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessagingApi implements Area {
    @Override
    public Response handle(String route, Call call) {
        switch (route) {
            case "Messaging/GetInboxMessages":
                call.req.expect("GET");
                return Response.json(list(call, "To"));
            case "Messaging/GetSentMessages":
                call.req.expect("GET");
                return Response.json(list(call, "From"));
            case "Messaging/MarkMessageAsRead":
                call.req.expect("POST");
                return markRead(call, call.need("messageKey"));
            case "Messaging/SendMessageToContact": {
                call.req.expect("POST");
                JSONObject body = call.req.jsonObject();
                send(call, call.tenant.contact(Call.need(body, "ContactKey")).getString("ContactKey"),
                        Call.need(body, "Subject"), Call.need(body, "Body"));
                return Response.done();
            }
            case "Messaging/ReplyToMessage":
                call.req.expect("POST");
                return reply(call, call.req.jsonObject());
            case "Messaging/DeleteMessages":
                call.req.expect("POST");
                return delete(call, call.req.jsonArray());
            default:
                return null;
        }
    }

    static int unreadCount(Tenant tenant, String contactKey) {
        int n = 0;
        for (JSONObject m : tenant.all("Messages")) {
            if (visible(m, "To", contactKey) && !m.optBoolean("IsRead")) n++;
        }
        return n;
    }

    /** Stores a new message from the caller; it shows in both mailboxes. */
    static void send(Call call, String to, String subject, String body) {
        call.tenant.array("Messages").put(new JSONObject()
                .put("MessageKey", Store.newKey())
                .put("From", call.me)
                .put("To", to)
                .put("Subject", subject)
                .put("Message", body)
                .put("SentOn", Dates.now())
                .put("IsRead", false));
    }

    /** A message in the caller's inbox (side "To") or sent list (side "From"). */
    private static boolean visible(JSONObject m, String side, String contactKey) {
        return m.optString(side).equals(contactKey) && !Json.contains(Json.array(m, "DeletedBy"), contactKey);
    }

    private JSONArray list(Call call, String side) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : call.tenant.all("Messages")) {
            if (visible(m, side, call.me)) found.add(m);
        }
        found.sort(Comparator.comparing((JSONObject m) -> m.optString("SentOn")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject m : found) {
            out.put(view(call.tenant, m, side.equals("To")));
        }
        return out;
    }

    private JSONObject view(Tenant tenant, JSONObject m, boolean inbox) {
        JSONObject from = tenant.contact(m.getString("From"));
        JSONObject to = tenant.contact(m.getString("To"));
        return new JSONObject()
                .put("MessageKey", m.getString("MessageKey"))
                .put("Subject", m.optString("Subject"))
                .put("Message", m.optString("Message"))
                .put("SentOn", m.getString("SentOn"))
                .put("IsRead", !inbox || m.optBoolean("IsRead"))
                .put("FromContactKey", from.getString("ContactKey"))
                .put("FromFirstName", from.optString("FirstName"))
                .put("FromLastName", from.optString("LastName"))
                .put("FromDisplayName", from.optString("DisplayName"))
                .put("LinkToSenderProfile", profileLink(tenant, from))
                .put("LinkToSenderSmallImage", from.optString("PictureUrl"))
                .put("LinkToSenderLargeImage", from.optString("PictureUrl"))
                .put("IsSenderCompany", from.optBoolean("IsCompany"))
                .put("ToContactKey", to.getString("ContactKey"))
                .put("ToFirstName", to.optString("FirstName"))
                .put("ToLastName", to.optString("LastName"))
                .put("ToDisplayName", to.optString("DisplayName"))
                .put("LinkToRecipientProfile", profileLink(tenant, to))
                .put("LinkToRecipientSmallImage", to.optString("PictureUrl"))
                .put("LinkToRecipientLargeImage", to.optString("PictureUrl"));
    }

    static String profileLink(Tenant tenant, JSONObject contact) {
        return tenant.link("/people/profile?UserKey=" + contact.getString("ContactKey"));
    }

    private Response markRead(Call call, String key) {
        JSONObject m = call.tenant.get("Messages", "MessageKey", key);
        if (!visible(m, "To", call.me)) throw ApiException.notFound("Message '" + key + "'");
        m.put("IsRead", true);
        return Response.done();
    }

    private Response reply(Call call, JSONObject body) {
        String key = Call.need(body, "MailboxMessageKey");
        JSONObject original = call.tenant.get("Messages", "MessageKey", key);
        String other;
        if (original.optString("To").equals(call.me)) {
            other = original.getString("From");
        } else if (original.optString("From").equals(call.me)) {
            other = original.getString("To");
        } else {
            throw ApiException.notFound("Message '" + key + "'");
        }
        send(call, other, Call.need(body, "Subject"), Call.need(body, "Body"));
        return Response.done();
    }

    /** Removes the messages from the caller's mailbox; the other party keeps their copy. */
    private Response delete(Call call, JSONArray keys) {
        int deleted = 0;
        for (String key : Json.strings(keys)) {
            JSONObject m = Json.find(call.tenant.array("Messages"), "MessageKey", key);
            if (m != null && (m.optString("To").equals(call.me) || m.optString("From").equals(call.me))) {
                Json.add(Json.array(m, "DeletedBy"), call.me);
                deleted++;
            }
        }
        if (deleted == 0) throw ApiException.notFound("Messages");
        return Response.done();
    }
}
