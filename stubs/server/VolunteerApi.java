// Part of the local replacement for the remote services: Volunteer/* (opportunities, sign up,
// withdraw).
package stubs.server;

import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VolunteerApi implements Area {
    static final String APPLIED = "Applied";
    static final String WITHDRAWN = "Withdrawn";

    @Override
    public Response handle(String route, Call call) {
        switch (route) {
            case "Volunteer/GetVolunteerOpportunityList": {
                call.req.expect("GET");
                List<JSONObject> all = call.tenant.all("Opportunities");
                all.sort(Comparator.comparing(o -> o.optString("StartDateTime")));
                JSONArray out = new JSONArray();
                for (JSONObject o : all) out.put(view(call, o));
                return Response.json(out);
            }
            case "Volunteer/VolunteerForOpportunity":
                call.req.expect("POST");
                return Response.json(signUp(call, opportunity(call)));
            case "Volunteer/WithdrawFromOpportunity":
                call.req.expect("DELETE");
                return Response.json(withdraw(call, opportunity(call)));
            default:
                return null;
        }
    }

    private JSONObject opportunity(Call call) {
        return call.tenant.get("Opportunities", "VolunteerOpportunityKey", call.need("volunteerOpportunityKey"));
    }

    private JSONObject signUp(Call call, JSONObject o) {
        if (!o.optBoolean("CanSignUpViaApi")) throw conflict("Sign-up for this opportunity is not online");
        if (!isOpen(o)) throw conflict("This opportunity is closed");
        if (spacesLeft(o) <= 0) throw conflict("This opportunity is full");
        if (status(o, call.me).equals(APPLIED)) throw conflict("Already signed up");
        application(o, call.me).put("Status", APPLIED);
        return view(call, o);
    }

    private JSONObject withdraw(Call call, JSONObject o) {
        if (!status(o, call.me).equals(APPLIED)) throw conflict("Not signed up");
        if (Dates.isPast(o.optString("EndDateTime"))) throw conflict("This opportunity has ended");
        application(o, call.me).put("Status", WITHDRAWN);
        return view(call, o);
    }

    private JSONObject view(Call call, JSONObject o) {
        JSONObject v = new JSONObject()
                .put("VolunteerOpportunityKey", o.getString("VolunteerOpportunityKey"))
                .put("Title", o.optString("Title"))
                .put("PictureUrl", o.optString("PictureUrl"))
                .put("Description", o.optString("Description"))
                .put("StatusText", !isOpen(o) ? "Closed" : spacesLeft(o) > 0 ? "Open" : "Full")
                .put("StartDateTime", o.optString("StartDateTime"))
                .put("EndDateTime", o.optString("EndDateTime"))
                .put("CloseDate", o.optString("CloseDate"))
                .put("Location", o.optString("Location"))
                .put("LinkToOpportunity", call.tenant.link("/volunteer/opportunity?Key=" + o.optString("VolunteerOpportunityKey")))
                .put("VolunteersNeeded", o.optInt("VolunteersNeeded"))
                .put("VolunteerSpotsAvailable", spacesLeft(o))
                .put("EstimatedHours", o.optInt("EstimatedHours"))
                .put("Points", o.optInt("Points"))
                .put("AdditionalRequirements", o.optString("AdditionalRequirements"))
                .put("CanSignUpViaApi", o.optBoolean("CanSignUpViaApi"))
                .put("ApplicationStatusText", status(o, call.me));
        if (!o.optString("CommunityKey").isEmpty()) {
            v.put("Community", Views.communityRef(call.tenant, o.getString("CommunityKey")));
        }
        return v;
    }

    private static boolean isOpen(JSONObject o) {
        return !Dates.isPast(o.optString("EndDateTime")) && !Dates.isPast(o.optString("CloseDate"));
    }

    private static int spacesLeft(JSONObject o) {
        int taken = 0;
        JSONObject applications = applications(o);
        for (String key : applications.keySet()) {
            if (applications.getJSONObject(key).optString("Status").equals(APPLIED)) taken++;
        }
        return Math.max(0, o.optInt("VolunteersNeeded") - taken);
    }

    private static String status(JSONObject o, String contactKey) {
        JSONObject a = applications(o).optJSONObject(contactKey);
        return a == null ? "" : a.optString("Status");
    }

    private static JSONObject applications(JSONObject o) {
        if (o.optJSONObject("Applications") == null) o.put("Applications", new JSONObject());
        return o.getJSONObject("Applications");
    }

    private static JSONObject application(JSONObject o, String contactKey) {
        JSONObject applications = applications(o);
        if (!applications.has(contactKey)) applications.put(contactKey, new JSONObject());
        return applications.getJSONObject(contactKey);
    }

    private static ApiException conflict(String message) {
        return new ApiException(409, message);
    }
}
