package com.garvalio.layout;

import com.garvalio.command.Command;
import com.garvalio.command.CommandBuilder;
import com.garvalio.command.CommandResult;
import com.garvalio.command.FormRunJob;
import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * A saved list process of a form: its guid, name and title, and the command code (the JSON of its
 * commands) it runs over the listed records.
 */
public class LayoutItem {

    private final String guid;
    private final String name;
    private final String title;
    private final String code;

    public LayoutItem(String guid, String name, String title, String code) {
        this.guid = guid;
        this.name = name;
        this.title = title;
        this.code = code;
    }

    public static LayoutItem fromJson(String guid, JSONObject json) {
        String name = json.optString("name", "");
        return new LayoutItem(guid, name, json.optString("title", name), json.optString("code", null));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("title", title);
        json.putOpt("code", code);
        return json;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    /** The title shown in lists; the name when the process has no title of its own. */
    public String getTitle() {
        return title == null || title.isEmpty() ? name : title;
    }

    public String getCode() {
        return code;
    }

    /** The tag the editor of the process's commands hands back: its guid, under which they are stored. */
    public String getLink() {
        return guid;
    }

    /**
     * Runs the process's commands over the records of the list query of form; with saveResult
     * their changes are made in one transaction. done runs on the main thread when the commands
     * have finished or failed.
     */
    public void execute(FormContext context, Form2 form, FormOptions query, boolean verifyClauses, boolean saveResult,
                        Runnable done) {
        openForm(null, context, null, query, verifyClauses, saveResult, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> { }, error -> done.run(), done::run);
    }

    /**
     * The run of the process's commands over the records of query (of sourceOptions when query is
     * null), as a job of its own, in the context of parent when none is given; in one transaction
     * when inTransaction.
     */
    public Observable<CommandResult> openForm(FormRunJob parent, FormContext context, FormOptions sourceOptions,
                                              FormOptions query, boolean verifyClauses, boolean inTransaction, Object refs) {
        FormContext ctx = context != null ? context : parent.getFormContext();
        List<Command> commands = code == null ? null : CommandBuilder.parseAndSave(ctx, name, code, changed -> { });
        FormRunJob job = FormRunJob.create(ctx, null, commands, query != null ? query : sourceOptions, -1,
                verifyClauses, refs, "LayoutItem " + name);
        return job.run(false, inTransaction);
    }
}
