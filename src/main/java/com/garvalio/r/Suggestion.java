/*
 * Keeps the current record of one form and the ConnectionInfo links that start from that form, and
 * pushes record changes through those links. When the record changes or is saved, FormContext
 * opens a transaction on the form and each enabled link writes into it between begin and end; then
 * the listeners are told. currentRecord is -1 when no record is set, and setCurrentRecord reports
 * whether a value really changed, so repeat calls do nothing. collectErrors prunes invalid or
 * completed links and then picks the connected link with the highest priority as the active link,
 * which autoSaveForm uses to create a record. RecordKey lets the form name and record ID be saved
 * in a Parcel and restored.
 */
package com.garvalio.r;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvalio.data.Form2;
import com.garvalio.data.FormContext;
import com.garvalio.runtime.CommandSource;
import com.garvalio.runtime.ConnectionInfo;
import com.garvalio.runtime.DataEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class Suggestion
{
  /**
   * Null, so the field-name checks below never match and every enabled link is applied.
   */
  public static final String NO_EXCLUDED_FIELD = null;

  /**
   * Every link here has this form as its source; addLink enforces that.
   */
  private ArrayList<ConnectionInfo> links = new ArrayList<>();
  private final Form2 form;
  private final String formName;
  private final int formId;
  /**
   * -1 means no record; hasCurrentRecord and the save and zero methods test for it.
   */
  private long currentRecord = -1;
  private ConnectionInfo activeLink;
  /**
   * Listeners are held weakly, so a listener receives events only while something else still
   * references it. The copy-on-write list allows changes to the list while it is being iterated.
   */
  private CopyOnWriteArrayList<WeakReference<ChangeListener>> listeners = new CopyOnWriteArrayList<>();

  public Suggestion(Form2 form, int formId)
  {
    this.form = form;
    this.formName = form.getTableName();
    this.formId = formId;
  }

  /**
   * Picks the connected link with the highest priority. Since bestPriority starts at 0, a link
   * with priority 0 or less is never picked, and ties keep the earlier link. Example: connected
   * priorities 2, 5, 5 pick the first 5; if none is connected, activeLink is null.
   */
  private void selectActiveLink()
  {
    activeLink = null;
    int bestPriority = 0;
    for (ConnectionInfo connectedForm : links)
    {
      if (connectedForm.isConnected())
      {
        int priority = connectedForm.getPriority();
        if (priority > bestPriority)
        {
          bestPriority = priority;
          activeLink = connectedForm;
        }
      }
    }
  }

  /**
   * Skips references whose listener has been garbage-collected.
   */
  private void notifyListeners(FormContext context, DataEvent.EventMode eventMode)
  {
    for (WeakReference<ChangeListener> listener : listeners)
    {
      ChangeListener l = listener.get();
      if (l != null)
      {
        l.onChange(context, eventMode);
      }
    }
  }

  /**
   * Compares with form.getName(), not the table name, and throws on a mismatch so that links from
   * other forms are never added.
   */
  public void addLink(ConnectionInfo link)
  {
    if (!link.getSourceFormName().equals(form.getName()))
    {
      throw new RuntimeException("ConnectionLink does not match");
    }
    links.add(link);
  }

  void updateRecord(FormContext context, int queryId, String location)
  {
    context.writeRecord(form, formId, queryId, location);
  }

  /**
   * Like applyLinks but uses beginTransaction on the current record. A link is skipped if its
   * field equals excludedField; with NO_EXCLUDED_FIELD (null) the equals check is false, so every
   * enabled link runs. Listeners are notified only after end.
   */
  void propagateUpdate(FormContext context, DataEvent.EventMode eventMode, CommandSource queryInfo, String excludedField, String location)
  {
    CommandSource commit = context.beginTransaction(form, currentRecord, formId, location);
    commit.begin();
    for (ConnectionInfo link : links)
    {
      if (!link.getFieldName().equals(excludedField) && link.isEnabled())
      {
        link.applyTo(context, queryInfo, commit, eventMode);
      }
    }
    commit.end();
    notifyListeners(context, eventMode);
  }

  /**
   * Clears the record to -1. Links run only if a record was set before and the mode is not IGNORE.
   * Example: record 42 becomes -1 and the links apply with -1; if it was already -1, nothing
   * happens.
   */
  public void applyRecordChange(FormContext context, DataEvent.EventMode eventMode, CommandSource queryInfo, int boxId, int queryId, String location)
  {
    if (setCurrentRecord(-1))
    {
      if (eventMode != DataEvent.EventMode.IGNORE)
      {
        applyLinks(context, eventMode, queryInfo, boxId, CommandSource.LoadMode.LOAD_ALL_FIELDS, NO_EXCLUDED_FIELD, queryId, location);
      }
    }
  }

  /**
   * Opens a transaction on the given recordId, not currentRecord, and does not begin it; the
   * caller handles begin and end.
   */
  public CommandSource newFormRow(FormContext context, int boxId, long recordId, int queryId)
  {
    return context.openTransaction(form, boxId, CommandSource.LoadMode.LOAD_ALL_FIELDS, recordId, queryId, "ConnectionForm " + form);
  }

  public Form2 getForm()
  {
    return form;
  }

  public String getFormName()
  {
    return form.getName();
  }

  public long getCurrentRecord()
  {
    return currentRecord;
  }

  public ConnectionInfo getActiveLink()
  {
    return activeLink;
  }

  public boolean hasLinks()
  {
    return !links.isEmpty();
  }

  public boolean hasCurrentRecord()
  {
    return currentRecord != -1;
  }

  /**
   * Opens the transaction on currentRecord, so callers must update the record first. Each enabled
   * link, except the one on excludedField, applies its change between begin and end.
   */
  void applyLinks(FormContext context, DataEvent.EventMode eventMode, CommandSource queryInfo, int boxId, CommandSource.LoadMode loadMode, String excludedField, int queryId, String location)
  {
    CommandSource query = context.openTransaction(form, boxId, loadMode, currentRecord, queryId, location);
    query.begin();
    for (ConnectionInfo link : links)
    {
      if (!link.getFieldName().equals(excludedField) && link.isEnabled())
      {
        link.applyTo(context, queryInfo, query, eventMode);
      }
    }
    query.end();
    notifyListeners(context, eventMode);
  }

  /**
   * If the cursor has no ID column, the current record stays as it is. A NULL ID clears it to -1.
   */
  public void loadFromCursor(Cursor cursor)
  {
    int id_index = cursor.getColumnIndex(form.getIdColumn());
    if (id_index == -1)
    {
      return;
    }
    if (cursor.isNull(id_index))
    {
      setCurrentRecord(-1);
    }
    else
    {
      setCurrentRecord(cursor.getLong(id_index));
    }
  }

  /**
   * When no record is set, saves the record through the active link; if that changes the
   * current record, the links are applied.
   */
  public void autoSaveForm(FormContext context, DataEvent.EventMode eventMode, SQLiteDatabase db, CommandSource queryInfo, int boxId, boolean processdeferred, int queryId, String location)
  {
    if (!hasCurrentRecord() && activeLink != null)
    {
      // If saveLinkedRecord returns the unchanged value, setCurrentRecord is false and the links
      // are not applied.
      if (setCurrentRecord(activeLink.saveLinkedRecord(context, db, queryInfo, processdeferred)))
      {
        if (eventMode != DataEvent.EventMode.IGNORE)
        {
          applyLinks(context, eventMode, queryInfo, boxId, CommandSource.LoadMode.LOAD_ALL_FIELDS, Suggestion.NO_EXCLUDED_FIELD, queryId, location);
        }
      }
    }
  }

  /**
   * @return an array list containing the errors
   */
  public ArrayList<String> collectErrors(Context context, ArrayList<String> errors)
  {
    // The errors list is created only when the first error occurs, so a null argument with no
    // errors comes back as null.
    if (form != null)
    {
      Iterator<ConnectionInfo> linkIterator = links.iterator();
      while (linkIterator.hasNext())
      {
        ConnectionInfo link = linkIterator.next();
        if (!link.isValidFor(this))
        {
          if (errors == null)
          {
            errors = new ArrayList<>();
          }
          // Builds an HTML message; &#160; pairs are non-breaking spaces that indent the second
          // and third lines.
          errors.add("Field <b>" + form.getTableName() + "." + link.getFieldName() + "</b><br>" +
                     "&#160;&#160;trying to <u>" + link.getTarget().describe(context) + "</u><br>" +
                     "&#160;&#160;to <b>" + link.getTargetFormName() + "." + link.getTargetFieldName() + "</b><br>");

          // An invalid link is discarded and then removed through the iterator, which avoids
          // ConcurrentModificationException on the ArrayList.
          link.discard();
          linkIterator.remove();
          continue;
        }
        // A completed link is dropped without discard.
        if (link.isComplete())
        {
          linkIterator.remove();
        }
      }
      // Recomputed after pruning, so a removed link cannot stay active.
      selectActiveLink();
    }
    else
    {
      if (errors == null)
      {
        errors = new ArrayList<>();
      }
      errors.add("Failed to find form. " + formName + "<br>");
      // Without a form, no link can apply, so all are discarded and cleared.
      for (ConnectionInfo link : links)
      {
        link.discard();
      }
      links.clear();
    }
    return errors;
  }

  public void saveRemoteEntries(FormContext context, DataEvent.EventMode eventMode, SQLiteDatabase db, CommandSource queryInfo, int boxId, boolean processingDeferred, boolean preserveAggregates, int queryId)
  {
    // Does nothing without a current record.
    if (hasCurrentRecord())
    {
      // build an transaction to update the record.
      String location = "putAndSaveRemoteEntries " + form;
      CommandSource commit = context.openTransaction(form, boxId, CommandSource.LoadMode.LOAD_ALL_FIELDS, currentRecord, queryId, location);
      commit.begin();
      boolean changed = false;

      // Every link is called even after one reports a change, because the result is ORed into
      // changed rather than ending the loop.
      for (ConnectionInfo link : links)
      {
        if (link.putRemoteEntries(context, db, queryInfo, processingDeferred, commit))
        {
          changed = true;
        }
      }
      // Flushes only when something changed and aggregates are not kept; end runs either way.
      if (!preserveAggregates && changed)
      {
        commit.flush(context, eventMode, false, queryId);
      }
      commit.end();
    }
  }

  /**
   * Sets the record directly, with no change check, no link application and no listener call.
   */
  public void restoreRecord(RecordKey key)
  {
    currentRecord = key.recordId;
  }

  public RecordKey getRecordKey()
  {
    return new RecordKey(form.getName(), currentRecord);
  }

  @Override
  public String toString()
  {
    return "ConnectionForm{" + formName + " mCurRec=" + currentRecord + "} " + hashCode();
  }

  /**
   * Returns true only when the value really changes; callers use that to skip redundant link work.
   */
  boolean setCurrentRecord(long recordId)
  {
    if (currentRecord != recordId)
    {
      currentRecord = recordId;
      return true;
    }
    return false;
  }

  /**
   * Zeroes each link's fields in one transaction on the current record and flushes only if a field
   * changed and defer is false.
   */
  public void zeroLinkFields(FormContext context, DataEvent.EventMode eventMode, SQLiteDatabase db, CommandSource queryInfo, int boxId, boolean defer, int queryId)
  {
    if (hasCurrentRecord())
    {
      String location = "zeroAddToSubtractFrom " + form;
      CommandSource commit = context.openTransaction(form, boxId, CommandSource.LoadMode.LOAD_ALL_FIELDS, currentRecord, queryId, location);
      try
      {
        commit.begin();
        boolean changed = false;

        // Every link is zeroed; one reporting a change does not stop the loop.
        for (ConnectionInfo curRow : links)
        {
          if (curRow.zeroFields(db, queryInfo, commit))
          {
            changed = true;
          }
        }
        if (!defer && changed)
        {
          commit.flush(context, eventMode, false, queryId);
        }
      }
      finally
      {
        // In finally, so the transaction is ended even if a link or the flush throws.
        commit.end();
      }
    }
  }

  /**
   * Parcelable pair of form name and record ID, created by getRecordKey and applied by
   * restoreRecord.
   */
  public static class RecordKey implements Parcelable
  {
    public static final Creator<RecordKey> CREATOR = new Creator<RecordKey>()
    {
      @Override
      public RecordKey createFromParcel(Parcel in)
      {
        return new RecordKey(in);
      }

      @Override
      public RecordKey[] newArray(int size)
      {
        return new RecordKey[size];
      }
    };

    private String formName;
    private long recordId;

    public String getFormName()
    {
      return formName;
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
      // The write order, name then ID, must match the read order in the Parcel constructor.
      parcel.writeString(formName);
      parcel.writeLong(recordId);
    }

    RecordKey(String formName, long recordId)
    {
      this.formName = formName;
      this.recordId = recordId;
    }

    private RecordKey(Parcel in)
    {
      this.formName = in.readString();
      this.recordId = in.readLong();
    }
  }

  /**
   * Called after links are applied, with the same context and event mode.
   */
  public interface ChangeListener
  {
    void onChange(FormContext context, DataEvent.EventMode action);
  }
}
