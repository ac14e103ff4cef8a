/*
 * Checks link fields, which show values taken from another form, both when built in the designer
 * and when stored as JSON. setUp gives each test a group with a Products form of Code and Price
 * and three records: A1 at 9.50, and two B2 records at 4 and 2.5. orders then builds the Orders
 * form with Code plus the linked items, and openOrder opens an Orders record whose boxes the tests
 * read. The JSON helpers assemble link definitions from command objects in the shape the link
 * screens return, so the run screen can be checked without going through those screens.
 */
package com.garvalio.activities;

import com.garvalio.TestForms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.R;
import com.garvalio.command.ButtonCommand;
import com.garvalio.command.CommandParam;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.params.ConnectionField;
import com.garvalio.params.FormCommandData;
import com.garvalio.params.ListBoxData;
import com.garvalio.data.FormContext;
import com.garvalio.model.appprefs.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.plugins.RxJavaPlugins;

/** Links from a field of one form to another form, edited from the form designer. */
@RunWith(RobolectricTestRunner.class)
public class LinkFieldsTest {
    private static final String GROUP = "5a1f0c00-1c2e-4d0f-8a21-000000000027";
    private static final String ORDERS = "5a1f0c00-1c2e-4d0f-8a21-000000000028";
    private static final String PRODUCTS = "5a1f0c00-1c2e-4d0f-8a21-000000000029";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestForms.emptyDatabase();
        TestForms.group(GROUP, "Shop");
        form(PRODUCTS, "Products", "[{\"name\":\"Code\",\"kind\":0,\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Price\",\"kind\":0,\"format\":\"FORMAT_TEXT\"}]");
        TestForms.record(PRODUCTS, "{\"Code\":\"A1\",\"Price\":\"9.50\"}");
        TestForms.record(PRODUCTS, "{\"Code\":\"B2\",\"Price\":\"4\"}");
        TestForms.record(PRODUCTS, "{\"Code\":\"B2\",\"Price\":\"2.5\"}");
    }

    @After
    public void tearDown() {
        // Restores RxJava's default scheduler hooks so that a handler set during one test does not
        // reach the next.
        RxJavaPlugins.reset();
    }

    private static void form(String guid, String title, String definition) {
        TestForms.form(GROUP, guid, title, 0, definition);
    }

    /** Orders: a Code field and the given items. */
    private static void orders(String items) {
        form(ORDERS, "Orders", "[{\"name\":\"Code\",\"kind\":0,\"format\":\"FORMAT_TEXT\"}" + items + "]");
    }

    /** A linked item of the type with its link JSON, as the designer stores it. */
    private static String linked(String name, String type, String link) throws JSONException {
        // The leading comma lets the fragment follow the Code field inside the array that orders
        // builds. Kind 2 marks the item as linked, and the link is stored as a JSON string, not as
        // a nested object.
        return "," + new JSONObject().put("name", name).put("kind", 2).put("format", type).put("link", link);
    }

    /** A command's JSON as the link screens build it from the chosen form and fields. */
    private static JSONObject command(ButtonCommand type, ListBoxData... values) throws JSONException {
        JSONArray array = new JSONArray();
        for (ListBoxData value : values) {
            array.put(value.toJson());
        }
        // values keeps the order of the arguments, each one serialized by its own toJson.
        return new JSONObject().put("cmd", type.name()).put("values", array);
    }

    private static ConnectionField field(CommandParam slot, String form, String name) {
        return new ConnectionField(slot, false, name, name, form);
    }

    private static FormCommandData products(CommandParam slot) {
        return new FormCommandData(slot, false, "Products", "Products");
    }

    /** The link RemoteTotalConnectionsAct returns: the action and Orders.Code to Products.Code. */
    private static String totalLink(ButtonCommand action) throws JSONException {
        // The aggregated field is Products.Price and the matching comes from connection(), so a B2
        // order aggregates the two B2 prices.
        return new JSONObject().put("connection", new JSONArray().put(command(action, products(CommandParam.FORM_ALONE1),
                        products(CommandParam.FORM_FIELD2), field(CommandParam.FIELD_ALL2, "Products", "Price"))))
                .put("remoteConnection", connection()).toString();
    }

    /** The local (Orders.Code) and remote (Products.Code) connection fields of a total or table link. */
    private static JSONObject connection() throws JSONException {
        JSONObject local = command(ButtonCommand.LOCAL_FIELD, new FormCommandData(CommandParam.FORM_ALONE1, false,
                "Orders", "Orders"), new FormCommandData(CommandParam.FORM_FIELD1, false, "Orders", "Orders"),
                field(CommandParam.FIELD_ALL1, "Orders", "Code"));
        return new JSONObject().put("local", local).put("remote", command(ButtonCommand.REMOTE_MATCH,
                field(CommandParam.FIELD_ALL1, "Orders", "Code"), products(CommandParam.FORM_FIELD2),
                field(CommandParam.FIELD_ALL2, "Products", "Code")));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FormContext context() {
        // Builds a fresh FormContext on each call from the group looked up by its guid.
        return new FormContext(app, AppContext.getInstance().getDatabase().getGroup(GROUP));
    }

    /** The Orders record of the code, opened on the run screen as the list opens it. */
    private FormRunAct openOrder(String code) {
        // Each call inserts a new Orders record, so repeated calls in one test add more records.
        // One looper idle lets work posted during setup run before the boxes are read.
        long id = TestForms.record(ORDERS, "{\"Code\":\"" + code + "\"}");
        FormRunAct run = Robolectric.buildActivity(FormRunAct.class, TestForms.recordIntent(context(), ORDERS, id)).setup().get();
        idle();
        return run;
    }

    private static String shown(FormRunAct run, String name) {
        // The run screen tags each box with its field name, and the box must be an EditText.
        EditText box = run.controlView.findViewWithTag(name);
        return box.getText().toString();
    }

    /**
     * Set by addLinkField and read by the tests when they return results to the designer, so
     * addLinkField must run first.
     */
    private FormEditorAct editor;
    private ShadowActivity.IntentForResult open;

    /** Adds a field to Orders in the designer and turns its properties screen to the link tab. */
    private FieldPropertiesAct addLinkField(String name) {
        editor = Robolectric.buildActivity(FormEditorAct.class,
                FormEditorAct.createIntent(context(), ORDERS, false)).setup().get();
        idle();
        // The titlebar button starts the field properties screen for a result, and its intent is
        // kept in open.
        editor.findViewById(R.id.titlebarButtonF).performClick();
        open = shadowOf(editor).getNextStartedActivityForResult();
        FieldPropertiesAct props = Robolectric.buildActivity(FieldPropertiesAct.class, open.intent).setup().get();
        ((EditText) props.findViewById(R.id.itemNameEdit)).setText(name);
        ViewGroup tabs = props.findViewById(R.id.pageTabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        return props;
    }

    @Test
    public void linkWithoutConnectionFieldIsRefused() {
        orders("");
        FieldPropertiesAct props = addLinkField("Price");
        props.findViewById(R.id.linkMessageText).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(props).getNextStartedActivityForResult();
        assertEquals(ConnectionValuesAct.class.getName(), pick.intent.getComponent().getClassName());
        ConnectionValuesAct connection = Robolectric.buildActivity(ConnectionValuesAct.class, pick.intent).setup().get();
        // With nothing picked, back is refused: the screen stays open and starts AlertAct.
        connection.onBackPressed();
        assertFalse(connection.isFinishing());
        Intent refusal = shadowOf(connection).getNextStartedActivity();
        assertEquals(AlertAct.class.getName(), refusal.getComponent().getClassName());
    }

    @Test
    public void remoteFieldDesignedInTheDesignerShowsTheMatchingValue() throws JSONException {
        orders("");
        FieldPropertiesAct props = addLinkField("Price");
        props.findViewById(R.id.linkMessageText).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(props).getNextStartedActivityForResult();
        String link = new JSONObject().put("connection", new JSONArray().put(command(ButtonCommand.REMOTE_MATCH,
                field(CommandParam.FIELD_ALL1, "Orders", "Code"), products(CommandParam.FORM_FIELD2),
                field(CommandParam.FIELD_ALL2, "Products", "Price")))).toString();
        // Returns a REMOTE_MATCH link of Orders.Code to Products.Price as the pick's result, which
        // the properties then show as form Products and field Price.
        shadowOf(props).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("garvalio.link", link));
        assertEquals("Products", ((TextView) props.findViewById(R.id.linkFormNameText)).getText().toString());
        assertEquals("Price", ((TextView) props.findViewById(R.id.linkFieldNameText)).getText().toString());
        // Saves the properties, and the designer takes their result as the new field.
        props.onTitlebarActionClick(null);
        shadowOf(editor).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(props).getResultIntent());
        ((PopupViewLayout) editor.findViewById(R.id.tipsA)).dismiss();
        editor.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A1 matches one product and shows 9.50, while C3 matches none and leaves the box empty.
        assertEquals("9.50", shown(openOrder("A1"), "Price"));
        assertEquals("", shown(openOrder("C3"), "Price"));
    }

    @Test
    public void remoteTotalsShowTheSumAndTheOtherAggregatesOfTheMatchingRecords() throws JSONException {
        orders(linked("Total", "REMOTE_TOTAL", totalLink(ButtonCommand.TOTAL_REMOTE))
                + linked("Count", "REMOTE_COUNT", totalLink(ButtonCommand.REMOTE_COUNT))
                + linked("Max", "REMOTE_MAX", totalLink(ButtonCommand.REMOTE_MAX))
                + linked("Min", "REMOTE_MIN", totalLink(ButtonCommand.REMOTE_MIN)));
        FormRunAct run = openOrder("B2");
        // The two B2 products give a sum of 4 + 2.5 = 6.5, a count of 2, a max of 4 and a min of
        // 2.5.
        assertEquals("6.5", shown(run, "Total"));
        assertEquals("2", shown(run, "Count"));
        assertEquals("4", shown(run, "Max"));
        assertEquals("2.5", shown(run, "Min"));
    }

    @Test
    public void remoteTableShowsTheMatchingRecordsAsRows() throws JSONException {
        // The table link holds only a remote connection, together with an empty report and an
        // editable list.
        orders(linked("Lines", "REMOTE_TABLE", new JSONObject().put("remoteConnection", connection()
                .put("remoteReport", new JSONObject()).put("listEditable", true)).toString()));
        // Each matching record is a row of its values joined by a comma and a space, and the rows
        // are joined by newlines in insertion order.
        assertEquals("B2, 4\nB2, 2.5", shown(openOrder("B2"), "Lines"));
    }
}
