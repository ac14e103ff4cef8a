/*
 * Lists the file names in one asset folder, picked by the launch extras: "test" when testGroups is
 * set, otherwise "proSamples" when showSystems is set, otherwise "samples". Tapping a name opens a
 * confirmation screen with that name. An OK result for request code 1 imports it: the two system
 * modes open the asset and feed it to GroupImporter, whose result lists subscribeSampleList
 * reports, while the sample mode hands the name to SampleLoader. The screen closes when an import
 * finishes, or when opening the asset or the system import fails.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.StringIds;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.FormContext;
import com.garvalio.core.GroupImporter;
import com.garvalio.core.SampleLoader;
import com.garvalio.forms.SysAccess;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PickSampleAct extends BaseActivity
{
    private ListView listView;
    /**
     * Set only when the screen is launched through createGroupIntent. It then supplies sysAccess
     * and the FormContext used for plain samples.
     */
    private GroupAccess groupAccess;
    private SysAccess sysAccess;
    /**
     * testGroups is tested before showSystems everywhere, so it wins if both are set. No intent
     * factory here sets both.
     */
    private boolean showSystems;
    private boolean testGroups;

    /**
     * The screen closes on error and on completion. A non-empty list is shown as messages under
     * the error title; an empty list, a load without errors, says the import is done.
     */
    private void subscribeSampleList(Observable<ArrayList<String>> importer)
    {
        // Observed on the main thread so that the alerts and finish run there. onNext reports each
        // list it receives, and both error and completion close the screen.
        importer.observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<String>>()
        {
            @Override
            public void onError(Throwable throwable)
            {
                AlertAct.showError(PickSampleAct.this, StringIds.errorTitle, throwable);
                finish();
            }

            @Override
            public void onComplete()
            {
                finish();
            }

            @Override
            public void onNext(ArrayList<String> list)
            {
                if (list.size() > 0)
                    AlertAct.showMessages(PickSampleAct.this, StringIds.errorTitle, list);
                else
                    AlertAct.show(PickSampleAct.this, StringIds.importDoneTitle, StringIds.importDoneMessage);
            }
        });
    }

    /**
     * Sets neither flag, so the screen lists the plain "samples" folder and loads through
     * SampleLoader.
     */
    public static Intent createGroupIntent(Activity activity, GroupAccess groupAccess)
    {
        Intent intent = new Intent(activity, PickSampleAct.class);
        intent.putExtra("groupAccess", groupAccess);
        return intent;
    }

    /**
     * Launched this way, the screen lists the "proSamples" folder and imports the chosen file as a
     * system.
     */
    public static Intent createSystemsIntent(Activity activity, SysAccess sysParams)
    {
        Intent intent = new Intent(activity, PickSampleAct.class);
        intent.putExtra("sysAccess", sysParams);
        intent.putExtra("showSystems", true);
        return intent;
    }

    /**
     * Launched this way, the screen lists the "test" folder and imports the chosen file as a test
     * group.
     */
    public static Intent createTestGroupsIntent(Activity activity, SysAccess sysParams)
    {
        Intent intent = new Intent(activity, PickSampleAct.class);
        intent.putExtra("sysAccess", sysParams);
        intent.putExtra("testGroups", true);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // An import runs only for RESULT_OK on request code 1. super is still called for every
        // result.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1)
            {
                if (testGroups)
                {
                    // Read from the returned data under the same "filename" key that onLVItemClick
                    // put on the confirmation intent.
                    String sampleFilename = data.getStringExtra("filename");
                    // The progress dialog is handed to the importer. This code dismisses it itself
                    // only when opening the asset fails.
                    ProgressDialog progress = ProgressDialog.show(PickSampleAct.this, "Loading Sample System", getString(StringIds.loadingMessage), true);
                    try
                    {
                        // The name is joined to its folder, so a chosen name such as "a.xml" opens
                        // "test/a.xml".
                        InputStream inputStream = getAssets().open("test/" + sampleFilename);
                        GroupImporter importer = new GroupImporter(PickSampleAct.this, sysAccess, inputStream, progress, true, sampleFilename, null);
                        subscribeSampleList(importer.start());
                    }
                    catch (IOException e)
                    {
                        // A file that cannot be opened shows a load error instead of starting the
                        // import, and the screen closes.
                        progress.dismiss();
                        AlertAct.show(PickSampleAct.this, StringIds.loadErrorTitle, StringIds.loadErrorMessage);
                        finish();
                    }
                }
                else if (showSystems)
                {
                    String sampleFilename = data.getStringExtra("filename");
                    ProgressDialog progress = ProgressDialog.show(PickSampleAct.this, "Loading Sample System", getString(StringIds.loadingMessage), true);
                    try
                    {
                        // This is the same flow as the test-group branch, but the asset is read
                        // from the "proSamples" folder.
                        InputStream inputStream = getAssets().open("proSamples/" + sampleFilename);
                        GroupImporter importer = new GroupImporter(PickSampleAct.this, sysAccess, inputStream, progress, true, sampleFilename, null);
                        subscribeSampleList(importer.start());
                    }
                    catch (IOException e)
                    {
                        progress.dismiss();
                        AlertAct.show(PickSampleAct.this, StringIds.loadErrorTitle, StringIds.loadErrorMessage);
                        finish();
                    }
                }
                else
                {
                    // In sample mode the FormContext comes from groupAccess. The callback both
                    // dismisses the progress dialog and closes the screen.
                    ProgressDialog progress = ProgressDialog.show(PickSampleAct.this, "Loading Sample", getString(StringIds.loadingMessage), true);
                    String fileName = data.getStringExtra("filename");
                    SampleLoader.loadSample(new FormContext(this, groupAccess),
                            fileName, false, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progress.dismiss();
                                    finish();
                                }
                            });
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.pickSampleLayout);
        Intent intent = getIntent();
        // When a GroupAccess is given, its sysAccess is used and any "sysAccess" extra is ignored.
        groupAccess = intent.getParcelableExtra("groupAccess");
        if (groupAccess == null)
            sysAccess = intent.getParcelableExtra("sysAccess");
        else
            sysAccess = groupAccess.sysAccess;
        // Both flags default to false when the extra is missing, which selects sample mode.
        showSystems = intent.getBooleanExtra("showSystems", false);
        testGroups = intent.getBooleanExtra("testGroups", false);

        ((ImageView) findViewById(ResourceIds.titlebarIcon)).setImageResource(DrawableIds.titleIcon);
        findViewById(ResourceIds.titlebarAction).setVisibility(View.GONE);
        findViewById(ResourceIds.titlebarTitle).setVisibility(View.VISIBLE);
        if (testGroups)
            ((TextView)findViewById(ResourceIds.titlebarTitle)).setText(StringIds.testGroups);
        else if (showSystems)
            ((TextView)findViewById(ResourceIds.titlebarTitle)).setText(StringIds.systems);
        else
            ((TextView)findViewById(ResourceIds.titlebarTitle)).setText(StringIds.samples);

        listView = findViewById(ResourceIds.listView);

        // If listing the folder throws IOException, nothing has been added yet, so the screen
        // shows an empty list.
        ArrayList<String> sampleDefs = new ArrayList<>();
        try
        {
            AssetManager assets = getAssets();
            if (testGroups)
            {
                String[] paths = assets.list("test");
                for (String p : paths)
                {
                    sampleDefs.add(p);
                }
            }
            else if (showSystems)
            {
                String[] paths = assets.list("proSamples");
                for (String p : paths)
                {
                    sampleDefs.add(p);
                }
            }
            else
            {
                String[] paths = assets.list("samples");
                for (String p : paths)
                {
                    sampleDefs.add(p);
                }
            }
        }
        catch (IOException e)
        {
        }

        // Each name is bound to the itemText view of the item layout. onLVItemClick reads it back
        // from that view.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, LayoutIds.sampleItemLayout, ResourceIds.itemText, sampleDefs);
        listView.setAdapter(adapter);
    }

    public void onLVItemAdd(View view)
    {
    }

    public void onLVItemClick(View view)
    {
        // The row's text is the asset file name itself. It goes into both the message and the
        // "filename" extra.
        String text = ((TextView) view.findViewById(ResourceIds.itemText)).getText().toString();
        Intent intent = new Intent(this, AlertAct.class);
        if (testGroups)
            intent.putExtra("title", getString(StringIds.testGroupsTitle));
        else if (showSystems)
            intent.putExtra("title", getString(StringIds.systemsTitle));
        else
            intent.putExtra("title", getString(StringIds.samplesTitle));
        intent.putExtra("message", getString(StringIds.sampleMessage, text));
        intent.putExtra("filename", text);
        // Request code 1 is the only one onActivityResult acts on.
        startActivityForResult(intent, 1);
    }
}
