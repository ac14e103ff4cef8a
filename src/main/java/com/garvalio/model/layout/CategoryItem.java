package com.garvalio.model.layout;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.garvalio.app.storage.FormDeleter;
import com.garvalio.common.AppSettings;
import com.garvalio.core.model.FormDefinition;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.entry.layout.ControlLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A named set of layouts of a form (a row of the layouts table), one per page size and, within
 * it, one per orientation. Its data JSON: "default" (the form's default set), "defaultPage" (the
 * page key shown first) and "layouts": {pageKey: {"orientation", "portrait": items,
 * "landscape": items}}, items being {itemName: {"x", "y", "w", "h"}} in page points.
 */
public class CategoryItem {

    private static final int MARGIN = 8;
    private static final int ROW_HEIGHT = 40;
    private static final int ROW_GAP = 8;

    private final String guid;
    private final String formGuid;
    private String title;
    private final boolean pdf;
    private final JSONObject data;
    private List<FormDefinition> formItems;
    private final Map<String, ControlLayout> pageLayouts = new HashMap<>();

    private CategoryItem(String guid, String formGuid, String title, boolean pdf, JSONObject data) {
        this.guid = guid;
        this.formGuid = formGuid;
        this.title = title;
        this.pdf = pdf;
        this.data = data;
    }

    /** The set kept as data (with its "title" and "pdf") under guid for the form. */
    public static CategoryItem fromJson(String guid, String formGuid, JSONObject data) {
        return new CategoryItem(guid, formGuid, data.optString("title", ""), data.optBoolean("pdf", false), data);
    }

    /** The data to keep, with the title and the pdf flag. */
    public JSONObject toJson() throws JSONException {
        data.put("title", title);
        data.put("pdf", pdf);
        return data;
    }

    /** The stored layout set with this guid of the form, or null. */
    public static CategoryItem find(GroupAccess db, String formGuid, String guid) {
        return FormDeleter.findCategory(db, formGuid, guid);
    }

    /**
     * Gives callback the layout set the form uses: its current one, else the one marked default,
     * else its first screen layout set; null when it has none.
     */
    public static void load(FormContext context, String formGuid, FormPageSize size, FormDeleter.SaveCallback callback) {
        callback.onSaved(load(context, formGuid));
    }

    /** The layout set the form uses, as load gives it; null when it has none. */
    public static CategoryItem load(FormContext context, String formGuid) {
        GroupAccess group = context.groupAccess;
        String current = null;
        Cursor c = group.getDb().rawQuery("SELECT current_layout FROM forms WHERE guid = ?", new String[]{formGuid});
        try {
            if (c.moveToFirst()) {
                current = c.getString(0);
            }
        } finally {
            c.close();
        }
        CategoryItem found = FormDeleter.findCategory(group, formGuid, current);
        if (found == null) {
            for (CategoryItem item : FormDeleter.loadCategoryList(group, formGuid, false)) {
                if (found == null || item.isDefault()) {
                    found = item;
                }
            }
        }
        return found;
    }

    /** A new, unsaved layout set of the form, laid out for the page size. */
    public static CategoryItem createFor(Form2 form, FormPageSize size) {
        CategoryItem item = new CategoryItem(UUID.randomUUID().toString(), form.getGuid(), form.getTitle(), false,
                new JSONObject());
        item.formItems = form.getItems();
        item.ensurePage(size);
        return item;
    }

    public static CategoryItem fromForm(Form2 form, FormPageSize size) {
        return createFor(form, size);
    }

    /** A layout set for the form; it is previous (its guid and layouts) reloaded when given, else new. */
    public static CategoryItem create(Context context, Form2 form, FormPageSize size, CategoryItem previous, boolean pdf) {
        JSONObject data;
        try {
            data = previous != null ? new JSONObject(previous.data.toString()) : new JSONObject();
            data.remove("default");
        } catch (JSONException e) {
            data = new JSONObject();
        }
        CategoryItem item = new CategoryItem(previous != null ? previous.guid : UUID.randomUUID().toString(),
                form.getGuid(), previous != null ? previous.title : form.getTitle(), pdf, data);
        item.formItems = form.getItems();
        item.ensurePage(size);
        return item;
    }

    public String getGuid() {
        return guid;
    }

    public String getId() {
        return guid;
    }

    public String getKey() {
        return guid;
    }

    public String getFormGuid() {
        return formGuid;
    }

    public String getName() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPdf() {
        return pdf;
    }

    public boolean isDefault() {
        return data.optBoolean("default", false);
    }

    /** The layouts by page key. */
    public JSONObject getLayoutsJson() {
        JSONObject layouts = data.optJSONObject("layouts");
        if (layouts == null) {
            layouts = new JSONObject();
            put(data, "layouts", layouts);
        }
        return layouts;
    }

