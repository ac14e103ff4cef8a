package com.garvalio.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garvalio.DrawableIds;
import com.garvalio.Drawables;

/**
 * The icons a form or group can wear, each by the name stored with the form. The grid shows them
 * in catalogue order.
 */
public class IconAdapter extends BaseAdapter {

    public static final class IconItem {
        private final String name;
        private final int resId;

        IconItem(String name, int resId) {
            this.name = name;
            this.resId = resId;
        }

        public String getName() {
            return name;
        }

        public int getResId() {
            return resId;
        }
    }

    private static final IconItem[] ICONS = {
            new IconItem("form", DrawableIds.ic_form),
            new IconItem("list", Drawables.listsIcon),
            new IconItem("chart", DrawableIds.icChart),
            new IconItem("group", DrawableIds.ic_group),
            new IconItem("report", DrawableIds.ic_report),
            new IconItem("date", DrawableIds.dateIcon),
            new IconItem("history", DrawableIds.historyIcon),
            new IconItem("entry", DrawableIds.entry),
            new IconItem("file", DrawableIds.file),
            new IconItem("page", DrawableIds.pageIcon),
            new IconItem("layout", DrawableIds.layoutIcon),
            new IconItem("process", Drawables.processIcon),
            new IconItem("filter", DrawableIds.icFilter),
            new IconItem("query", DrawableIds.ic_query),
            new IconItem("total", DrawableIds.icTotal),
            new IconItem("equation", DrawableIds.ic_equation),
            new IconItem("field", DrawableIds.ic_field),
            new IconItem("variable", DrawableIds.variable),
            new IconItem("commands", DrawableIds.ic_commands),
            new IconItem("backup", DrawableIds.ic_backup),
    };

    private final Context context;

    public IconAdapter(Context context) {
        this.context = context;
    }

    /** The drawable of the icon name, or -1 for no or an unknown name. */
    public static int getIconResId(String name) {
        if (name != null) {
            for (IconItem icon : ICONS) {
                if (icon.name.equals(name)) {
                    return icon.resId;
                }
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return ICONS.length;
    }

    @Override
    public IconItem getItem(int position) {
        return ICONS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setImageResource(ICONS[position].resId);
        view.setContentDescription(ICONS[position].name);
        return view;
    }
}
