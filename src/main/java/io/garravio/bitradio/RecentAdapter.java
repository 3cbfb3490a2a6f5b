/*
 * Shows each sender in the list it is given as a row with its Base64-decoded cover, name and
 * description. The list reference comes from PlayerFragment, which mutates it and calls
 * notifyDataSetChanged, so getCount and getView always read its current contents. getItem returns
 * null and getItemId returns 0, so clicks look the sender up by position in that list.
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

public class RecentAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<SenderEntity> senderlist;

    RecentAdapter(Context context, List<SenderEntity> senders) {
        this.mContext = context;
        this.senderlist = senders;
    }

    @Override
    public int getCount() {
        return senderlist.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position must be below senderlist.size(), which getCount reports to the list view.
        final SenderEntity senderActual = senderlist.get(position);

        // Inflate a new row unless one is being reused
        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.linearlayout_recent, parent, false);
        }

        // Lookups run on every call, since no holder is cached in the reused row.
        final ImageView imageView = convertView.findViewById(R.id.imageview_cover_art);
        final TextView nameTextView = convertView.findViewById(R.id.textview_book_name);
        final TextView descTextView = convertView.findViewById(R.id.textview_book_description);

        // Cover image is delivered as Base64
        byte[] decodedString = Base64.decode(senderActual.getSenderImage(), Base64.DEFAULT);
        // Decoding happens on every bind, including for recycled rows.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        imageView.setImageBitmap(decodedByte);
        nameTextView.setText(senderActual.getSenderName());
        descTextView.setText(senderActual.getSenderDescription());

        return convertView;
    }

}