    private JSONObject getPage(String pageKey) {
        return getLayoutsJson().optJSONObject(pageKey);
    }

    public boolean hasLayout(FormPageSize size) {
        return getPage(size.getKey()) != null;
    }

    public boolean hasPortrait(String pageKey) {
        JSONObject page = getPage(pageKey);
        return page != null && page.optJSONObject("portrait") != null;
    }

    public boolean hasLandscape(String pageKey) {
        JSONObject page = getPage(pageKey);
        return page != null && page.optJSONObject("landscape") != null;
    }

    /** The stored items of a page's orientation, or null. */
    public JSONObject findItems(String pageKey, String orientation) {
        JSONObject page = getPage(pageKey);
        return page == null ? null : page.optJSONObject(orientation);
    }

    public boolean isDefaultLayout(FormPageSize size) {
        return size.getKey().equals(data.optString("defaultPage", null));
    }

    public boolean canBeDefault(FormPageSize size) {
        return hasLayout(size) && !isDefaultLayout(size);
    }

    public void setDefaultLayout(FormPageSize size) {
        put(data, "defaultPage", size.getKey());
    }

    /** Whether the page can be switched to the orientation the flag names ("layoutsLandscape" or "layoutsPortrait"). */
    public boolean canToggleFlag(FormPageSize size, String flag) {
        JSONObject page = getPage(size.getKey());
        if (page == null) {
            return false;
        }
        boolean landscape = "landscape".equals(page.optString("orientation", "portrait"));
        return "layoutsLandscape".equals(flag) ? !landscape : landscape;
    }

    /** Shows the page on its side (true) or upright (false). */
    public void setToggleFlag(FormPageSize size, boolean landscape) {
        JSONObject page = getPage(size.getKey());
        if (page != null) {
            put(page, "orientation", landscape ? "landscape" : "portrait");
        }
    }

    public void assignLabel(GroupAccess db, String formId, String label) {
        setName(db, label);
    }

    public void setName(GroupAccess db, String name) {
        this.title = name;
        FormDeleter.saveCategory(db, this);
    }

    /** True when the set was made without the form's items, so they must be read before use. */
    public boolean needsReload() {
        return formItems == null;
    }

    public void reloadWith(Form2 form, AppSettings settings, FormPageSize size) {
        formItems = form.getItems();
        ensurePage(size);
    }

    /** Keeps the page's orientation's items as the PDF page, of width x height points. */
    public void setPdfPage(String pageKey, String orientation, int width, int height) {
        JSONObject page = new JSONObject();
        put(page, "page", pageKey);
        put(page, "items", orientation);
        put(page, "w", width);
        put(page, "h", height);
        put(data, "pdfPage", page);
    }

    /** The PDF page's {width, height} in points, or null when none was kept. */
    public int[] getPdfPage() {
        JSONObject page = data.optJSONObject("pdfPage");
        return page == null ? null : new int[]{page.optInt("w"), page.optInt("h")};
    }

    /** The items printed on the PDF page, or null when none was kept. */
    public JSONObject getPdfItems() {
        JSONObject page = data.optJSONObject("pdfPage");
        return page == null ? null : findItems(page.optString("page"), page.optString("items"));
    }

    /** The page's layout, which holds its orientations' layouts. */
    public ControlLayout getPageLayout(FormPageSize size) {
        ControlLayout layout = pageLayouts.get(size.getKey());
        if (layout == null) {
            ensurePage(size);
            layout = new ControlLayout(guid + "/" + size.getKey(), size.getWidth(), new JSONObject(), this,
                    size.getKey(), null);
            pageLayouts.put(size.getKey(), layout);
        }
        return layout;
    }

    /** The layout of the page upright (portrait) or on its side. */
    public ControlLayout buildLayout(Form2 form, boolean portrait) {
        if (formItems == null) {
            formItems = form.getItems();
        }
        String key = currentPageKey();
        FormPageSize size = FormRepository.getInstance().findPageSize(key, FormRepository.getInstance().defaultPageSize());
        ensurePage(size);
        String orientation = portrait ? "portrait" : "landscape";
        if (findItems(size.getKey(), orientation) == null) {
            put(getPage(size.getKey()), orientation, autoLayout(portrait ? size.getWidth() : size.getHeight()));
        }
        return new ControlLayout(guid + "/" + size.getKey() + "/" + orientation,
                portrait ? size.getWidth() : size.getHeight(), findItems(size.getKey(), orientation), this,
                size.getKey(), orientation);
    }

    /** The upright layout of the page, made from the form when the set has none. */
    public ControlLayout buildLayout(FormPageSize size) {
        ensurePage(size);
        put(data, "currentPage", size.getKey());
        return new ControlLayout(guid + "/" + size.getKey() + "/portrait", size.getWidth(),
                findItems(size.getKey(), "portrait"), this, size.getKey(), "portrait");
    }

