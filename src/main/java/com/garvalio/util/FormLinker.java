package com.garvalio.util;

import com.garvalio.data.GroupAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the form names inside link and command JSON in step with the forms they point at. Each
 * object naming a form holds "formGuid" and "formName"; forms are looked up in a map of guid to
 * current title.
 */
public class FormLinker {

    /** Messages about links that point at no form. */
    public static class ErrorList extends ArrayList<String> {
    }

    /**
     * Sets each "formName" to the current title of its "formGuid" (or the guid of a form known
     * only by name), and lists the linked form names in linkedForms. formDbName is the form the
     * link belongs to.
     */
    public static void resolve(GroupAccess group, String formDbName, JSONObject link, ArrayList<String> linkedForms,
                               Map<String, String> forms) throws JSONException {
        walk(link, forms, linkedForms, null, formDbName);
        nameCommands(link);
    }

    /**
     * Gives each command of the link ("cmd" with its "values") the "formName" and "fieldName" of
     * its last form and field values: the linked form and field its readers show.
     */
    private static void nameCommands(Object node) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            JSONArray names = obj.names();
            JSONArray values = obj.optJSONArray("values");
            for (int i = 0; obj.has("cmd") && values != null && i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                for (String key : new String[]{"formName", "fieldName"}) {
                    if (value != null && value.has(key)) {
                        obj.put(key, value.get(key));
                    }
                }
            }
            for (int i = 0; names != null && i < names.length(); i++) {
                nameCommands(obj.get(names.getString(i)));
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                nameCommands(((JSONArray) node).get(i));
            }
        }
    }

    public static void resolveLinks(GroupAccess group, String formDbName, JSONObject link, ArrayList<String> linkedForms,
                                    Map<String, String> forms) throws JSONException {
        resolve(group, formDbName, link, linkedForms, forms);
    }

    /**
     * Brings the command JSON of name up to date with the forms; a link to a missing form adds a
     * message to errors. True when anything was changed.
     */
    public static boolean relink(GroupAccess group, String name, JSONObject commands, List<String> errors,
                                 Map<String, String> forms) throws JSONException {
        return walk(commands, forms, null, errors, name);
    }

    private static boolean walk(Object node, Map<String, String> forms, List<String> linked, List<String> errors,
                                String owner) throws JSONException {
        boolean changed = false;
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            if (obj.has("formGuid") || obj.has("formName")) {
                changed = fix(obj, forms, linked, errors, owner);
            }
            JSONArray names = obj.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                changed |= walk(obj.get(names.getString(i)), forms, linked, errors, owner);
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                changed |= walk(array.get(i), forms, linked, errors, owner);
            }
        }
        return changed;
    }

    private static boolean fix(JSONObject obj, Map<String, String> forms, List<String> linked, List<String> errors,
                               String owner) throws JSONException {
        String guid = obj.optString("formGuid", null);
        String name = obj.optString("formName", null);
        boolean changed = false;
        if (guid != null && forms.containsKey(guid)) {
            String title = forms.get(guid);
            if (title != null && !title.equals(name)) {
                obj.put("formName", title);
                name = title;
                changed = true;
            }
        } else {
            String found = null;
            for (Map.Entry<String, String> e : forms.entrySet()) {
                if (e.getValue() != null && e.getValue().equals(name)) {
                    found = e.getKey();
                    break;
                }
            }
            if (found != null) {
                obj.put("formGuid", found);
                changed = true;
            } else if (errors != null) {
                errors.add(owner + ": no form " + (name != null ? name : guid));
            }
        }
        if (linked != null && name != null && !linked.contains(name)) {
            linked.add(name);
        }
        return changed;
    }
}
