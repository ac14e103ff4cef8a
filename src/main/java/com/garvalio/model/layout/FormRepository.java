package com.garvalio.model.layout;

import com.garvalio.StringIds;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The page sizes layouts are made for, and the layout category in use.
 */
public class FormRepository {

    private static final FormRepository INSTANCE = new FormRepository();

    private final List<FormPageSize> pages = Collections.unmodifiableList(Arrays.asList(
            new FormPageSize("phone", StringIds.page_phone, StringIds.page_phone_summary, 360, 640, false),
            new FormPageSize("tablet", StringIds.page_tablet, StringIds.page_tablet_summary, 800, 1280, false),
            new FormPageSize("letter", StringIds.page_letter, StringIds.page_letter_summary, 612, 792, true),
            new FormPageSize("a4", StringIds.page_a4, StringIds.page_a4_summary, 595, 842, true)));

    private CategoryItem category;

    public static FormRepository getInstance() {
        return INSTANCE;
    }

    public static FormRepository get() {
        return INSTANCE;
    }

    public List<FormPageSize> getPages() {
        return pages;
    }

    public FormPageSize defaultPageSize() {
        return pages.get(0);
    }

    /** The page size with this key, or fallback when there is none. */
    public FormPageSize findPageSize(String key, FormPageSize fallback) {
        for (FormPageSize page : pages) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }
        return fallback;
    }

    /** The page size forms run on: the default layout of the current category, else the phone screen. */
    public FormPageSize getPageSize() {
        if (category != null) {
            for (FormPageSize page : pages) {
                if (category.isDefaultLayout(page)) {
                    return page;
                }
            }
        }
        return defaultPageSize();
    }

    public void applyCategory(CategoryItem category) {
        this.category = category;
    }
}
