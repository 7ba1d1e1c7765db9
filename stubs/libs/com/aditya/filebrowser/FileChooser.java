// Stand-in for the file browser library's FileChooser activity (com.aditya.filebrowser), which no
// registry here serves. It lists the folders and the files whose extension is in the
// "ALLOWED_FILE_EXTENSIONS" extra (";"-separated, case-insensitive; all files when absent), folders
// first, sorted by name, starting at external storage. Tapping a folder opens it; tapping a file
// returns RESULT_OK with Uri.fromFile(file) as data. Back goes up one folder, or cancels at the
// start folder. The "SELECTION_MODE" extra is ignored: one file is picked at a time. The UI is a
// plain ListView built in code (no resources); no search, sort options, file operations or icons.
package com.aditya.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FileChooser extends Activity {

    public File fStart;
    public File fCurrent;
    public final List<File> lstFiles = new ArrayList<>();
    public final Set<String> setExtensions = new HashSet<>();
    public ListView lvFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sExtensions = getIntent().getStringExtra("ALLOWED_FILE_EXTENSIONS");
        if (sExtensions != null) {
            for (String sExtension : sExtensions.split(";")) {
                if (!sExtension.trim().isEmpty()) {
                    setExtensions.add(sExtension.trim().toLowerCase(Locale.ROOT));
                }
            }
        }

        lvFiles = new ListView(this);
        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = lstFiles.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else {
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                    finish();
                }
            }
        });
        setContentView(lvFiles);

        fStart = Environment.getExternalStorageDirectory();
        show(fStart);
    }

    public void show(File dir) {
        fCurrent = dir;
        setTitle(dir.getPath());

        lstFiles.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() || isAllowed(file.getName())) {
                    lstFiles.add(file);
                }
            }
        }
        Collections.sort(lstFiles, (a, b) -> {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.getName().compareToIgnoreCase(b.getName());
        });

        List<String> lstNames = new ArrayList<>();
        for (File file : lstFiles) {
            lstNames.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        lvFiles.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lstNames));
    }

    private boolean isAllowed(String sName) {
        if (setExtensions.isEmpty()) {
            return true;
        }
        int i = sName.lastIndexOf('.');
        return i >= 0 && setExtensions.contains(sName.substring(i + 1).toLowerCase(Locale.ROOT));
    }

    @Override
    public void onBackPressed() {
        File fParent = fCurrent.getParentFile();
        if (!fCurrent.equals(fStart) && fParent != null) {
            show(fParent);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
