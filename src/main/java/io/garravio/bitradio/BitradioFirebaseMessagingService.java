/*
 * Receives Firebase Cloud Messaging events and writes what they carry to private shared
 * preferences. A new device token goes to the "firebase" file. A data message whose "message"
 * field splits into exactly three slash-separated parts is stored as three strings in the "keys"
 * file.
 */
package io.garravio.bitradio;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BitradioFirebaseMessagingService extends FirebaseMessagingService {

    private String logtag = "APSTEST";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // The token replaces any earlier value under "device_token", and apply writes it in the
        // background.
        SharedPreferences sharedPref = getSharedPreferences("firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("device_token", s);
        editor.apply();
        Log.e("NEW_TOKEN", "new device token saved");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(logtag, "received message");
        String newKeyOne;
        String newKeyTwo;
        String newKeyThree;

        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();

            if (data.containsKey("message")) {
                String message = data.get("message");
                String[] messagesArray;

                if (message != null) {
                    // split("/") drops trailing empty parts, so "a/b/" gives two parts and is
                    // ignored. "a//c" gives three parts with an empty middle one and is stored.
                    messagesArray = message.split("/");
                    if (messagesArray.length == 3) {
                        newKeyOne = messagesArray[0];
                        newKeyTwo = messagesArray[1];
                        newKeyThree = messagesArray[2];
                        if ((newKeyOne != null) && (newKeyTwo != null)) {
                            // All three values go through one editor and are applied together,
                            // replacing the previous ones.
                            SharedPreferences sharedPref = getSharedPreferences("keys", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("keyOne", newKeyOne);
                            editor.putString("keyTwo", newKeyTwo);
                            editor.putString("keyThree", newKeyThree);
                            editor.apply();
                            Log.d(logtag, "new keys saved");
                        }
                    }
                }
            }
        }
    }
}
