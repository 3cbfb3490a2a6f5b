/*
 * Adapter for the favorites list that shows each sender's picture, name and description next to a
 * delete checkbox. Checkbox states live in a boolean array indexed by list position, which the
 * owning screen reads to decide which entries to remove. The array is rebuilt whenever the data
 * set changes.
 */
package io.garravio.bitradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.garravio.bitradio.Entity.SenderEntity;

import java.util.List;

/**
 * Favorites-Adapter to put the sender information into a view
 */
public class FavoriteAdapter extends BaseAdapter {

    private Context mContext;
    LayoutInflater inflater;
    /**
     * Holds one flag per row position, which the owning screen reads and clears. Its length must
     * match the list size, because getView indexes it by position.
     */
    boolean[] delCheckBoxStates;
    private List<SenderEntity> senderList;


    FavoriteAdapter(Context context, List<SenderEntity> list) {
        mContext = context;
        senderList = list;
        // Sized from the list at construction, so every entry starts as false.
        delCheckBoxStates = new boolean[senderList.size()];
        this.inflater = LayoutInflater.from(this.mContext);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.d("myTag13", "Favorite-Adapter geladen mit "+senderList.size()+" Einträgen");
        // The fresh array unchecks every row and matches the new size. For example, after two of
        // five rows are removed, it holds three false entries.
        delCheckBoxStates = new boolean[senderList.size()]; //Re-load checkboxes with right length

    }

    @Override
    public int getCount() {
        return senderList.size();
    }

    @Override
    public SenderEntity getItem(int position) {
        return senderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SenderEntity currentSender = senderList.get(position);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorite_entry, parent, false);
        }

        // Get subviews of the ViewHolder view
        ImageView imageView =  convertView.findViewById(R.id.imageview_cover_art);
        TextView titleTextView =  convertView.findViewById(R.id.textview_book_name);
        TextView descriptionTextView =  convertView.findViewById(R.id.textview_book_description);

        //Get CheckBox and toggle function
        CheckBox delCheckBox = convertView.findViewById(R.id.delCheckbox);
        //Detach the listener of a reused view so it does not overwrite the state of its old position
        delCheckBox.setOnCheckedChangeListener(null);
        // Restores this row's stored state while no listener is attached, so this setChecked call
        // does not write back into the array.
        delCheckBox.setChecked(delCheckBoxStates[position]);
        delCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Log.d("myTag13", "CheckBox State changed");

                if (isChecked) {
                    Log.d("myTag13", "CheckBox is now active");
                    // The listener captures the position of this binding, so each toggle updates
                    // only that row's flag.
                    delCheckBoxStates[position] = true;

                } else {
                    Log.d("myTag13", "CheckBox is not longer active");
                    delCheckBoxStates[position] = false;
                }
            }
        });

        // Decode, because Base64 could be in the data
        byte[] decodedString = Base64.decode(currentSender.getSenderImage(), Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not a valid image, which leaves the
        // image view empty.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        imageView.setImageBitmap(decodedByte);
        titleTextView.setText(currentSender.getSenderName());
        descriptionTextView.setText(currentSender.getSenderDescription());

        return convertView;
    }


}
