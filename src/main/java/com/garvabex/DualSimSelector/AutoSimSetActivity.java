package com.garvabex.DualSimSelector;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

public class AutoSimSetActivity extends AppCompatActivity {

    Toolbar toolbar;
    static ListView listView;
    /**
     * Static so the static ReloadAdapter can reach it; it holds the last created activity until
     * that activity is destroyed.
     */
    static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_sim);
        context = this;
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.remembered_numbers);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = findViewById(R.id.list);

        ReloadAdapter();
    }

    @Override
    protected void onDestroy() {
        // Frees the finished activity; a newer one that already set the fields keeps them.
        if (context == this) {
            context = null;
            listView = null;
        }
        super.onDestroy();
    }

    /**
     * Builds a new adapter from the remembered numbers in storage.
     */
    public static void ReloadAdapter() {
        AdapterAutoSimSetList adapter = new AdapterAutoSimSetList(context, R.layout.row_auto_sim_list, LoadSaveListAutoSimSet.LoadList(context));
        listView.setAdapter(adapter);
    }
}
