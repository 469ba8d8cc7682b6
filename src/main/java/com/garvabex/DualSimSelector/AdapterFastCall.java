/*
 * Renders fast-call items as rows with a name and a rounded photo. The constructor copies the
 * given list into a public static field that getItem and getView read. A new adapter therefore
 * replaces the data that every existing instance and any outside code see through that field.
 */
package com.garvabex.DualSimSelector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class AdapterFastCall extends ArrayAdapter<ItemFastCall> {

    private Context context;
    int id;
    /**
     * Public and static, so it is shared by every instance and reassigned by each constructor.
     */
    public static ArrayList<ItemFastCall> items;

    public AdapterFastCall(Context context, int id, ArrayList<ItemFastCall> objects) {
        super(context, id, objects);
        this.context = context;
        this.id = id;
        items = new ArrayList<ItemFastCall>(objects);
        getFilter();
    }

    @Override
    public ItemFastCall getItem(int item_index) {
        return items.get(item_index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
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
        // With an empty list a recycled row keeps its old name and photo.
        if (items.size() > 0){
            viewHolder.build(items.get(position).getName(), items.get(position).getPhoto());
        }
        return view;
    }

    private class ViewHolder{

        private TextView name;
        private RoundedImageView photo;

        private ViewHolder(View view){
            name = view.findViewById(R.id.file_name);
            photo = view.findViewById(R.id.photo);
            name.setTextColor(Color.parseColor("#90000000"));
        }

        /**
         * A null bitmap falls back to the bundled user drawable, so a recycled row never shows an
         * earlier contact's photo.
         */
        void build(String file_name, Bitmap photos){
            name.setText(file_name);
            if (photos != null)
                photo.setImageBitmap(photos);
            else {
                photo.setImageResource(R.drawable.user);
            }
        }

    }
}
