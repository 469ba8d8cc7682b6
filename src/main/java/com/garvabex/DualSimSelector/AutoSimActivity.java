/*
 * Lists the saved rules that tie a phone number to a SIM, and adds new rules through a dialog
 * opened from the toolbar. onCreate stores the activity and its ListView in static fields so the
 * static ReloadAdapter can rebuild the list from LoadSaveList. The adapter's remove buttons also
 * call ReloadAdapter. ReloadAdapter therefore works only between onCreate and onDestroy of the
 * activity that set those fields.
 */
package com.garvabex.DualSimSelector;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AutoSimActivity extends AppCompatActivity {

    Toolbar toolbar;
    static ListView listView;
    /**
     * Static so the static ReloadAdapter can reach it; it is set in onCreate to the last created
     * activity and released when that activity is destroyed.
     */
    static Context context;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_zavisimosti, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Builds the dialog layout in code: a phone-number field, a two-button SIM choice and an
        // explanatory text.
        if (item.getItemId() == R.id.action_add) {

            LinearLayout ll = new LinearLayout(context);
            LinearLayout.LayoutParams ll_lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(ll_lparams);
            ll.setOrientation(LinearLayout.VERTICAL);

            final EditText edit = new EditText(context);
            edit.setHint(context.getResources().getString(R.string.edit_hint));
            edit.setMaxLines(1);
            // The phone input type brings up the dial-pad keyboard; the text itself is not checked
            // for format.
            edit.setInputType(InputType.TYPE_CLASS_PHONE);

            ll.addView(edit);

            final RadioButton set_sim_1 = new RadioButton(context);
            // Weight 1 on both buttons splits the row evenly.
            RadioGroup.LayoutParams param1 = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param1.weight = 1.0f;
            set_sim_1.setLayoutParams(param1);
            set_sim_1.setText(context.getResources().getString(R.string.sim_1));
            set_sim_1.setGravity(Gravity.CENTER);

            final RadioButton set_sim_2 = new RadioButton(context);
            RadioGroup.LayoutParams param2 = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param2.weight = 1.0f;
            set_sim_2.setLayoutParams(param2);
            set_sim_2.setText(context.getResources().getString(R.string.sim_2));
            set_sim_2.setGravity(Gravity.CENTER);


            // Putting both buttons in one RadioGroup makes them exclusive, so at most one SIM can
            // be checked.
            RadioGroup ll_sim = new RadioGroup(context);
            RadioGroup.LayoutParams ll_sim_lparams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            // Margins are given in dp and turned into pixels; for example, 10 dp at density 2.0
            // gives 20 px.
            ll_sim_lparams.setMargins(DpToPx(10), DpToPx(5), DpToPx(10), DpToPx(5));
            ll_sim.setLayoutParams(ll_sim_lparams);
            ll_sim.setOrientation(RadioGroup.HORIZONTAL);
            ll_sim.setGravity(Gravity.CENTER);
            ll_sim.removeAllViews();
            ll_sim.addView(set_sim_1);
            ll_sim.addView(set_sim_2);

            ll.addView(ll_sim);

            TextView text = new TextView(context);
            text.setText(context.getResources().getString(R.string.info_sim_auto));


            LinearLayout ll2 = new LinearLayout(context);
            LinearLayout.LayoutParams ll2_lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll2_lparams.setMargins(DpToPx(10), DpToPx(20), DpToPx(10), DpToPx(20));
            ll2.setLayoutParams(ll2_lparams);
            ll2.setOrientation(LinearLayout.VERTICAL);
            ll2.addView(text);

            ll.addView(ll2);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.add_zavi));
            builder.setView(ll);
            builder.setNeutralButton(context.getResources().getString(R.string.dialog_number_select_cansel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // Left empty because the real handler is attached after show; a listener set here
            // would close the dialog even when the input is invalid.
            builder.setPositiveButton(context.getResources().getString(R.string.dialog_done),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            final AlertDialog alert = builder.create();

            alert.show();
            // The button's own click listener replaces the dialog's default, so the dialog stays
            // open until the code below calls dismiss.
            alert.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Both a checked SIM and a non-empty number are required; otherwise
                            // the same toast shows and the dialog stays open.
                            if (set_sim_1.isChecked() || set_sim_2.isChecked()) {
                                if (!(edit.getText().toString().equals(""))){
                                    ArrayList<ItemAutoSim> list = LoadSaveList.LoadList(context);
                                    // The SIM is stored as "0" for the first button and "1" for
                                    // the second, the two values the list rows draw as SIM icons.
                                    String sim = "0";
                                    if (set_sim_1.isChecked())
                                        sim = "0";
                                    else if (set_sim_2.isChecked())
                                        sim = "1";
                                    // Appended without a duplicate check; a later remove on that
                                    // number drops all matching entries together.
                                    list.add(new ItemAutoSim(edit.getText().toString(), sim));
                                    LoadSaveList.SaveList(context, list);
                                    // Rebuilds the list from storage so the new rule appears
                                    // before the dialog closes.
                                    ReloadAdapter();
                                    alert.dismiss();
                                } else {
                                    Toast.makeText(context, context.getResources().getString(R.string.not_all_fields_are_filled), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.not_all_fields_are_filled), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        }
        // The add action also reaches super, which reports it as unhandled; other items, such as
        // home, go to the default handling.
        return super.onOptionsItemSelected(item);
    }
    /**
     * The float from applyDimension is truncated by the int cast, so fractional pixels are
     * dropped, for example 2.5 becomes 2.
     */
    private int DpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_sim);
        // Must be set before ReloadAdapter and before any dialog is built, since both read the
        // static field.
        context = this;
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.sim_var_def);
        }
        // The navigation arrow just finishes the activity, which returns to the previous screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = findViewById(R.id.list);

        // Fills the list on first display; each later reload replaces the adapter.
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
     * Builds a fresh adapter each time, which also replaces the static list in AdapterAutoSimList
     * that its remove buttons read. A null context or ListView, such as after onDestroy, makes
     * this throw.
     */
    public static void ReloadAdapter() {
        AdapterAutoSimList adapter = new AdapterAutoSimList(context, R.layout.row_auto_sim_list, LoadSaveList.LoadList(context));
        listView.setAdapter(adapter);
    }

}
