package com.garvalio.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvalio.StringIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.data.FormContext;
import com.garvalio.model.FormFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Lists the form files of the forms folder and imports the one tapped, with its records, into the
 * context's group. After an import the callback, when given, gets the context.
 */
public class ImportDialog extends AlertDialog
{
  /** A callback that needs no argument. */
  public interface ImportListener extends Function1<FormContext, Unit>
  {
    void onImported();

    @Override
    default Unit invoke(FormContext context)
    {
      onImported();
      return Unit.INSTANCE;
    }
  }

  private final FormContext context;
  private final Function1<? super FormContext, Unit> callback;
  private final String[] names;

  public ImportDialog(FormContext context, ImportListener listener)
  {
    this(context, (Function1<? super FormContext, Unit>) listener);
  }

  public ImportDialog(FormContext context, Function1<? super FormContext, Unit> callback)
  {
    super(context.getActivity());
    this.context = context;
    this.callback = callback;
    setTitle(StringIds.importForm);

    // Relative names are read by FormFile from the app's forms folder.
    File[] files = new File(getContext().getFilesDir(), "forms").listFiles();
    List<String> found = new ArrayList<>();
    if (files != null)
    {
      for (File file : files)
      {
        if (file.isFile())
          found.add(file.getName());
      }
    }
    names = found.toArray(new String[0]);
    Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);

    if (names.length == 0)
    {
      setMessage(context.getString(StringIds.noEntriesMessage));
    }
    else
    {
      ListView list = new ListView(getContext());
      list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
      list.setOnItemClickListener((parent, view, position, id) -> importFile(names[position]));
      setView(list);
    }
    setButton(BUTTON_NEGATIVE, context.getString(StringIds.cancelLabel), (DialogInterface.OnClickListener) null);
  }

  /**
   * Imports one file. A failure is shown with its messages and leaves the dialog open.
   */
  final void importFile(String name)
  {
    List<String> messages = new ArrayList<>();
    FormFile file = new FormFile();
    int error = file.load(name) ? file.importForm(context, false, true, messages) : StringIds.import_failed_error;
    file.close();
    if (error != 0)
    {
      messages.add(0, name);
      AlertAct.showMessages(getContext(), error, messages);
      return;
    }
    dismiss();
    AlertAct.show(getContext(), StringIds.importDoneTitle, StringIds.importDoneMessage);
    if (callback != null)
      callback.invoke(context);
  }
}
