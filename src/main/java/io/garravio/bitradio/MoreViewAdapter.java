/*
 * Turns the shared entry list into ListView rows. InAppEntry items get a product row with a title,
 * a description and a buy button; all other items get a header row with only a title. The list is
 * held by reference, so the owner's edits show up after notifyDataSetChanged.
 */
package io.garravio.bitradio;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class MoreViewAdapter extends BaseAdapter {

    //Variables for later use
    private Context mContext;
    /**
     * The same list object that the caller passed in, so the owner's clear and add calls change
     * what this adapter sees.
     */
    private List<MoreParentEntry> entryList;
    LayoutInflater inflater;

    //Constructor
    MoreViewAdapter(Context context, List<MoreParentEntry> entryList) {
        mContext = context;
        this.entryList = entryList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return entryList.size(); //get the size of the list/Array
    }

    @Override
    public MoreParentEntry getItem(int i) {
        //get a specific item/Name/position of the Array
        return entryList.get(i);
    }

    @Override
    public long getItemId(int i) {
        //get the ID
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // The recycled view parameter is not used; each call inflates a fresh row.
        View rowView = null;
        Log.e("myTag5", "Loading Entry: "+i);
        if(entryList.get(i) instanceof InAppEntry){
            final InAppEntry entry = (InAppEntry) entryList.get(i);

            rowView = LayoutInflater.from(mContext).inflate(R.layout.sku_details_row, null);

            TextView titleText = rowView.findViewById(R.id.title);
            TextView descriptionText = rowView.findViewById(R.id.description);
            Button buyButton = rowView.findViewById(R.id.state_button);
            titleText.setText(entry.getText());
            descriptionText.setText(entry.getDescription());

            buyButton.setText(mContext.getResources().getString(R.string.buy_button));
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view ) {
                    // Climbs three parents from the button to reach the ListView, which depends on
                    // the button sitting one group below the row root in sku_details_row. It then
                    // fires the list's item click at position i. For i = 3, MoreFragment's
                    // listener launches billing for the first product.
                    ViewGroup viewParent = (ViewGroup) view.getParent();
                    ViewGroup viewParent2 = (ViewGroup) viewParent.getParent();
                    ViewGroup viewParent3 = (ViewGroup) viewParent2.getParent();
                    ListView listView = (ListView) viewParent3;
                    listView.performItemClick(view, i, 0);
                }
            });
        }
        else {
            // Any item that is not an InAppEntry must be a MoreEntry, or this cast throws.
            final MoreEntry entry = (MoreEntry) entryList.get(i);

            rowView = LayoutInflater.from(mContext).inflate(R.layout.sku_details_row_header, null);

            TextView titleText = rowView.findViewById(R.id.title);
            titleText.setText(entry.getText());
        }
        return rowView;
    }
}
