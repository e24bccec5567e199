// Part of the local replacement for the remote services: small helpers for org.json values.
package stubs.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Json {
    private Json() {
    }

    /** The objects of an array member; an absent member gives an empty list (kept in the record). */
    static List<JSONObject> objects(JSONObject parent, String name) {
        JSONArray array = array(parent, name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** The array member, created empty when absent, so changes to it stay in the record. */
    static JSONArray array(JSONObject parent, String name) {
        JSONArray array = parent.optJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            parent.put(name, array);
        }
        return array;
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    static boolean contains(JSONArray array, String value) {
        return strings(array).contains(value);
    }

    static void add(JSONArray array, String value) {
        if (!contains(array, value)) array.put(value);
    }

    static boolean remove(JSONArray array, String value) {
        int index = strings(array).indexOf(value);
        if (index >= 0) array.remove(index);
        return index >= 0;
    }

    /** Removes the object whose field equals key; returns whether one was removed. */
    static boolean removeWhere(JSONArray array, String field, String key) {
        for (int i = 0; i < array.length(); i++) {
            if (key.equals(array.getJSONObject(i).optString(field))) {
                array.remove(i);
                return true;
            }
        }
        return false;
    }

    static JSONObject find(JSONArray array, String field, String key) {
        for (int i = 0; i < array.length(); i++) {
            if (key.equals(array.getJSONObject(i).optString(field))) return array.getJSONObject(i);
        }
        return null;
    }

    /** The first n items (n <= 0 means all). */
    static <T> List<T> first(List<T> list, int n) {
        return n > 0 && n < list.size() ? new ArrayList<>(list.subList(0, n)) : list;
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
