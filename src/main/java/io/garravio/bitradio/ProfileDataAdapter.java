/*
 * Fills list rows from ProfileDataModel items, reusing row views through a ViewHolder kept in each
 * row's tag. The row's name text shows the model's description, the second text shows its value,
 * the background color comes from the model's color as hex digits, and the icon is the drawable
 * named "ic_" plus the lowercased model name.
 */
package io.garravio.bitradio;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ProfileDataAdapter extends ArrayAdapter<ProfileDataModel> implements View.OnClickListener{

    public ProfileDataAdapter(ArrayList<ProfileDataModel> data, Context context) {
        super(context, R.layout.list_item_profiledata, data);
    }

    // View lookup cache
    private static class ViewHolder {
        /**
         * Holds the row's subviews so a reused row skips the findViewById lookups.
         */
        TextView txtName;
        TextView txtDescription;
        ImageView info;
    }

    /**
     * New rows are inflated and get a holder; reused rows take their holder from the tag. A null
     * item leaves the row as inflated or as last bound. Example: a model named "Email" with color
     * "FF0000" gets a red background and the drawable "ic_email"; Color.parseColor throws
     * IllegalArgumentException for text that is not a valid color.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        ProfileDataModel dataModel = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_profiledata, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.name);
            viewHolder.txtDescription = convertView.findViewById(R.id.description);
            viewHolder.info = convertView.findViewById(R.id.item_info);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if(dataModel != null) {
            viewHolder.txtName.setText(dataModel.getDescription());
            viewHolder.txtDescription.setText(dataModel.getValue());
            viewHolder.info.setOnClickListener(this);
            // The position is stored on the icon view so a click on it can be mapped back to its
            // item.
            viewHolder.info.setTag(position);
            Log.d("myTag", "Trying to set Color: #" + dataModel.getName());
            convertView.setBackgroundColor(Color.parseColor("#"+ dataModel.getColor()));

            Context context = viewHolder.info.getContext();
            String drawableName = "ic_" + dataModel.getName();
            drawableName = drawableName.toLowerCase();
            Log.d("myTag", "ICON: " + drawableName);
            // getIdentifier returns 0 when no drawable has that name.
            int identifier = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());

            // With an int argument, ImageView's integer setAlpha overload is used, so 90 of 255
            // makes the icon about 35 percent opaque.
            viewHolder.info.setAlpha(90);
            viewHolder.info.setImageResource(identifier);

        }


        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public void onClick(View v) {


    }
}
