/*
 * Shows the saved number-to-SIM entries from LoadSaveListAutoSimSet as rows, each with the number,
 * a SIM icon and a remove button. Rows read from a static copy of the constructor's list. A remove
 * tap filters the stored list, writes -1 under that number in the preferences from
 * Global.getPrefs, saves the list, and asks AutoSimSetActivity to rebuild its adapter.
 */
package com.garvabex.DualSimSelector;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterAutoSimSetList extends ArrayAdapter<ItemAutoSim> {

    private Context context;
    /**
     * Static, so each new adapter replaces the list that all instances and their click handlers
     * read.
     */
    private static ArrayList<ItemAutoSim> items;
    int id;

    public AdapterAutoSimSetList(Context context, int resourceId, ArrayList<ItemAutoSim> objects) {
        super(context, resourceId, objects);
        this.context = context;
        id = resourceId;
        items = new ArrayList<ItemAutoSim>(objects);
    }

    @Override
    public ItemAutoSim getItem(int item_index) {
        return items.get(item_index);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(id, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }
        // When the list is empty, a recycled row keeps its earlier content.
        if (items.size() > 0){
            viewHolder.build(items.get(position).getNumber(), items.get(position).getSim());
        }
        // Reassigned on every call so a recycled row never keeps its previous position's handler.
        viewHolder.btn_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(items.get(position).getSim(), items.get(position).getNumber());
            }
        });
        return view;
    }

    /**
     * Filters the stored list instead of the adapter's copy, so every entry with an equal number
     * is removed.
     */
    private void remove(int sim, String number) {
        ArrayList<ItemAutoSim> list_pr = LoadSaveListAutoSimSet.LoadList(context);
        ArrayList<ItemAutoSim> list = new ArrayList<>();
        for (int i = 0; i < list_pr.size(); i++) {
            if (!list_pr.get(i).getNumber().equals(number)){
                list.add(list_pr.get(i));
            } else {
                // Runs once for each matching entry, each time writing -1 under the number as the
                // preference key.
                Global.getPrefs(context).edit().putInt(number, -1).apply();
            }
        }
        LoadSaveListAutoSimSet.SaveList(context, list);
        // The rebuilt adapter reloads from storage, which makes the removal visible.
        AutoSimSetActivity.ReloadAdapter();
    }

    private class ViewHolder{
        private TextView number;
        private ImageView imageSim, btn_remove;

        private ViewHolder(View view){
            number = view.findViewById(R.id.number);
            number.setTextColor(Color.parseColor("#90000000"));
            imageSim = view.findViewById(R.id.simImage);
            btn_remove = view.findViewById(R.id.btn_remove);
        }

        void build(String name, int sim){
            number.setText(name);
            // 0 shows the first SIM icon, 1 the second, and anything else clears the image.
            if (sim == 0){
                imageSim.setImageDrawable(Global.getSim_1_Color(context));
            } else if (sim == 1) {
                imageSim.setImageDrawable(Global.getSim_2_Color(context));
            } else {
                imageSim.setImageDrawable(null);
            }
        }
    }
}
