/*
 * Enters values through the run screen's field controls and the screens they open, then checks the
 * JSON stored for the record and, in some tests, what is shown when the record is opened again.
 * openForm adds a form with the given definition and starts FormRunAct through run. pick replays
 * the next started screen, lets a test drive it, and feeds its result back, pausing and resuming
 * the run screen around it. Each test starts from an empty database and a cleared form cache;
 * tearDown resets the RxJava hooks and the upgrade state that buying Pro changes.
 */
package com.garvalio.views;

import com.garvalio.TestForms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.garvalio.BarcodeView;
import com.garvalio.ResourceIds;
import com.garvalio.Screen;
import com.garvalio.activities.CalendarAct;
import com.garvalio.activities.DatePickerAct;
import com.garvalio.activities.FieldPropertiesAct;
import com.garvalio.activities.FormEditorAct;
import com.garvalio.activities.MathAct;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.SizePictureAct;
import com.garvalio.activities.SignatureAct;
import com.garvalio.activities.TimePickerAct;
import com.garvalio.common.FlipView;
import com.garvalio.data.DbManager;
import com.garvalio.license.ProUpgradeTest;
import com.garvalio.license.UpgradeManager;
import com.garvalio.data.FormLoader;
import com.garvalio.data.FormContext;
import com.garvalio.model.appprefs.AppContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Locale;

import io.reactivex.plugins.RxJavaPlugins;

