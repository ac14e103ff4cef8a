/*
 * Represents a chosen report, by guid and name, as a list-box parameter of kind REPORT or
 * PDF_REPORT. startLoad builds the options in one of two ways. For standard reports it loads the
 * form through FormLoader with RxJava and lets a ReportLoader produce the items and any preset
 * selection. For PDF reports, ReportPdfTask lists the reports under the form's report path on a
 * background thread. The choice is saved through JSON or a Parcel and compared by both name and
 * guid.
 */
package com.garvalio.params;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.StringIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.command.Command;
import com.garvalio.command.CommandParam;
import com.garvalio.common.ViewUtils;
import com.garvalio.data.FormContext;
import com.garvalio.data.FormLoader;
import com.garvalio.app.storage.FormDeleter;
import com.garvalio.data.db.FormNames;
import com.garvalio.model.layout.CategoryItem;
import com.garvalio.report.LoadMode;
import com.garvalio.util.SpannableKt;
import com.garvalio.views.listBox.ListBoxListener;
import com.garvalio.views.listBox.ListItem;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportParam extends ListBoxData implements ListBoxData.Reportable {
    final String reportName;
    final String reportGuid;

    public static final Command.CommandCallback<ReportParam> CREATOR = null;

    public ReportParam(CommandParam kind, boolean showAlways, String guid, String name) {
        super(kind, showAlways);
        reportGuid = guid;
        reportName = name;
    }

    public static void appendDescription(FileOutputStream writer, int step, StringBuilder indent, List<String> params, JSONObject json) {
        indent.append(" REPORT: " + json.optString("reportName"));
    }

    /**
     * Kinds other than STD_REPORT and PDF_REPORT do nothing, so the callback is never called for
     * them. On the standard path, results arrive on the main thread, and a failed load shows an
     * error dialog instead of calling the callback.
     */
    public static void startLoad(final CommandTask context, ListBoxData current, CommandParam param, final ListBoxData.ListBoxCallback<ReportParam> callback) {
        switch (param.kind) {
            case STD_REPORT:
                final ReportLoader loader = new ReportLoader(context);
                fetchReport(context.getFormContext(), context.getGuid(), loader, (ReportParam) current)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<List<ListItem<ReportParam>>>() {
                            @Override
                            public void onSuccess(List<ListItem<ReportParam>> items) {
                                // The same loader instance was passed to fetchReport, so its
                                // selection is read only after the load has emitted the items.
                                if (loader.hasSelection())
                                    callback.onLoaded(items, loader.getSelected(), ListBoxListener.ListBoxItemCallback.CLEARS_SKIP_FIRST, CREATOR);
                                else
                                    callback.onLoaded(items, ListBoxData.DEFAULT_SELECTION, ListBoxListener.ListBoxItemCallback.CLEARS_SKIP_FIRST, CREATOR);
                            }

                            @Override
                            public void onError(Throwable e) {
                                AlertAct.showError(context.getContext(), StringIds.errorTitle, e);
                            }
                        });
                break;
            case PDF_REPORT:
                new ReportParam.ReportPdfTask(context, callback).execute();
                break;
            default:
                break;
        }
    }

    /**
     * Accepts both REPORT and PDF_REPORT types. The guid comes from reportGuid, or from the guid
     * key when that is missing or empty, and reportName is mandatory.
     */
    public static ReportParam fromJson(JSONObject json, boolean showAlways) throws JSONException {
        String typeName = json.getString("type");
        CommandParam type = CommandParam.parse(typeName, null);
        if (type == null || (type != CommandParam.REPORT && type != CommandParam.PDF_REPORT))
            throw new JSONException("ReportParam: Type not correct " + typeName);
        String guid = json.optString("reportGuid");
        if (TextUtils.isEmpty(guid))
            guid = json.optString("guid");
        String name = json.getString("reportName");
        return new ReportParam(type, showAlways, guid, name);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.baseJson();
        json.put("reportGuid", reportGuid);
        json.put("reportName", reportName);
        return json;
    }

    /**
     * Writes the kind name, showAlways as one byte, the guid and then the name; fromParcel must
     * read in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel out) {
        out.writeString(getKind().name());
        out.writeByte((byte) (isShowAlways() ? 1 : 0));
        out.writeString(reportGuid);
        out.writeString(reportName);
    }

    public static ReportParam fromParcel(Parcel in)
    {
        // valueOf throws IllegalArgumentException if the stored kind name matches no constant, and
        // any byte other than 1 reads back as false.
        CommandParam kind = CommandParam.valueOf(in.readString());
        boolean isVisible = in.readByte() == 1;
        String guid = in.readString();
        String name = in.readString();

        return new ReportParam(kind, isVisible, guid, name);
    }

    /**
     * Requires equal names and guids that do not differ per ViewUtils.differs; hashCode mixes the
     * same two fields, with a null guid counting as 0.
     */
    @Override
    public boolean equals( Object other)
    {
        boolean equal = false;
        if (other != null && (other instanceof ReportParam))
            equal = reportName.equals(((ReportParam)other).reportName)
                    && !ViewUtils.differs(((ReportParam)other).reportGuid, reportGuid);
        return equal;
    }

    @Override
    public int hashCode()
    {
        int hash = reportName.hashCode();
        hash = 31 * hash + (reportGuid != null? reportGuid.hashCode() : 0);
        return hash;
    }

    @Override
    public ListItem<ListBoxData> toListItem(Context context, boolean isSelected) {
        return createItem(isSelected, getName(), -1);
    }

    @Override
    public String toString()
    {
        return "ReportParam " + reportName + " " + reportGuid;
    }

    public String getGuid() {
        return reportGuid;
    }

    public String getName() {
        return reportName;
    }

    /**
     * firstOrError takes the first load result and turns a stream that completes empty into an
     * error. After LoadMode.applyLoaded updates the repository, the items come from
     * loader.load(current), so selection runs against the freshly loaded form.
     */
    public static Single<List<ListItem<ReportParam>>> fetchReport(final FormContext repository, String guid, final ReportLoader loader, final ReportParam current)
    {
        return FormLoader.getInstance().load(repository, guid).firstOrError()
                .flatMap(result -> {
                    LoadMode.applyLoaded(repository, result);
                    return loader.load(current);
                });
    }

    public static class ReportPdfTask extends AsyncTask<Void, Void, List<ListItem<? extends ListBoxData>>> {
        private final ListBoxData.ListBoxCallback callback;

        private final CommandTask context;

        private String pdfLabel;

        private FormDeleter repository;
        private String guid;

        public ReportPdfTask(CommandTask context, ListBoxData.ListBoxCallback callback) {
            this.context = context;
            // The FormDeleter is created here and closed in doInBackground right after
            // listReports.
            repository = new FormDeleter(context.getGroupAccess());
            this.callback = callback;
            pdfLabel = context.getString(StringIds.pdf_report_header);
            guid = context.getGuid();
        }

        @Override
        protected List<ListItem<? extends ListBoxData>> doInBackground(Void... voids) {
            String reportPath = FormNames.reportPath(context.getGroupAccess().location, guid);
            List<CategoryItem> reports = repository.listReports(reportPath, true);
            repository.close();

            // The list is a header at index 0, then a default entry with a null guid named by
            // pdf_report_default, then one PDF_REPORT param per listed report; each entry's item
            // kind is REPORT.
            List<ListItem<? extends ListBoxData>> items = new ArrayList<>();
            items.add(new ListItem<ListBoxData>(null, null,
                    SpannableKt.createErrorSpan(pdfLabel),
                    true, DrawableIds.list_header, -1, DrawableIds.header_style));
            ReportParam param = new ReportParam(CommandParam.PDF_REPORT, false, null, context.getString(StringIds.pdf_report_default));
            items.add(new ListItem<ListBoxData>(param, context.getString(StringIds.pdf_report_default), false, CommandParam.REPORT, -1, -1));

            for (CategoryItem item : reports) {
                param = new ReportParam(CommandParam.PDF_REPORT, false, item.getGuid(), item.getName());
                items.add(new ListItem<ListBoxData>(param, item.getName(), false, CommandParam.REPORT, -1, -1));
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<ListItem<? extends ListBoxData>> items) {
            callback.onLoaded(items, ListBoxData.DEFAULT_SELECTION, ListBoxListener.ListBoxItemCallback.CLEARS_SKIP_FIRST, ListBoxData.DEFAULT_CREATOR);
        }
    }
}
