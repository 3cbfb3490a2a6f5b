/*
 * Adapter that turns a list of sender entities into list rows. Each row shows a picture decoded
 * from a Base64 string and the sender name. The row count follows the list size, and rows reuse
 * recycled views when the list view offers them.
 */
package io.garravio.bitradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.garravio.bitradio.Entity.SenderEntity;

import java.util.List;

/**
 * Adapter to put the sender information into a view.
 */
public class ChartsAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * The caller's list is kept as is, so changes made to it show up once the caller calls
     * notifyDataSetChanged.
     */
    private final List<SenderEntity> senderlist;

    public ChartsAdapter(Context context, List<SenderEntity> senderlist) {
        mContext = context;
        this.senderlist = senderlist;
    }

    @Override
    public int getCount() {
        return senderlist.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SenderEntity currentSender = senderlist.get(position);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Passing false for attachToRoot lets the list view add the row itself.
            convertView = inflater.inflate(R.layout.linearlayout_sender, parent, false);
        }

        // Get subviews of the ViewHolder view
        ImageView imageView =  convertView.findViewById(R.id.imageview_cover_art);

        TextView titleTextView =  convertView.findViewById(R.id.textview_book_name);

        // Decode Base64 encoded picture
        byte[] decodedString = Base64.decode(currentSender.getSenderImage(), Base64.DEFAULT);
        // The Base64 text becomes raw bytes, which BitmapFactory parses as an encoded image.
        // decodeByteArray returns null when the bytes are not an image, and passing null to
        // setImageBitmap leaves the image view empty.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        imageView.setImageBitmap(decodedByte);

        titleTextView.setText(currentSender.getSenderName());

        return convertView;
    }
}
