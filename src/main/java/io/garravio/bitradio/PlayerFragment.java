/*
 * Drives the radio player screen. Picking a sender, either from the recent list here or through
 * startSender called from another screen, starts and binds the player service, fills the header
 * with the sender's name, description and Base64 cover, and requests that sender's recent list
 * through BitradioAPIReader, whose didFinishLoading callback refills senderList and refreshes the
 * adapter. The favorite button inserts or deletes the active sender's row in the FavoriteList
 * table and keeps isFavorite in step. The play button reads the bound service's ExoPlayer state to
 * choose between a pause and a play intent. onCreateView must run before startSender, because
 * startSender writes to the views it looks up; onDestroy unbinds and stops the service.
 */
package io.garravio.bitradio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;

import io.garravio.bitradio.BitradioPlayer.BitradioPlayer;
import io.garravio.bitradio.BitradioPlayer.BitradioPlayerService;
import io.garravio.bitradio.BitradioPlayer.BitradioServiceCallbacks;
import io.garravio.bitradio.Entity.SenderEntity;
import io.garravio.bitradio.api.BitradioAPIReader;
import io.garravio.bitradio.api.BitradioAPIReaderCallbacks;
import io.garravio.bitradio.database.FavoriteDB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment extends TopFragment implements View.OnClickListener, BitradioServiceCallbacks, BitradioAPIReaderCallbacks {


    /**
     * Guards loadRecent so only one recent-list request is outstanding at a time; didFinishLoading
     * clears it again.
     */
    boolean isLoading = false;
    View fragmentView;

    Button favoriteButton;
    Button playButton;
    ImageView senderCover;
    ImageView senderCover2;
    TextView senderName;
    TextView senderDescription;
    ListView recentListView;
    ProgressBar bufferingProgressBar;
    ProgressDialog progressDialog;

    boolean isFavorite = false;

    private RecentAdapter recentAdapter;
    /**
     * Set by loadRecent and read by didFinishLoading, so it carries whether the next response
     * replaces senderList or is appended to it.
     */
    boolean removeOld = false;

    private String logTag = getClass().getName();

    /**
     * The same list object is handed to recentAdapter, so changing it and calling
     * notifyDataSetChanged is how the list view updates, and a row position indexes straight into
     * it.
     */
    private List<SenderEntity> senderList = new ArrayList<SenderEntity>();

    /**
     * The sender last passed to startSender, null until then; onClick returns early while it is
     * null, and isFavorite() reads its ID.
     */
    SenderEntity senderActive = null;

    /**
     * Expects a "data" array of objects with senderID, senderName, description, image and
     * senderURL. A missing key throws JSONException, which is printed and stops the loop, so
     * senders added before it stay in the list. A null response skips parsing entirely but still
     * refreshes the adapter and clears isLoading.
     */
    @Override
    public void didFinishLoading(BitradioAPIReader api, JSONObject response)
    {
        JSONArray arr = null;

        if (response != null) {
            try {
                arr = response.getJSONArray("data");

                // Clear the old entries if requested
                if (this.removeOld) {
                    // The clear runs only after getJSONArray succeeded, so a response without
                    // "data" leaves the old list on screen instead of emptying it.
                    this.senderList.clear();
                }

                // Add all senders of the recent list
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);

                    Integer senderID = obj.getInt("senderID");
                    String senderName = obj.getString("senderName");
                    String description = obj.getString("description");
                    String image = obj.getString("image");
                    String senderURL = obj.getString("senderURL");

                    senderList.add(new SenderEntity(senderName, description, senderID, image, senderURL));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        recentAdapter.notifyDataSetChanged();
        isLoading = false;
    }

    @Override
    public void statusInPercent(BitradioAPIReader api, double status)
    {

    }

    @Override
    public void didFailedWithError(BitradioAPIReader api, Throwable error)
    {

    }

    /**
     * Set only in onServiceConnected, so it stays null until binding completes; until then
     * onClick's play branch always takes the play path.
     */
    @Nullable
    BitradioPlayerService bitradioPlayerService = null;
    /**
     * Tracks the service binding; onDestroy unbinds and stops the service only while this is true.
     */
    boolean mBound;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.fragmentView = inflater.inflate(R.layout.fragment_player, container, false);
        this.favoriteButton = this.fragmentView.findViewById(R.id.favoriteButton);
        this.playButton = this.fragmentView.findViewById(R.id.playButton);
        this.senderCover = this.fragmentView.findViewById(R.id.senderCover);
        this.senderCover2 = this.fragmentView.findViewById(R.id.senderCover2);
        this.senderName = this.fragmentView.findViewById(R.id.senderName);
        this.senderDescription = this.fragmentView.findViewById(R.id.senderDescription);
        this.recentListView = this.fragmentView.findViewById(R.id.recentListView);
        bufferingProgressBar = this.fragmentView.findViewById(R.id.progressBar5);
        this.progressDialog = new ProgressDialog(this.getContext());

        this.playButton.setOnClickListener(this);
        this.favoriteButton.setOnClickListener(this);

        // The adapter receives senderList itself rather than a copy, which is why didFinishLoading
        // only needs notifyDataSetChanged.
        this.recentAdapter = new RecentAdapter(this.getContext(), this.senderList);
        this.recentListView.setAdapter(this.recentAdapter);

        this.recentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes directly into senderList because the adapter draws its rows
                // from that same list.
                SenderEntity se = PlayerFragment.this.senderList.get(position);
                PlayerFragment.this.startSender(se);
                Log.d("myTag", "Clicked on Position " + position);
                Log.d("myTag", "GET: " + se);
            }
        });


        return this.fragmentView;
    }

    /**
     * Called by the service through the callbacks registered in onServiceConnected, and directly
     * by startSender. It switches the bar's indeterminate animation on or off rather than its
     * visibility.
     */
    @Override
    public void BitradioPlayerIsBuffering(boolean isBuffering) {

        bufferingProgressBar.setIndeterminate(isBuffering);

    }

    /**
     * Passes the serialized sender as an extra on an ACTION_PLAY intent, then refreshes the
     * favorite button, header text, covers, play icon and recent list for it. The recent list is
     * loaded with removeOld true, so it is replaced rather than extended. Example: starting sender
     * 7 while the request for sender 3 is still running skips the request for 7, because
     * loadRecent returns while isLoading is set.
     */
    public void startSender(SenderEntity senderToStart)
    {
        Log.d(logTag,"Starting sender now");
        this.senderActive = senderToStart;
        Intent intent = new Intent(this.getActivity(), BitradioPlayerService.class);
        intent.setAction(BitradioPlayerService.ACTION_PLAY);
        intent.putExtra("sender", this.senderActive.getSerialized());

        Activity activity = this.getActivity();
        Log.d(logTag,"Starting sender intent sended");

        // Start the player service
        if (activity != null) {
            Log.d(logTag,"Starting sender activity not null");
            // Starting the service before binding lets playback continue after the binding ends,
            // and the bind delivers the binder to mConnection.
            activity.startService(intent);
            activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            BitradioPlayerIsBuffering(true);
            // Start showing Progress Bar
            Log.d(logTag,"Starting sender service started");
        }


        // Must come after senderActive is assigned, because isFavorite() queries by the active
        // sender's ID.
        this.isFavorite = isFavorite();
        if(!this.isFavorite) {
            this.favoriteButton.setBackgroundResource(R.drawable.favorite_inactive);
        } else {
            this.favoriteButton.setBackgroundResource(R.drawable.favorite_active);
        }

        this.senderName.setText(senderToStart.getSenderName());
        this.senderDescription.setText(senderToStart.getSenderDescription());

        // A single decoded bitmap is shared by both cover views.
        byte[] decodedString = Base64.decode(senderToStart.getSenderImage(), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        this.senderCover.setImageBitmap(decodedByte);
        this.senderCover2.setImageBitmap(decodedByte);

        // Playback has just been requested, so the button shows the stop icon.
        changePlayButton("stop");
        loadRecent(true, senderToStart.getSenderID());

    }

    /**
     * Only "play" selects the play icon; every other string, including "stop" and "pause", selects
     * the stop icon.
     */
    public void changePlayButton(String state)
    {
        if(state.equals("play")) {
            playButton.setBackgroundResource(R.drawable.ic_player_play);

        } else {
            playButton.setBackgroundResource(R.drawable.ic_player_stop);
        }
    }

    /**
     * Returns at once while a request is outstanding, which drops that call's removeOld and
     * senderID. Otherwise it records removeOld for didFinishLoading and starts a request whose
     * result arrives through this fragment's callbacks.
     */
    public void loadRecent(boolean removeOld, int senderID)
    {
        if(isLoading) {
            return;
        }
        isLoading = true;
        this.removeOld = removeOld;

        BitradioAPIReader api = new BitradioAPIReader();
        api.setCallbackClass(this);
        api.loadRecentlist(senderID);
    }

    /**
     * Counts rows in FavoriteList whose senderID matches the active sender and reports true for
     * any count above zero, so duplicate rows still read as one favorite. It opens and closes its
     * own helper for each call.
     */
    public boolean isFavorite() {
        FavoriteDB dbHelper = new FavoriteDB(this.getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {"_id", "senderID", "title", "description", "image", "url"};
        String selection = "senderID = ?";
        String[] selectionArgs = { this.senderActive.getSenderID().toString() };
        String sortOrder = "_id DESC";

        Cursor cursor = db.query("FavoriteList", projection, selection, selectionArgs, null, null, sortOrder);
        int count = cursor.getCount();
        cursor.close();
        dbHelper.close();

        return (count != 0);
    }

    /**
     * The favorite branch toggles on the cached isFavorite flag instead of rereading the database.
     * Removal deletes every row with the active sender's ID.
     */
    @Override
    public void onClick(View v) {

        // No sender active, nothing to do
        if(this.senderActive == null) {
            return;
        }

        // User click add favorite
        if(v == this.favoriteButton) {
            Log.d("myTag", "CLICKED FAVORITE");

            if(!isFavorite) {
                // Add to favorite
                // Gets the data repository in write mode
                FavoriteDB dbHelper = new FavoriteDB(this.getContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put("senderID", senderActive.getSenderID());
                values.put("title", senderActive.getSenderName());
                values.put("description", senderActive.getSenderDescription());
                values.put("image", senderActive.getSenderImage());
                values.put("url", senderActive.getSenderURL());

                // Insert the new row
                db.insert("FavoriteList", null, values);
                dbHelper.close();

                // Keeps the cached flag and icon in step with the row just inserted, so the next
                // click takes the removal branch.
                this.isFavorite = true;
                this.favoriteButton.setBackgroundResource(R.drawable.favorite_active);
                Log.d("myTag", "Add Favorite");
            } else {
                // Remove Favorite
                // Define 'where' part of query.
                FavoriteDB dbHelper = new FavoriteDB(this.getContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                String selection = "senderID = ?";
                String[] selectionArgs = { this.senderActive.getSenderID().toString() };
                // Issue SQL statement.
                db.delete("FavoriteList", selection, selectionArgs);
                dbHelper.close();

                this.isFavorite = false;
                this.favoriteButton.setBackgroundResource(R.drawable.favorite_inactive);
                Log.d("myTag", "Remove Favorite");
            }


        } else if(v == this.playButton) {
            // Each step of the lookup chain can be null (unbound service, no player, no
            // ExoPlayer); any null leads to the play path below.
            ExoPlayer exoPlayer = null;
            BitradioPlayer player = null;

            if (this.bitradioPlayerService != null) {
                player = this.bitradioPlayerService.getMediaPlayer();
            }
            if (player == null) {
                Log.d(this.logTag,"BitradioPlayer is null");
                if(this.bitradioPlayerService == null) {
                    Log.d(this.logTag,"because bitradioPlayerService is null");
                }
            }

            if (player != null) {
                exoPlayer = player.getExoPlayer();
            }

            if (exoPlayer == null) {
                Log.d(this.logTag,"Exoplayer is null");
            }

            // Only pauses when ExoPlayer is ready and set to play when ready. Any other state,
            // such as buffering, ended or paused, sends ACTION_PLAY. Example: a click during
            // STATE_BUFFERING sends play again rather than pause.
            if (exoPlayer != null && exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY && exoPlayer.getPlayWhenReady()) {
                Log.d(this.logTag,"Changing to Play");
                changePlayButton("play");

                Intent intent = new Intent(this.getActivity(), BitradioPlayerService.class);
                intent.setAction(BitradioPlayerService.ACTION_PAUSE);

                // Tell the player service to pause
                if (this.getActivity() != null) {
                    this.getActivity().startService(intent);
                }

            } else {
                if (this.senderActive != null) {
                    Log.d(this.logTag,"Changing to Pause");
                    // Passing "pause" still shows the stop icon, since changePlayButton treats
                    // every value except "play" alike.
                    changePlayButton("pause");

                    Intent intent = new Intent(this.getActivity(), BitradioPlayerService.class);
                    // Unlike startSender's intent, this one carries no sender extra.
                    intent.setAction(BitradioPlayerService.ACTION_PLAY);

                    // Tell the player service to play
                    if (this.getActivity() != null) {
                        this.getActivity().startService(intent);
                    }
                } else {
                    Log.d(this.logTag,"SenderActive is null");
                }

            }

            Log.d("myTag", "CLICKED PLAY");
        }
    }

    // Register this Controller to the Bitradio Service
    private ServiceConnection mConnection = new ServiceConnection() {

        // The cast to LocalBinder relies on the service running in this process. Registering this
        // fragment as its callbacks is what routes buffering events to BitradioPlayerIsBuffering.
        public void onServiceConnected(ComponentName className, IBinder service) {
            BitradioPlayerService.LocalBinder binder = (BitradioPlayerService.LocalBinder) service;
            bitradioPlayerService = binder.getService();
            bitradioPlayerService.setCallbacks(PlayerFragment.this); // register
            mBound = true;
            Log.d(logTag, "Service is Connected now!");
        }

        // Only clears mBound; bitradioPlayerService keeps the old reference.
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(logTag, "Service is disconnected now!");
            mBound = false;
        }
    };

    /**
     * Unbinds and then stops the service only when a binding was recorded;
     * IllegalArgumentException from either call is swallowed so destruction always reaches
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {

        Context context = this.getContext();

        if (context != null) {

            if (this.mConnection != null && this.mBound) {
                try {
                    context.unbindService(this.mConnection);
                } catch (IllegalArgumentException e) {
                }
                try {
                    Intent intent = new Intent(context, BitradioPlayerService.class);
                    context.stopService(intent);
                } catch (IllegalArgumentException e) {
                }
            }

        }

        super.onDestroy();
    }
}