    /**
     * The stored layout for running the form on the page (the set's default page when it has no
     * layout for this one), in the orientation shown; null when the set has none.
     */
    public ControlLayout createLayout(Activity activity, GroupAccess db, FormPageSize size, boolean landscape) {
        String key = hasLayout(size) ? size.getKey() : data.optString("defaultPage", null);
        if (key == null || getPage(key) == null) {
            return null;
        }
        FormPageSize page = FormRepository.getInstance().findPageSize(key, size);
        String orientation = landscape && hasLandscape(key) ? "landscape" : "portrait";
        JSONObject items = findItems(key, orientation);
        if (items == null) {
            return null;
        }
        ControlLayout layout = new ControlLayout(guid + "/" + key + "/" + orientation,
                "landscape".equals(orientation) ? page.getHeight() : page.getWidth(), items, this, key, orientation);
        layout.setContext(activity);
        return layout;
    }

    /**
     * Moves the editor from oldSize of oldLayout to newSize of this set: a page this set lacks is
     * copied from the old one. True when a layout was added, else updated as given.
     */
    public boolean updateFor(FormPageSize oldSize, CategoryItem oldLayout, FormPageSize newSize, boolean updated) {
        put(data, "currentPage", newSize.getKey());
        if (hasLayout(newSize)) {
            return updated;
        }
        JSONObject source = oldLayout != null && oldSize != null ? oldLayout.getPage(oldSize.getKey()) : null;
        if (source != null) {
            try {
                put(getLayoutsJson(), newSize.getKey(), new JSONObject(source.toString()));
            } catch (JSONException e) {
                ensurePage(newSize);
            }
        } else {
            ensurePage(newSize);
        }
        return true;
    }

    /** Makes sure the page has a landscape layout; true when one was made. */
    public boolean prepareLandscape(FormPageSize size) {
        return prepare(size, "landscape", size.getHeight());
    }

    /** Makes sure the page has a portrait layout; true when one was made. */
    public boolean preparePortrait(FormPageSize size) {
        return prepare(size, "portrait", size.getWidth());
    }

    private boolean prepare(FormPageSize size, String orientation, int width) {
        ensurePage(size);
        if (findItems(size.getKey(), orientation) != null) {
            return false;
        }
        put(getPage(size.getKey()), orientation, autoLayout(width));
        return true;
    }

    /** Whether every control of the current page fits across the width of a page "WxH". */
    public boolean fitsWidth(String size) {
        return extent("x", "w", "y", "h") <= parseSize(size, 0);
    }

    /** Whether every control of the current page fits down the height of a page "WxH". */
    public boolean fitsHeight(String size) {
        return extent("y", "h", "x", "w") <= parseSize(size, 1);
    }

    private static int parseSize(String size, int part) {
        String[] parts = size.split("x");
        return Integer.parseInt(parts[part].trim());
    }

    private double extent(String start, String length, String sideStart, String sideLength) {
        double max = 0;
        JSONObject page = getPage(currentPageKey());
        if (page == null) {
            return max;
        }
        for (String orientation : new String[]{"portrait", "landscape"}) {
            JSONObject items = page.optJSONObject(orientation);
            if (items == null) {
                continue;
            }
            String from = "landscape".equals(orientation) ? sideStart : start;
            String span = "landscape".equals(orientation) ? sideLength : length;
            Iterator<String> names = items.keys();
            while (names.hasNext()) {
                JSONObject item = items.optJSONObject(names.next());
                if (item != null) {
                    max = Math.max(max, item.optDouble(from, 0) + item.optDouble(span, 0));
                }
            }
        }
        return max;
    }

    private String currentPageKey() {
        String key = data.optString("currentPage", null);
        return key != null ? key : data.optString("defaultPage", FormRepository.getInstance().defaultPageSize().getKey());
    }

    /** Gives the page a portrait layout made from the form's items when it has no layout. */
    private void ensurePage(FormPageSize size) {
        if (getPage(size.getKey()) != null) {
            return;
        }
        JSONObject page = new JSONObject();
        put(page, "orientation", "portrait");
        put(page, "portrait", autoLayout(size.getWidth()));
        put(getLayoutsJson(), size.getKey(), page);
        if (!data.has("defaultPage")) {
            put(data, "defaultPage", size.getKey());
        }
    }

    /** The form's items one under the other across the page. */
    private JSONObject autoLayout(int width) {
        JSONObject items = new JSONObject();
        if (formItems == null) {
            return items;
        }
        int y = MARGIN;
        for (FormDefinition item : formItems) {
            JSONObject place = new JSONObject();
            put(place, "x", MARGIN);
            put(place, "y", y);
            put(place, "w", Math.max(0, width - 2 * MARGIN));
            put(place, "h", ROW_HEIGHT);
            put(items, item.getName(), place);
            y += ROW_HEIGHT + ROW_GAP;
        }
        return items;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }
}
