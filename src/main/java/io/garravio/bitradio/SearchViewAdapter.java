/*
 * Shows the senders in the list it is given, which SearchFragment shares with it, using the same
 * row layout as RecentAdapter: Base64-decoded cover, name and description. Unlike RecentAdapter,
 * getItem returns the sender at a position and getItemId returns that position. Contents follow
 * SearchFragment's changes to the list after notifyDataSetChanged.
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

public class SearchViewAdapter extends BaseAdapter {

    private Context mContext;
    LayoutInflater inflater;
    private List<SenderEntity> senderList = null;

    SearchViewAdapter(Context context, List<SenderEntity> senderList) {
        mContext = context;
        this.senderList = senderList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row ID, so IDs are not stable across list rebuilds.
        return position;
    }

    @Override
    public SenderEntity getItem(int position) {
        return senderList.get(position);
    }

    @Override
    public int getCount() {
        return senderList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position must be below senderList.size(), which getCount reports to the list view.
        final SenderEntity senderActual = senderList.get(position);

        // Inflate a new row unless one is being reused
        if (convertView == null) {
            // A recycled row is rebound in place; no holder is cached, so the subview lookups
            // below run on every call.
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.linearlayout_recent, parent, false);
        }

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
