/*
 * Shows the saved number-to-SIM rules as list rows, each with the number, a SIM icon and a remove
 * button. Rows read from a static copy of the list passed to the constructor. A remove tap filters
 * the list that LoadSaveList stores, saves it back, and asks AutoSimActivity to rebuild its
 * adapter.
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

public class AdapterAutoSimList extends ArrayAdapter<ItemAutoSim> {

    private Context context;
    /**
     * Static, so every new adapter replaces the copy used by all instances, including click
     * handlers on rows already shown.
     */
    private static ArrayList<ItemAutoSim> items;
    int id;

    public AdapterAutoSimList(Context context, int resourceId, ArrayList<ItemAutoSim> objects) {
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
        // With an empty list the row is returned with whatever content it already had.
        if (items.size() > 0){
            viewHolder.build(items.get(position).getNumber(), items.get(position).getSim());
        }
        // Set again on every call because a recycled row still carries the listener for its old
        // position.
        viewHolder.btn_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item only at click time, from whatever list is in the static field at
                // that moment.
                remove(items.get(position).getSim(), items.get(position).getNumber());
            }
        });
        return view;
    }

    /**
     * Works on the stored list rather than the adapter's copy. Every entry with an equal number is
     * dropped, so duplicate rules for one number all go together.
     */
    private void remove(int sim, String number) {
        ArrayList<ItemAutoSim> list_pr = LoadSaveList.LoadList(context);
        ArrayList<ItemAutoSim> list = new ArrayList<>();
        for (int i = 0; i < list_pr.size(); i++) {
            if (!list_pr.get(i).getNumber().equals(number)){
                list.add(list_pr.get(i));
            }
        }
        LoadSaveList.SaveList(context, list);
        // The rebuilt adapter reloads from storage, so the row vanishes without the adapter being
        // changed.
        AutoSimActivity.ReloadAdapter();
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
            // 0 draws the first SIM icon and 1 the second; any other value clears the image.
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
