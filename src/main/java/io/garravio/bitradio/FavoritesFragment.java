package io.garravio.bitradio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import io.garravio.bitradio.Entity.SenderEntity;
import io.garravio.bitradio.database.FavoriteDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the favorites screen and gives the user the ability to play saved sender and delete
 * from the list.
 */
public class FavoritesFragment extends TopFragment {

    /**
     * Only one instance is ever created; getInstance always returns it.
     */
    private static final FavoritesFragment ourInstance = new FavoritesFragment();

    private ListView list;
    private FavoriteAdapter adapter;
    /**
     * This list is shared with the adapter and is always changed in place, never reassigned.
     */
    private List<SenderEntity> senderList = new ArrayList<>();


    public static FavoritesFragment getInstance() {
        return ourInstance;
    }

    @Override
    public void switchedToFragment() {
        super.switchedToFragment();
        // The favorites are reread from the database every time this fragment is switched to.
        loadFavoriteList(); //Load favorite list
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        Button btnDel = view.findViewById(R.id.btnDel);

        TextView textView = view.findViewById(R.id.textView);
        textView.setText(String.format(getResources().getString(R.string.version),"1.0.2",74));



        //Set up the user interface
        list = view.findViewById(R.id.listview);
        adapter = new FavoriteAdapter(container.getContext(), senderList);
        list.setAdapter(adapter);

        //Make list-entries cklickable
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("myTag11", "Clicked on Position "+position+" from Fragment!");
                // List positions match senderList indices because the adapter shows senderList in
                // order.
                final SenderEntity sender = senderList.get(position);

                //Start sender in music-player
                FragmentManager fragmentMan = getFragmentManager();
                if(fragmentMan != null) {
                    // The player is looked up by id in the same fragment manager. Nothing plays if
                    // it is absent.
                    PlayerFragment playerFragment = (PlayerFragment) fragmentMan.findFragmentById(R.id.musicplayer_fragment);
                    if (playerFragment != null) {
                        playerFragment.startSender(sender);
                    }
                }

                Log.d("myTag11", "Clicked on Position "+position);
            }
        });

        //Del Button
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean mehr_als_einer_da = false;

                // Walks from the end so removing index i does not shift the indices still to
                // visit. Example: with 1 and 3 of 5 checked, 3 is removed first, then 1.
                for(int i=list.getCount()-1;i>=0;i--) {
                    Log.d("myTag7","Gehe durch: "+i);
                    // list.getCount, senderList.size and the checkbox array length are equal here
                    // because the adapter resized the array on its last refresh.
                    if(adapter.delCheckBoxStates[i]) {
                        mehr_als_einer_da = true;
                        adapter.delCheckBoxStates[i] = false;
                        /* Remove the checked entry from the database and the list */
                        removeFavoriteFromDatabase(senderList.get(i));
                        senderList.remove(i);
                    }
                }

                // The refresh runs only when something was removed. It also resizes the checkbox
                // array to the shorter list.
                if(mehr_als_einer_da) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        return view;
    }

    public void removeFavoriteFromDatabase(SenderEntity senderEntity) {
        //Delete entry
        Context context = getContext();
        // When detached, the database row stays, while the caller still removes the entry from the
        // list.
        if (context != null) {
            FavoriteDB fDB = new FavoriteDB(context);
            SQLiteDatabase db = fDB.getWritableDatabase();
            // Deletes every row with this senderID, so duplicate favorites of one sender all go.
            db.delete("FavoriteList", "senderID = ?", new String[]{senderEntity.getSenderID().toString()});
            fDB.close();
        }
    }

    public void loadFavoriteList() {
        // When detached, nothing is read and the list keeps its previous content.
        if (getContext() != null) {
            FavoriteDB fDB = new FavoriteDB(getContext());
            SQLiteDatabase db = fDB.getReadableDatabase();
            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] projection = {
                    "_id",
                    "senderID",
                    "title",
                    "description",
                    "image",
                    "url"
            };

            // No filter, all rows are read
            String selection = null;
            String[] selectionArgs = null;

            // How you want the results sorted in the resulting Cursor
            String sortOrder = "_id DESC";

            Cursor cursor = db.query(
                    "FavoriteList",         // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,           // don't group the rows
                    null,            // don't filter by row groups
                    sortOrder               // The sort order
            );

            // The list is cleared in place so the adapter keeps its reference to it.
            senderList.clear();

            while (cursor.moveToNext()) {

                String senderName = cursor.getString(
                        cursor.getColumnIndexOrThrow("title"));
                String senderDescription = cursor.getString(
                        cursor.getColumnIndexOrThrow("description"));
                Integer senderID = cursor.getInt(
                        cursor.getColumnIndexOrThrow("senderID"));
                String senderImage = cursor.getString(
                        cursor.getColumnIndexOrThrow("image"));
                String senderURL = cursor.getString(
                        cursor.getColumnIndexOrThrow("url"));

                senderList.add(new SenderEntity(senderName, senderDescription, senderID, senderImage, senderURL));
                Log.d("myTag7", "Favorite aus DB gelesen!!!");
            }
            // Notifying also resizes the adapter's checkbox array to the new row count and clears
            // all checks.
            adapter.notifyDataSetChanged();
            Log.d("myTag7", "GELESEN UND OK MAL SEHEN...");
            cursor.close();
            fDB.close();
        }
    }

}
