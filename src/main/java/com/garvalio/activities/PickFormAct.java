/*
 * Shows a list of forms or form entries to choose from and returns the choice to the caller.
 * onCreate reads the extras, installs a click handler and then picks one loading mode, in priority
 * order: pickFromPlus, pickFromPro, pickGroup, a plain form list when no formGuid filter is given,
 * or else the entries of that form. Each mode loads asynchronously through EntryPicker and sets
 * the list adapter in its callback. A click returns the picked form's name, guid and item name
 * plus a GroupAccess, then finishes.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.adapters.selection.EntryItem;
import com.garvalio.adapters.selection.EntryPicker;
import com.garvalio.adapters.selection.FormData;
import com.garvalio.lists.picker.FormListQuery;
import com.garvalio.data.Form;
import com.garvalio.data.GroupAccess;
import com.garvalio.forms.SysAccess;

import java.util.ArrayList;
import java.util.List;

public class PickFormAct extends BaseActivity {
    /**
     * Passed to the loaders, and used to look up the picked form's group when no groupAccess was
     * given.
     */
    private SysAccess sysAccess;
    private GroupAccess groupAccess;

    /**
     * Open the PickForm to pick a form in the sysAccess
     */
    public static Intent createSysPickIntent(Activity context, SysAccess sysAccess) {
        Intent pickIntent = new Intent(context, PickFormAct.class);
        pickIntent.putExtra("sysAccess", sysAccess);

        return pickIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.pickFormAct);

        Intent intent = getIntent();
        String formGuidFilter = intent.getStringExtra("formGuid");
        boolean pickKey = intent.getBooleanExtra("PickFormAct.pickkey", false);
        boolean pickGroup = intent.getBooleanExtra("PickFormAct.pickGroup", false);
        String pickKeyName = intent.getStringExtra("PickFormAct.pickkeyname");

        sysAccess = intent.getParcelableExtra("sysAccess");
        groupAccess = (GroupAccess) intent.getParcelableExtra("groupAccess");

        // Entries already picked; they are passed only to loadFormEntries in the formGuid branch.
        ArrayList<String> pickedEntries = (ArrayList<String>) intent.getStringArrayListExtra
                ("PickFormAct.picked");
        final ListView lv = (ListView) findViewById(ResourceIds.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                FormData selectedForm = (FormData) parent.getAdapter().getItem(pos);

                // Reuses the launching intent as the result, so the caller gets its original
                // extras back along with the new ones.
                Intent resultIntent = getIntent();
                resultIntent.putExtra("PickFormAct.name", selectedForm.getName().toString());
                resultIntent.putExtra("PickFormAct.dbname", selectedForm.getGuid());
                resultIntent.putExtra("PickFormAct.itemname", selectedForm.getItemName());
                // groupGuid is added only when a group was passed in. groupAccess is always added,
                // and is otherwise resolved from the picked form's group guid.
                if (groupAccess != null) {
                    resultIntent.putExtra("PickFormAct.groupGuid", groupAccess.guid);
                }

                if (groupAccess == null) {
                    groupAccess = sysAccess.getGroupAccess(selectedForm.getGroupGuid());
                }
                resultIntent.putExtra("groupAccess", groupAccess);

                setResult(RESULT_OK, resultIntent);
                finish();
            }

        });

        // The modes exclude each other and are checked in this order; each one returns after
        // starting its load, so only one adapter is set.
        boolean pickFromPlus = intent.getBooleanExtra("pickFromPlus", false);
        if (pickFromPlus) {
            final TextView groupName = (TextView) findViewById(ResourceIds.headerTitle);
            groupName.setText(StringIds.pickFromPlus);

            EntryPicker.loadEntries(this, sysAccess, null,
                    new EntryItem.EntryCallback() {

                        @Override
                        public void onLoaded(EntryItem eItem, int formCount) {
                            lv.setAdapter(eItem);
                        }
                    });

            return;

        }

        boolean pickFromPro = intent.getBooleanExtra("pickFromPro", false);
        if (pickFromPro) {
            final TextView groupName = (TextView) findViewById(ResourceIds.headerTitle);
            groupName.setText(StringIds.pickFromPro);

            EntryPicker.loadEntries(this, sysAccess, null,
                    new EntryItem.EntryCallback() {

                        @Override
                        public void onLoaded(EntryItem eItem, int formCount) {
                            lv.setAdapter(eItem);
                        }
                    });

            return;

        }

        // Needs groupAccess; its guid limits the entries that are loaded.
        if (pickGroup) {
            final TextView groupName = (TextView) findViewById(ResourceIds.headerTitle);
            groupName.setText(StringIds.pickGroupForm);

            EntryPicker.loadEntries(this, sysAccess, groupAccess.guid,
                    new EntryItem.EntryCallback() {

                        @Override
                        public void onLoaded(EntryItem eItem, int formCount) {
                            lv.setAdapter(eItem);
                        }
                    });

            return;

        }

        // With no formGuid extra, the list shows forms, scoped to the group when one was given and
        // limited to favourites when showFavorites is set.
        if (TextUtils.isEmpty(formGuidFilter)) {
            boolean showFavs = intent.getBooleanExtra("PickFormAct.showFavorites", false);

            final TextView groupName = (TextView) findViewById(ResourceIds.headerTitle);
            groupName.setText(StringIds.pickForm);

            EntryPicker.loadForms(this, sysAccess, groupAccess != null ? groupAccess.guid : null, null, null, showFavs, false, true,
                    new FormListQuery.Callback() {

                        @Override
                        public void onFormsLoaded(List<FormData> formList) {
                            EntryItem fpAdapter = new EntryItem(formList);
                            lv.setAdapter(fpAdapter);
                        }
                    });
        } else {
            final TextView groupName = (TextView) findViewById(ResourceIds.headerTitle);
            groupName.setText(StringIds.pickEntry);

            // Lists the entries of one form, passing pickedEntries, pickKey and pickKeyName
            // through to the loader. If the group has no such form, no adapter is set and the list
            // stays empty.
            Form selectedForm = groupAccess.getForm(formGuidFilter);

            if (selectedForm != null) {
                EntryPicker.loadFormEntries(this, selectedForm, pickedEntries, pickKey, false,
                        pickKeyName, new EntryItem.EntryCallback() {

                            @Override
                            public void onLoaded(EntryItem eItem, int formCount) {
                                lv.setAdapter(eItem);
                            }
                        });
            }

        }
    }

    public void onTitlebarActionBack(View view) {
        finish();
    }

}
