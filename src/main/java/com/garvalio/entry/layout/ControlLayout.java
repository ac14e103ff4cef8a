package com.garvalio.entry.layout;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.garvalio.common.AppSettings;
import com.garvalio.model.layout.CategoryItem;
import com.garvalio.model.layout.FormPageSize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * The placement of a form's controls on one page size: for each item name its bounds in page
 * points ({"x", "y", "w", "h"}). A page's layout also holds its portrait and landscape layouts
 * once they are attached.
 */
public class ControlLayout {

    /** How a page is shown: upright, on its side, or printed. */
    public enum PageOrientation {
        PDF, PORTRAIT, LANDSCAPE;

        /** The layout of the category for the page size, to which the orientations attach. */
        public ControlLayout layoutFor(CategoryItem category, FormPageSize size) {
            return category.getPageLayout(size);
        }

        /** The layout attached to the page's layout for this orientation, or null. */
        public ControlLayout lookup(ControlLayout pageLayout) {
            return pageLayout.attached.get(this);
        }

        public boolean isRotatable() {
            return this != PDF;
        }
    }

    /** The orientation a screen is held in. */
    public enum OrientationLock {
        ANY(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
        PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
        LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        private final int screenOrientation;

        OrientationLock(int screenOrientation) {
            this.screenOrientation = screenOrientation;
        }
    }

    private final String guid;
    private final int pageWidth;
    private JSONObject items;
    private final CategoryItem owner;
    private final String pageKey;
    private final String orientationKey;
    private final Map<PageOrientation, ControlLayout> attached = new EnumMap<>(PageOrientation.class);
    private Activity context;

    /**
     * owner, pageKey and orientationKey name where the items are kept in the category, so that
     * refresh can read them again; owner is null for a layout built from the form alone.
     */
    public ControlLayout(String guid, int pageWidth, JSONObject items, CategoryItem owner, String pageKey,
                         String orientationKey) {
        this.guid = guid;
        this.pageWidth = pageWidth;
        this.items = items;
        this.owner = owner;
        this.pageKey = pageKey;
        this.orientationKey = orientationKey;
    }

    public static void setOrientation(Activity activity, OrientationLock lock) {
        activity.setRequestedOrientation(lock.screenOrientation);
    }

    public String getGuid() {
        return guid;
    }

    public JSONObject getItems() {
        return items;
    }

    public void attach(PageOrientation orientation, ControlLayout layout) {
        attached.put(orientation, layout);
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    /** The settings of the screen the layout is shown on: activity's, else the last set one's. */
    public AppSettings getSettings(Activity activity) {
        if (activity != null) {
            context = activity;
        }
        return context != null ? new AppSettings(context) : AppSettings.getInstance();
    }

    /** Screen pixels per page point, so the page fills the screen's width. */
    public double getScale(AppSettings settings) {
        return pageWidth > 0 ? (double) settings.getScreenWidth() / pageWidth : 1.0;
    }

    /** The placement of the named control, or null when the layout does not show it. */
    public DefaultValues getDefaults(String name, double scale, int maxWidth, float textSize) throws JSONException {
        JSONObject item = items.optJSONObject(name);
        return item == null ? null : DefaultValues.fromJson(item, scale, maxWidth, textSize);
    }

    /** Keeps these items, on a page of width x height points, as the owner's PDF page. */
    public void keepAsPdfPage(int width, int height) {
        if (owner != null && orientationKey != null) {
            owner.setPdfPage(pageKey, orientationKey, width, height);
        }
    }

    /** The owner's PDF page {width, height} in points, or null. */
    public int[] getPdfPage() {
        return owner != null ? owner.getPdfPage() : null;
    }

    /** Reads the items again from the category, and refreshes the attached layouts. */
    public void refresh() {
        if (owner != null && orientationKey != null) {
            JSONObject stored = owner.findItems(pageKey, orientationKey);
            if (stored != null) {
                items = stored;
            }
        }
        for (ControlLayout layout : attached.values()) {
            if (layout != this) {
                layout.refresh();
            }
        }
    }

    /** Drops the attached layouts, so they are looked up again for the next form. */
    public void reset() {
        attached.clear();
    }
}
