package com.garvalio.views;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.garvalio.StringIds;
import com.garvalio.data.FormContext;
import com.garvalio.dataset.GroupVariable;
import com.garvalio.form.db.EntryDb;
import com.garvalio.runtime.DataVariable;
import com.garvalio.runtime.GroupVarManager;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Waits while the group's variables load from the database, then hands them, sorted, to the
 * callback as list items on the main thread, unless the wait was cancelled or the screen closed.
 */
public class PopupListDialog extends ProgressDialog {
    private final EditText anchor;
    private final FormContext groupContext;
    private final Function1<? super List<ListBoxObjectItem<GroupVariable>>, Unit> callback;

    public PopupListDialog(EditText anchor, FormContext groupContext,
                           Function1<? super List<ListBoxObjectItem<GroupVariable>>, Unit> callback) {
        super(anchor.getContext());
        this.anchor = anchor;
        this.groupContext = groupContext;
        this.callback = callback;
        setMessage(anchor.getContext().getString(StringIds.loadingMessage));
        setIndeterminate(true);
    }

    @Override
    public void show() {
        super.show();
        EntryDb.loadVariablesAsync(groupContext.getGroupAccess(), vars -> {
            List<ListBoxObjectItem<GroupVariable>> items = new ArrayList<>();
            for (DataVariable var : GroupVarManager.INSTANCE.sortVariables(vars)) {
                items.add(new ListBoxObjectItem<>(var, var.getName(), false));
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // A cancelled dialog, or one whose screen has closed, opens no list.
                if (isShowing() && anchor.isAttachedToWindow()) {
                    dismiss();
                    callback.invoke(items);
                }
            });
        });
    }
}
