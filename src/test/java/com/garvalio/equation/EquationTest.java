/*
 * Parses equations as a user types them with EquationParser and evaluates them against one loaded
 * record, covering numbers, text, dates, conditions and logic. loadRecord rebuilds the database
 * and opens a record before each test. fields serves that record's values by field name to the
 * parse trees, and parse turns any validation fault into an IllegalArgumentException so the fault
 * test can catch it.
 */
package com.garvalio.equation;

import com.garvalio.TestForms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.garvalio.data.DbManager;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.formula.node.EquationNode;
import com.garvalio.formula.node.EvalContext;
import com.garvalio.formula.node.FieldNode;
import com.garvalio.model.appprefs.AppContext;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.DataEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** Equations as a user writes them, parsed and evaluated through EquationParser against a record's fields. */
@RunWith(RobolectricTestRunner.class)
public class EquationTest {
    private static final String GROUP = "6b4f2d51-1c2e-4d0f-8a21-000000000011";
    private static final String GUID = "6b4f2d51-1c2e-4d0f-8a21-000000000012";
    /**
     * Opened fresh by loadRecord before each test; fields reads from it.
     */
    private CommandSource record;
    /** The record's values, as a calculated field hands them to its equation. */
    private final EvalContext fields = new EvalContext() {
        @Override
        public FieldNode currentField() {
            return null;
        }

        @Override
        public String fieldValue(String name) {
            // Looks up the record's event for the named field and hands its value as a string,
            // whatever the field's format.
            return record.findEvent(name).getValue().toString();
        }

        @Override
        public void setFlagged(boolean flagged) {
        }
    };

    /** A record of a form with number, text and date fields, loaded as the run screen loads it. */
    @Before
    public void loadRecord() {
        Application app = RuntimeEnvironment.getApplication();
        // The default database is reloaded and then its file deleted, so forms and records from an
        // earlier test do not remain.
        DbManager.reload(DbManager.DEFAULT_NAME);
        app.deleteDatabase(DbManager.DEFAULT_NAME);
        TestForms.group(GROUP, null);
        TestForms.form(GROUP, GUID, "Sums", 0, "[{\"name\":\"Price\",\"format\":\"FORMAT_FLOAT_ANY\"},"
                + "{\"name\":\"Qty\",\"format\":\"FORMAT_INT\"},{\"name\":\"Name\",\"format\":\"FORMAT_TEXT\"},"
                + "{\"name\":\"Start\",\"format\":\"FORMAT_DATE\"},{\"name\":\"End\",\"format\":\"FORMAT_DATE\"}]");
        long id = TestForms.record(GUID, "{\"Price\":\"2.5\",\"Qty\":\"4\",\"Name\":\"bob\",\"Start\":\"2024-01-01\",\"End\":\"2024-03-01\"}");
        FormContext context = new FormContext(app, AppContext.getInstance().getDatabase().findForm(GUID).group);
        // LOAD_ALL_FIELDS loads every field's value, which fields needs for any name an equation
        // uses.
        record = CommandSource.openRecord(context, FormLoader.getInstance().find(context, GUID), id,
                CommandSource.LoadMode.LOAD_ALL_FIELDS, "test");
    }

    /** Parses the equation as a field of the type does; the parser's fault message, or null. */
    private EquationNode parse(String equation, EntryView type) {
        EquationParser parser = new EquationParser(record, new HashMap<>());
        parser.parseInto(null, DataEvent.EventPhase.MAIN, new ParseInput(equation, type));
        // Validation runs on the root that parsing built; a non-null result is the fault message.
        String fault = parser.validateEquation(parser.getRootNode());
        if (fault != null) {
            throw new IllegalArgumentException(fault);
        }
        return parser.getRootNode();
    }

    @Test
    public void equationsOfEachKindEvaluate() {
        assertEquals(7.0, parse("1 + 2 * 3", EntryView.NUMBER).evalNumber(null, fields), 0);
        assertEquals(9.0, parse("(1 + 2) * 3", EntryView.NUMBER).evalNumber(null, fields), 0);
        // Price 2.5 times Qty 4 gives 10.
        assertEquals(10.0, parse("[Price] * [Qty]", EntryView.NUMBER).evalNumber(null, fields), 0);
        // Text constants are written between typographic quotes, as here around the exclamation
        // mark.
        assertEquals("BOB!", parse("toUpper([Name]) + \u201c!\u201d", EntryView.TEXT).evalString(null, fields));
        // Subtracting two dates gives days: 1 January to 1 March 2024 is 31 plus 29, since 2024 is
        // a leap year, so 60.
        assertEquals(60.0, parse("[End] - [Start]", EntryView.NUMBER).evalNumber(null, fields), 0);
        assertEquals("yes", parse("if([Qty] > 3, \u201cyes\u201d, \u201cno\u201d)", EntryView.TEXT).evalString(null, fields));
        // & needs both sides: Qty 4 is at least 4 and Price 2.5 is below 3, so the result is true.
        assertTrue(parse("[Qty] >= 4 & [Price] < 3", EntryView.BOOLEAN).isTrue(null, fields));
        assertFalse(parse("[Qty] < 4", EntryView.BOOLEAN).isTrue(null, fields));
    }

    @Test
    public void faultyEquationsReportTheirFault() {
        // An unknown field, an unclosed bracket, an unknown function and a missing operand must
        // each be refused at validation.
        for (String faulty : new String[]{"[Unknown] + 1", "(1 + 2", "foo(1)", "1 +"}) {
            try {
                parse(faulty, EntryView.NUMBER);
                fail(faulty);
            } catch (IllegalArgumentException e) {
                assertNotNull(faulty, e.getMessage());
            }
        }
        try {
            // Division by zero parses and validates, and fails only at evaluation, with an
            // ArithmeticException that carries a message.
            parse("1 / 0", EntryView.NUMBER).evalNumber(null, fields);
            fail("1 / 0");
        } catch (ArithmeticException e) {
            assertNotNull(e.getMessage());
        }
    }
}
