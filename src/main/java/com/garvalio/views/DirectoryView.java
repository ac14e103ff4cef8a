package com.garvalio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvalio.dialogs.ChoiceDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The folders, and the files of an extension, under a root folder. A tapped folder opens and is
 * the selected folder; a tapped file goes to the listener. The first row goes up a level, never
 * above the root.
 */
public class DirectoryView extends ListView {

    public interface SelectionListener {
        /** A file (or, when files are hidden, a folder) was picked; may return the dialog it shows. */
        ChoiceDialog onFileSelected(File file);
    }

    private static final String UP = "..";

    private File root;
    private File current;
    private String extension;
    private boolean showAll;
    private boolean showFiles = true;
    private SelectionListener listener;
    private final List<File> entries = new ArrayList<>();

    public DirectoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) -> onEntryClicked(position));
    }

    /**
     * Lists the folder startDir (the root when it is not under the root): its folders and, with
     * showFiles, its files of extension ext (all files with showAll).
     */
    public void showDirectory(String rootPath, String ext, String startDir, SelectionListener listener,
                              boolean showAll, boolean showFiles) {
        this.root = new File(rootPath);
        this.extension = ext;
        this.listener = listener;
        this.showAll = showAll;
        this.showFiles = showFiles;
        File start = startDir != null ? new File(startDir) : null;
        open(start != null && start.isDirectory() && isUnderRoot(start) ? start : root);
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
        if (current != null) {
            open(current);
        }
    }

    /** The folder open now. */
    public File getSelectedDir() {
        return current;
    }

    private boolean isUnderRoot(File file) {
        String rootPath = root.getAbsolutePath();
        String path = file.getAbsolutePath();
        return path.equals(rootPath) || path.startsWith(
                rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator);
    }

    private boolean accepts(File file) {
        if (file.isHidden()) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        if (!showFiles) {
            return false;
        }
        return showAll || extension == null || extension.isEmpty()
                || file.getName().toLowerCase(Locale.US).endsWith(
                        "." + extension.toLowerCase(Locale.US).replaceFirst("^\\.", ""));
    }

    private void open(File dir) {
        current = dir;
        entries.clear();
        List<String> names = new ArrayList<>();
        if (!dir.getAbsolutePath().equals(root.getAbsolutePath()) && dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add(UP);
        }
        File[] files = dir.listFiles(this::accepts);
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                entries.add(file);
                names.add(file.isDirectory() ? file.getName() + File.separator : file.getName());
            }
        }
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
    }

    private void onEntryClicked(int position) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            open(file);
        } else if (listener != null) {
            listener.onFileSelected(file);
        }
    }
}
