package com.garvalio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void appResourcesComeFromThePackedFile() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.garvalio.plus", app.getPackageName());
        assertEquals("Garvalio Forms", app.getString(com.garvalio.plus.R.string.appName));
    }
}
