/*
 * Shows a folder browser listing the subfolders of the current folder, with a parent entry on top
 * when there is one. open makes a folder current, puts its path in the title and refills the
 * shared adapter; the item click resolves the tapped name against the current folder and opens it
 * only when it is a directory. OK reports the current folder, cancel and back report null, and the
 * answered flag allows one call.
 */
package com.garvalio.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvalio.StringIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses folders from a start folder. A tap on ".." goes up, a tap on a folder opens it, OK picks
 * the folder shown and cancel or back report null.
 */
public class FileChooserDialog extends AlertDialog
{
  public interface FileSelectedListener
  {
    void onSelected(File dir);
  }

  private static final String PARENT = "..";

  private final FileSelectedListener listener;
  private final String title;
  private final ArrayAdapter<String> entries;
  private File current;
  private boolean answered;

  public FileChooserDialog(Activity activity, String startDir, String title, FileSelectedListener listener)
  {
    super(activity);
    this.listener = listener;
    this.title = title;
    entries = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
    ListView list = new ListView(activity);
    list.setAdapter(entries);
    list.setOnItemClickListener((parent, view, position, id) -> {
      String name = entries.getItem(position);
      // The parent entry uses getParentFile, which is null at the root, and any other name is a
      // child of current; the isDirectory check also drops a folder removed since listing.
      File next = PARENT.equals(name) ? current.getParentFile() : new File(current, name);
      if (next != null && next.isDirectory())
        open(next);
    });
    setView(list);
    setButton(BUTTON_POSITIVE, activity.getString(StringIds.okLabel), new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        answer(current);
      }
    });
    setButton(BUTTON_NEGATIVE, activity.getString(StringIds.cancelLabel), new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        answer(null);
      }
    });
    setOnCancelListener(new OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        answer(null);
      }
    });

    // A missing or empty start folder opens the app's files folder.
    File start = startDir == null || startDir.isEmpty() ? null : new File(startDir);
    // A start path that is not an existing directory also falls back to the files folder.
    if (start == null || !start.isDirectory())
      start = activity.getFilesDir();
    open(start);
  }

  private void open(File dir)
  {
    current = dir;
    setTitle(title + "\n" + dir.getAbsolutePath());
    List<String> names = new ArrayList<>();
    // listFiles gives null for an unreadable folder, which leaves only the parent entry.
    File[] files = dir.listFiles();
    if (files != null)
    {
      for (File file : files)
      {
        if (file.isDirectory())
          names.add(file.getName());
      }
    }
    String[] sorted = names.toArray(new String[0]);
    // Case is ignored, so "b" sorts between "A" and "C".
    Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
    entries.clear();
    if (dir.getParentFile() != null)
      entries.add(PARENT);
    entries.addAll(sorted);
  }

  private void answer(File dir)
  {
    if (!answered)
    {
      answered = true;
      listener.onSelected(dir);
    }
  }
}
