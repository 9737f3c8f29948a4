/*
 * Builds its screen in code: a path label, an OK button and a folder list, stacked vertically.
 * show makes a folder current and refills the list. A row click moves into that folder or up to
 * its parent, and OK returns the current folder's path.
 */
package com.solronia.snap.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folder chooser: browses the folders from the "START_PATH" extra on and returns the one shown
 * when OK is pressed as the "RESULT_PATH" extra.
 */
public class FileDialog extends Activity implements AdapterView.OnItemClickListener {
    private static final String PARENT = "..";

    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        root.addView(pathView);
        final Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns whatever folder is current, even one whose listing failed.
                setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", current.getPath()));
                finish();
            }
        });
        root.addView(ok);
        final ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        root.addView(list);
        setContentView(root);
        // A missing START_PATH extra makes the File constructor throw.
        show(new File(getIntent().getStringExtra("START_PATH")));
    }

    /** Lists the folders in dir, and ".." when it has a parent. */
    private void show(File dir) {
        current = dir;
        pathView.setText(dir.getPath());
        final List<String> names = new ArrayList<>();
        final File[] files = dir.listFiles();
        // listFiles gives null for an unreadable path, leaving at most ".."; plain files are left
        // out.
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    names.add(f.getName());
                }
            }
        }
        // Sorting before inserting ".." keeps the parent entry first.
        Collections.sort(names);
        if (dir.getParentFile() != null) {
            names.add(0, PARENT);
        }
        adapter.clear();
        adapter.addAll(names);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String name = adapter.getItem(position);
        // getParentFile is non-null here, because ".." is listed only when a parent exists.
        show(PARENT.equals(name) ? current.getParentFile() : new File(current, name));
    }
}