/** A date, a time and a signature entered through the field controls and their screens. */
@RunWith(RobolectricTestRunner.class)
public class EntryWidgetsTest {
    private static final String GROUP = "6b4f2d51-1c2e-4d0f-8a21-000000000009";
    private static final String GUID = "6b4f2d51-1c2e-4d0f-8a21-000000000010";
    private Application app;
    /**
     * Controller of the run screen that openForm started; pick pauses and resumes it around each
     * picked screen.
     */
    private ActivityController<FormRunAct> run;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestForms.emptyDatabase();
        // Every test reuses the same form GUID with a different definition, so cached forms must
        // be dropped.
        FormLoader.getInstance().clearCache();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        // equationFromMathActComputesInTheRunScreen buys Pro, and that state must not unlock Pro
        // for later tests.
        UpgradeManager.setState(null, UpgradeManager.UpgradeState.UNKNOWN);
    }

    private static SQLiteDatabase db() {
        return DbManager.getInstance().db();
    }

    private FormRunAct openForm(String definition) {
        FormContext context = addForm(definition);
        run = Robolectric.buildActivity(FormRunAct.class,
                FormRunAct.noRecordIntent(context, GUID, false, FormRunAct.NONE)).setup();
        // Idling lets the work the screen posts during setup finish before the screen is returned.
        idle();
        return run.get();
    }

    private FormContext addForm(String definition) {
        TestForms.group(GROUP, null);
        TestForms.form(GROUP, GUID, "Visits", 4, definition);
        // The context is built from the form's group as read back from the database.
        return new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group);
    }

    /** A form with a picture field: the field tapped, and the entry of its popup with the tag picked. */
    private FormRunAct pickPictureSource(int tag) {
        FormRunAct act = openForm("[{\"name\":\"Photo\",\"format\":\"FORMAT_PICTURE\"}]");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The field is found by its content description, which is its name.
        act.findViewById(ResourceIds.formRunControl).findViewsWithText(found, "Photo",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Screen.tap(found.get(0));
        // Tag 1 leads to a content pick and tag 0 to the camera, as the two picture tests show.
        Screen.tap(act.findViewById(ResourceIds.popupLayout).findViewWithTag(tag));
        return act;
    }

    /** Runs the screen the run screen started, lets act on it work, and hands its result back. */
    private <T extends Activity> void pick(Class<T> screen, java.util.function.Consumer<T> act) {
        // The run screen must have started exactly the expected screen; the intent is taken off
        // the queue here.
        Intent started = shadowOf(run.get()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The run screen is paused before the picker runs and gets the result before it resumes,
        // the order Android uses when a started screen returns.
        run.pause();
        T picker = Robolectric.buildActivity(screen, started).setup().get();
        act.accept(picker);
        // The picker must have finished, which is how it hands its result back.
        assertTrue(picker.isFinishing());
        shadowOf(run.get()).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        run.resume();
        idle();
    }

    /**
     * The pick button is the first ImageButton among the field's siblings in its parent; the test
     * fails if there is none.
     */
    private static ImageButton pickButton(View field) {
        ViewGroup box = (ViewGroup) field.getParent();
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) box.getChildAt(i);
            }
        }
        throw new AssertionError("no pick button");
    }

    private static void flipTo(FlipView flip, int value) {
        // Clicks the flip's third child until it shows value, at most 60 times; if value is never
        // reached, the caller's later asserts fail.
        for (int i = 0; i < 60 && flip.getSelected() != value; i++) {
            flip.getChildAt(2).performClick();
        }
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void layout(View view, int width, int height) {
        // Measuring and laying out at exact sizes gives the view fixed bounds, so touch
        // coordinates land on known cells.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject storedRecord() throws Exception {
        // stringForQuery reads the data column of the first matching row, and that text is parsed
        // as JSON.
        return new JSONObject(DatabaseUtils.stringForQuery(db(), "SELECT data FROM records WHERE form_guid = ?",
                new String[]{GUID}));
    }

    @Test
    public void dateTimeAndSignatureAreStoredAndShownAgain() throws Exception {
        FormRunAct act = openForm("[{\"name\":\"Day\",\"format\":\"FORMAT_DATE\"},"
                + "{\"name\":\"At\",\"format\":\"FORMAT_TIME24\"},{\"name\":\"Sign\",\"format\":\"FORMAT_SIGNATURE\"}]");

        pickButton(act.findViewById(ResourceIds.formRunControl).findViewWithTag("Day")).performClick();
        pick(CalendarAct.class, calendar -> {
            View days = calendar.findViewById(ResourceIds.calendarView);
            // The touches below treat the 700 by 800 grid as 100-pixel cells, seven across, with
            // one row above the days.
            layout(days, 700, 800);
            Calendar first = Calendar.getInstance();
            first.set(Calendar.DAY_OF_MONTH, 1);
            // Index of the 15th in a Sunday-first grid: if the 1st is a Wednesday, DAY_OF_WEEK is
            // 4, so cell is 3 + 14 = 17, which gives column 3 and row 2, touched at 350, 350 once
            // the top row is skipped.
            int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + 14;
            touch(days, MotionEvent.ACTION_DOWN, (cell % 7) * 100 + 50, (cell / 7 + 1) * 100 + 50);
            touch(days, MotionEvent.ACTION_UP, (cell % 7) * 100 + 50, (cell / 7 + 1) * 100 + 50);
            // The action button confirms the touched day and finishes the calendar.
            calendar.findViewById(ResourceIds.actionButton).performClick();
        });
        pickButton(act.findViewById(ResourceIds.formRunControl).findViewWithTag("At")).performClick();
        pick(TimePickerAct.class, time -> {
            // Flips set to 15 and 30 are stored as 15:30.
            flipTo(time.findViewById(ResourceIds.hourPicker), 15);
            flipTo(time.findViewById(ResourceIds.minutePicker), 30);
            time.findViewById(ResourceIds.actionButton).performClick();
        });
        java.util.ArrayList<View> signature = new java.util.ArrayList<>();
        act.findViewById(ResourceIds.formRunControl).findViewsWithText(signature, "Sign",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The signature control is found by its content description and tapped.
        signature.get(0).performClick();
        pick(SignatureAct.class, sign -> {
            View pad = sign.findViewById(ResourceIds.signatureView);
            // A 400 by 200 pad with one stroke through 10,10, 50,60 and 90,100.
            layout(pad, 400, 200);
            touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
            touch(pad, MotionEvent.ACTION_MOVE, 50, 60);
            touch(pad, MotionEvent.ACTION_UP, 90, 100);
            // The title bar action accepts the signature and finishes the screen.
            sign.onTitlebarActionClick(pad);
        });
        act.findViewById(ResourceIds.primaryButton).performClick();
        idle();

        JSONObject stored = storedRecord();
        Calendar day = Calendar.getInstance();
        // The stored day is the 15th of the current month, written as year, month, day.
        assertEquals(String.format(Locale.US, "%tY-%<tm-15", day), stored.getString("Day"));
        assertEquals("15:30", stored.getString("At"));
        // The signature is stored Base64-encoded: the pad's width and height, a bar, then the
        // stroke's points joined by semicolons.
        assertEquals("400,200|10,10;50,60;90,100", new String(android.util.Base64.decode(stored.getString("Sign"),
                android.util.Base64.NO_WRAP), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The calendar's menu opens DatePickerAct; the month and year chosen there are the date stored. */
    @Test
    public void monthAndYearFromDatePickerAreStored() throws Exception {
        FormRunAct act = openForm("[{\"name\":\"Day\",\"format\":\"FORMAT_DATE\"}]");
        pickButton(act.findViewById(ResourceIds.formRunControl).findViewWithTag("Day")).performClick();
        pick(CalendarAct.class, calendar -> {
            calendar.onTitlebarMenuClick(calendar.findViewById(ResourceIds.actionButton));
            // The menu's popup entry tagged 2 starts DatePickerAct for a result.
            calendar.findViewById(ResourceIds.popupLayout).findViewWithTag(2).performClick();
            ShadowActivity.IntentForResult month = shadowOf(calendar).getNextStartedActivityForResult();
            DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, month.intent).setup().get();
            // Month 2 is stored as 03, so the month flip counts from 0 and 2 is March.
            flipTo(picker.findViewById(ResourceIds.monthFlip), 2);
            flipTo(picker.findViewById(ResourceIds.yearFlip), 2027);
            picker.onTitlebarActionClick(null);
            // The picked month and year reach the calendar before its action button confirms the
            // date.
            shadowOf(calendar).receiveResult(month.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            calendar.findViewById(ResourceIds.actionButton).performClick();
        });
        // The day of the month is kept from today: on the 9th the expected date is 2027-03-09.
        String day = String.format(Locale.US, "2027-03-%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        act.findViewById(ResourceIds.primaryButton).performClick();
        idle();
        assertEquals(day, storedRecord().getString("Day"));
        // The field then shows the same text that was stored.
        assertEquals(day, ((android.widget.TextView) act.findViewById(ResourceIds.formRunControl).findViewWithTag("Day")).getText().toString());
    }

    /** An equation built in MathAct from a field's properties in the designer is saved and computes in the run screen. */
    @Test
    @Config(application = ProUpgradeTest.AmazonApp.class)
    public void equationFromMathActComputesInTheRunScreen() throws Exception {
        FormContext context = addForm("[{\"name\":\"Qty\",\"kind\":0,\"format\":\"FORMAT_INT\"},"
                + "{\"name\":\"Total\",\"kind\":0,\"format\":\"FORMAT_INT\"}]");
        FormEditorAct editor = Robolectric.buildActivity(FormEditorAct.class,
                FormEditorAct.createIntent(context, GUID, false)).setup().get();
        idle();
        ProUpgradeTest.buyProAsTheStore(); // math is Pro's
        FormEditorView page = editor.findViewById(com.garvalio.R.id.formEditor);
        // The Total field's bounds in the editor give the point to tap.
        Rect total = page.getFields().stream().filter(f -> f.getName().equals("Total")).findFirst().get().getViewRect();
        long t = android.os.SystemClock.uptimeMillis();
        // Two taps on Total's centre: each call passes the previous time as the down time and the
        // advanced time as the event time, so the events fall at t+50 through t+200.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t += 50, action, total.centerX(), total.centerY(), 0);
            page.dispatchTouchEvent(e);
            e.recycle();
        }
        // The double tap starts the field's properties screen for a result.
        ShadowActivity.IntentForResult edit = shadowOf(editor).getNextStartedActivityForResult();
        FieldPropertiesAct props = Robolectric.buildActivity(FieldPropertiesAct.class, edit.intent).setup().get();
        props.findViewById(ResourceIds.equationButton).performClick();
        ShadowActivity.IntentForResult equation = shadowOf(props).getNextStartedActivityForResult();
        MathAct math = Robolectric.buildActivity(MathAct.class, equation.intent).setup().get();
        idle();
        // The field list dialog offers Qty first; picking it, then times and 2, builds the
        // equation Qty * 2.
        math.findViewById(ResourceIds.fieldList).performClick();
        android.app.AlertDialog fields = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Qty", fields.getListView().getAdapter().getItem(0).toString());
        shadowOf(fields).clickOnItem(0);
        math.findViewById(ResourceIds.multiplyKey).performClick();
        math.findViewById(ResourceIds.digit2Key).performClick();
        math.onTitlebarActionClick(null);
        // Results are passed back by hand: from math to properties, then from properties to the
        // editor.
        shadowOf(props).receiveResult(equation.intent, shadowOf(math).getResultCode(), shadowOf(math).getResultIntent());
        props.onTitlebarActionClick(null);
        shadowOf(editor).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(props).getResultIntent());
        editor.onBackPressed(); // closes the cut and paste panel the tapped field showed
        // Lets 500 ms of delayed main-thread work run between the two back presses.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        editor.onBackPressed();
        // The second back asks through a dialog; its positive button keeps the changes the run
        // screen then uses.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        View form = Robolectric.buildActivity(FormRunAct.class, FormRunAct.noRecordIntent(context, GUID, false,
                FormRunAct.NONE)).setup().get().findViewById(ResourceIds.formRunControl);
        idle();
        android.widget.EditText qty = form.findViewWithTag("Qty");
        qty.requestFocus();
        // Qty gets focus before typing and Total gets focus afterwards, as when a user leaves the
        // field; Total then shows 4 * 2 = 8.
        qty.setText("4");
        form.findViewWithTag("Total").requestFocus();
        idle();
        assertEquals("8", ((android.widget.TextView) form.findViewWithTag("Total")).getText().toString());
    }

    /**
     * A picture chosen from a file for a picture field, turned and cropped in SizePictureAct on the drawn
     * screen, is stored and shown again.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = Screen.PHONE)
    public void croppedPictureIsStoredAndShownAgain() throws Exception {
        FormRunAct act = pickPictureSource(1);
        // Tag 1 started a content pick.
        Intent gallery = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A 140 by 200 PNG in the app's files directory is the file the pick returns.
        java.io.File file = new java.io.File(app.getFilesDir(), "shot.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            Bitmap.createBitmap(140, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        run.pause();
        // The pick's result carries the file's URI and is delivered while the run screen is
        // paused.
        shadowOf(act).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        run.resume();
        idle();
        // Turning right swaps width and height, so the crop yields 200 by 140.
        pick(SizePictureAct.class, crop -> {
            Screen.tap(crop.findViewById(ResourceIds.rotateRightButton));
            Screen.tap(crop.findViewById(ResourceIds.cropButton));
        });
        Screen.tap(act.findViewById(ResourceIds.primaryButton));

        // Under native graphics the stored Base64 PNG decodes to its real dimensions.
        byte[] png = android.util.Base64.decode(storedRecord().getString("Photo"), android.util.Base64.NO_WRAP);
        Bitmap stored = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, stored.getWidth());
        assertEquals(140, stored.getHeight());

        FormContext context = new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group);
        // The saved record's id reopens the form on that record.
        long id = DatabaseUtils.longForQuery(db(), "SELECT _id FROM records", null);
        FormRunAct again = Robolectric.buildActivity(FormRunAct.class, TestForms.recordIntent(context, GUID, id)).setup().get();
        idle();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        again.findViewById(ResourceIds.formRunControl).findViewsWithText(found, "Photo",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The reopened field shows the stored picture at the same turned size.
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) found.get(0)).getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(140, shown.getHeight());
    }

    /**
     * The camera is handed a content URI that it can write the picture to (a file URI would throw as
     * the intent leaves the app); the picture it wrote goes to the crop screen and is stored.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = Screen.PHONE)
    public void pictureTakenWithTheCameraIsCroppedAndStored() throws Exception {
        FormRunAct act = pickPictureSource(0);
        Intent camera = shadowOf(act).getNextStartedActivity();
        // The output URI the camera is asked to write to.
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // Writing a 100 by 70 picture through the content resolver plays the camera's part.
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(100, 70, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        run.pause();
        // The camera returns no data intent, so the picture must be read from the output URI.
        shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
        run.resume();
        idle();
        // Cropped without turning, the stored picture keeps its width of 100.
        pick(SizePictureAct.class, crop -> Screen.tap(crop.findViewById(ResourceIds.cropButton)));
        Screen.tap(act.findViewById(ResourceIds.primaryButton));

        byte[] png = android.util.Base64.decode(storedRecord().getString("Photo"), android.util.Base64.NO_WRAP);
        assertEquals(100, android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    /** A scan of a code shown to the camera stand-in reaches the run screen's listener; a blank frame does not. */
    @Test
    public void barcodeScanReachesTheListener() throws Exception {
        // A 240 by 240 QR code of SCAN-42 is copied pixel by pixel into a black and white bitmap.
        BitMatrix matrix = new QRCodeWriter().encode("SCAN-42", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap code = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // An all-white frame with nothing to decode.
        Bitmap blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        String[] scanned = new String[1];
        // The callback stores the scan's text; the scan rectangle is 100 by 100.
        BarcodeView.getInstance().startScan(new FormRunControlView(app, null), null, null, new Rect(0, 0, 100, 100), false,
                CameraSettings.FocusMode.AUTO, result -> scanned[0] = result.toString());

        // The blank frame is accepted but gives no result, and scanning goes on.
        assertTrue(CameraInstance.getCurrent().supplyFrame(blank));
        assertNull(scanned[0]);
        assertTrue(BarcodeView.getInstance().isScanning());
        // The code frame is decoded and reaches the callback; scanning then stops and the current
        // camera is cleared.
        assertTrue(CameraInstance.getCurrent().supplyFrame(code));
        assertEquals("SCAN-42", scanned[0]);
        assertFalse(BarcodeView.getInstance().isScanning());
        assertNull(CameraInstance.getCurrent());
    }
}
