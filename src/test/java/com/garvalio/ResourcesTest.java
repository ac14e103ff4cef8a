/*
 * Checks that resources load from the packaged app: the package name, the app name string, and
 * that the main screen layout inflates with each view MainAct looks up, each of the expected type.
 */
package com.garvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvalio.common.PopupViewLayout;
import com.garvalio.views.MaterialListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application is used, so the app's own startup code does not run and only the resources
 * are tested.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void appResourcesComeFromThePackedFile() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.garvalio.plus", app.getPackageName());
        assertEquals("Garvalio Forms", app.getString(com.garvalio.plus.R.string.appName));
    }

    @Test
    public void mainScreenLayoutHoldsTheViewsMainActLooksUp() {
        // Inflated with no parent, so the layout stands alone and no screen is started.
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(LayoutIds.main_act, null);
        assertTrue(root.findViewById(ViewIds.popup_layout) instanceof PopupViewLayout);
        assertTrue(root.findViewById(ViewIds.form_list) instanceof MaterialListView);
        assertTrue(root.findViewById(ViewIds.group_list) instanceof MaterialListView);
        assertTrue(root.findViewById(ViewIds.form_list_title) instanceof TextView);
        // The divider may be any type of view; only its presence is checked.
        assertTrue(root.findViewById(ViewIds.form_list_divider) != null);
        assertTrue(root.findViewById(ViewIds.exit_button) instanceof Button);
        assertTrue(root.findViewById(ViewIds.edition_icon) instanceof ImageView);
    }
}
