/*
 * Sends form-encoded POST requests to a versioned JSON API on a background thread and reports the
 * parsed reply to a BitradioAPIReaderCallbacks object on the main thread. Each public request
 * method fills a parameter map, usually with the device token, and passes it to executeCall, which
 * starts this AsyncTask. An AsyncTask runs only once, so every request needs a new instance.
 * doInBackground writes the body and reads the reply while publishing progress, and onPostExecute
 * parses it into a JSONObject. Unless setExternalFragment was called, the callbacks object must be
 * a Fragment, because getDeviceToken casts it to reach the activity.
 */
package io.garravio.bitradio.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import io.garravio.bitradio.helpers.TLSSocketFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BitradioAPIReader extends AsyncTask<Object, Double, String> {

    private Fragment externalFragment;
    /**
     * Request type codes passed as the second execute parameter; executeCall always uses
     * POSTRequest.
     */
    private static final int GETRequest = 1;
    private static final int POSTRequest = 2;
    private String logTag = "APSTEST";
    /**
     * Shared by all instances to draw the numbers that go into the listen-time checksum.
     */
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * When unset, results, errors and progress are dropped.
     */
    @Nullable
    private BitradioAPIReaderCallbacks bitradioAPIReaderCallbacks;

    /**
     * Used for the device-token lookup when the callbacks object is not itself a Fragment.
     */
    public void setExternalFragment(Fragment externalFragment) {
        this.externalFragment = externalFragment;
    }
    public void setCallbackClass(BitradioAPIReaderCallbacks delegate) {
        bitradioAPIReaderCallbacks = delegate;
    }

    /**
     * Asks for one page of stations of a genre from an offset, e.g. "pop" and 20 send type=pop and
     * from=20. A null from throws on toString.
     */
    public void loadRadiolist(String type, Integer from){
        String urlExtension = "radiolist";

        String apiURL = getAPIURL() + urlExtension;
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("type", type);
        hashMap.put("from", from.toString());
        hashMap.put("deviceToken", getDeviceToken());
        executeCall(apiURL, hashMap);
    }

    public void searchList(String searchString) {
        String apiURL = getAPIURL() + "search";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("searchString", searchString);
        hashMap.put("deviceToken", getDeviceToken());
        executeCall(apiURL, hashMap);
    }

    /**
     * Sends only the station id; no device token is added here.
     */
    public void loadRecentlist(Integer senderID) {
        String apiURL = getAPIURL() + "recent";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("senderID", senderID.toString());
        executeCall(apiURL, hashMap);
    }

    public void sendMail(String yourName, String yourMail, String yourMessage, String segment) {
        String apiURL = getAPIURL() + "feedback";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("yourName", yourName);
        hashMap.put("yourMail", yourMail);
        hashMap.put("yourMessage", yourMessage);
        hashMap.put("segment" ,segment);
        hashMap.put("deviceToken", getDeviceToken());
        executeCall(apiURL, hashMap);
    }

    /**
     * Sends the token under tokenString rather than deviceToken, together with a readable device
     * name. The password goes as given, not Base64-encoded as in login.
     */
    public void sendPushID(String mobilePassword) {
        String apiURL = getAPIURL() + "newPushID";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobilePassword", mobilePassword);
        hashMap.put("tokenString", getDeviceToken());
        hashMap.put("identifier", getDeviceName());
        Log.d("myTag", "pushID sended");
        Log.d("myTag712", String.valueOf(getDeviceToken()));
        Log.d("myTag712", getDeviceName());
        executeCall(apiURL, hashMap);
    }

    /**
     * Returns without any request when isEmulator matches. Otherwise keyOne, keyTwo and keyThree
     * must all be in the "keys" preferences; if any is missing, only a log line is written.
     * hashOne is the MD5 of the Base64 password, sender id, premium flag and three random numbers
     * joined by dots. hashSum is then the MD5 of the first random number, keyOne, hashOne, keyTwo
     * and the second random number, joined the same way. The three numbers, keyThree and the
     * Base64 password are sent alongside it.
     */
    public void sendListenTimeFor(Context context,String password, Integer senderID, Boolean isPremium) {
        if(isEmulator(context)) {
            Log.d(logTag, "Device is generic");
            return;
        } else Log.d(logTag, "Send done. Not generic");
        String apiURL = getAPIURL() + "listentime";
        try {
            SharedPreferences keyPrefs = context.getSharedPreferences("keys", Context.MODE_PRIVATE);
            Integer randomIntegerOne = getRandomInteger();
            Integer randomIntegerTwo = getRandomInteger();
            Integer randomIntegerThree = getRandomInteger();
            String stringOne = keyPrefs.getString("keyOne", null);
            String stringTwo = keyPrefs.getString("keyTwo", null);
            String stringThree = keyPrefs.getString("keyThree", null);
            String deviceToken = getDeviceToken();

            if(stringOne != null && stringTwo != null && stringThree != null){
                // Base64.DEFAULT output ends with a line break, so that break is part of both the
                // hashed string and the sent password.
                String hashOne = convertPassMd5(getBase64(password) + "." + senderID.toString() + "." + isPremium.toString() + "." + randomIntegerOne.toString() + "." + randomIntegerTwo.toString() + "." + randomIntegerThree.toString());
                String longPw = randomIntegerOne.toString() + "." + stringOne + "." + hashOne + "." + stringTwo + "." + randomIntegerTwo.toString();
                String preHashedLongPw = convertPassMd5(longPw);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("password", getBase64(password));
                hashMap.put("senderID", senderID.toString());
                hashMap.put("isPremium", isPremium.toString());
                hashMap.put("hashSum", preHashedLongPw);
                hashMap.put("diceRoll1", randomIntegerOne.toString());
                hashMap.put("diceRoll2", randomIntegerTwo.toString());
                hashMap.put("diceRoll3", randomIntegerThree.toString());
                hashMap.put("key", stringThree);
                hashMap.put("deviceToken", deviceToken);
                executeCall(apiURL, hashMap);
            } else {
                Log.d(logTag, "Listentime one Hash empty!");
            }
        } catch (NullPointerException err){err.printStackTrace();}
    }

    public void loadFAQList(){
        String urlExtension = "faqs";
        String apiURL = getAPIURL() + urlExtension;
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("deviceToken", getDeviceToken());
        executeCall(apiURL, hashMap);
    }

    /**
     * The password is Base64-encoded before sending, as in the two profile requests below.
     */
    public void login(String pw){
        String urlExtension = "login";
        String apiURL = getAPIURL() + urlExtension;
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobilePassword", getBase64(pw));
        hashMap.put("deviceToken", getDeviceToken());
        executeCall(apiURL, hashMap);
    }
    public void loadUserProfileData(String pw, String language){
        String urlExtension = "userProfileData";
        String apiURL = getAPIURL() + urlExtension;
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobilePassword", getBase64(pw));
        hashMap.put("language", language);
        hashMap.put("deviceToken", getDeviceToken());
        executeCall(apiURL, hashMap);
    }
    public void loadUserMasternodeData(String pw, String language){
        String urlExtension = "userMasternodeData";
        String apiURL = getAPIURL() + urlExtension;
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobilePassword", getBase64(pw));
        hashMap.put("language", language);
        hashMap.put("deviceToken", getDeviceToken());
        executeCall(apiURL, hashMap);
    }



    /*
    * Private Methods
    * -----------------------------------
    * These methods are mainly for internal usage. (Called from the other Functions)
    * */
    private String getAPIURL(){
        // Every endpoint is this base plus a path segment, e.g. login posts to the base followed
        // by "login".
        String code = "1.0.2";
        return "https://stream-api.example/android/" + code + "/";
    }


    /**
     * Returns the consumer friendly device name
     */
    private static  String getDeviceName() {
        // If the model already starts with the manufacturer (case-sensitive), only the model is
        // used; otherwise both are joined with a space.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and leaves other characters
     * alone, e.g. "samsung galaxy" becomes "Samsung Galaxy". Null or empty input is returned
     * unchanged.
     */
    private static  String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex digits, or null if MD5 is unavailable. BigInteger
     * drops leading zeros, so a digest whose first byte is 0x0a yields 31 digits, and the loop
     * pads the zero back.
     */
    @Nullable
    private static String convertPassMd5(String stringInput) {
        String hashedPassword = null;
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
            m.update(stringInput.getBytes(), 0, stringInput.length());
            String hash = new BigInteger(1, m.digest()).toString(16);
            StringBuilder hashBuilder = new StringBuilder(hash);
            while(hashBuilder.length() < 32) {
                hashBuilder.insert(0, "0");
            }
            hashedPassword = hashBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashedPassword;
    }

    /**
     * Encodes the UTF-8 bytes with Base64.DEFAULT, which wraps long output and ends it with a line
     * break.
     */
    private String getBase64(String string){
        return Base64.encodeToString(string.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
    }

    /**
     * Reads the token from the "firebase" preferences through the fragment's activity. It returns
     * null when no token is stored, and an empty string when there is no fragment or the activity
     * is missing or finishing. doInBackground leaves null tokens out of the body.
     */
    private String getDeviceToken() {
        Fragment fragment = externalFragment != null ? externalFragment : (Fragment) bitradioAPIReaderCallbacks;
        if(fragment != null) {
            Activity activity = fragment.getActivity();
            if(activity != null && !activity.isFinishing()) {
                Context baseContext = activity.getBaseContext();
                if(baseContext != null) {
                    final SharedPreferences prefs = baseContext.getSharedPreferences("firebase", Context.MODE_PRIVATE);
                    return prefs.getString("device_token", null);
                }
            }
        }
        return "";
    }

    /**
     * Passes url, request type and parameters to execute, which runs doInBackground off the main
     * thread; a second call on one instance throws IllegalStateException.
     */
    private void executeCall(String url, HashMap<String, String> data) {
        execute(url, POSTRequest, data);
    }

    /**
     * Runs on the main thread. A null result from a thrown exception and an empty result from a
     * non-200 response both fail JSON parsing, so the caller gets didFailedWithError.
     */
    @Override
    protected void onPostExecute(String jsonResult) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            if (bitradioAPIReaderCallbacks != null) bitradioAPIReaderCallbacks.didFinishLoading(this, jsonObject);
        } catch (NullPointerException err){
            if(bitradioAPIReaderCallbacks != null) bitradioAPIReaderCallbacks.didFailedWithError(this, err);
        } catch( JSONException err){
            if(bitradioAPIReaderCallbacks != null) bitradioAPIReaderCallbacks.didFailedWithError(this, err);
        }
        super.onPostExecute(jsonResult);
    }

    @Override
    protected void onProgressUpdate(Double... progress) {
        // Forwards only the first value, since doInBackground publishes one at a time.
        if(bitradioAPIReaderCallbacks != null) bitradioAPIReaderCallbacks.statusInPercent(this , progress[0]);
        super.onProgressUpdate(progress);
    }

    @Override
    protected String doInBackground(Object... param) {
        String urlString = (String) param[0];
        Integer requestType = (Integer) param[1];
        HashMap<String, String> postDataParams = (HashMap<String, String>) param[2];
        String result = "";
        try {
            URL url = new URL(urlString);
            // Replaces the default socket factory for every later HttpsURLConnection in the
            // process, not only this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(15001);
            conn.setConnectTimeout(15001);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Requests an uncompressed reply, so the reported Content-Length matches the body the
            // progress calculation divides over.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (requestType == POSTRequest) conn.setRequestMethod("POST");
            else if (requestType == GETRequest) conn.setRequestMethod("GET");

            if (postDataParams != null) {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, Charset.forName("UTF-8")));
                StringBuilder postData = new StringBuilder();
                boolean first = true;
                // Builds key=value pairs joined by &, URL-encoded as UTF-8, e.g. type=pop&from=0;
                // HashMap gives no fixed order.
                for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
                    if (first)
                        first = false;
                    else
                        postData.append("&");
                    if((entry.getKey().equals("deviceToken") || entry.getKey().equals("tokenString")) && entry.getValue() == null) continue;
                    Log.d("myTag22", entry.getKey());
                    postData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    postData.append("=");
                    postData.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                String query = postData.toString();
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
            }

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8")));
                int contentLength = conn.getContentLength();
                Log.d("myTag237", "Content-Length: " + contentLength);
                StringBuilder sb = new StringBuilder(Math.max(contentLength, 0));
                double lastProgress = 0;
                while (true) {
                    int i = br.read();
                    if (i == -1) break;
                    // Percent is 100 divided by Content-Length, times characters read so far. It
                    // is published each time it grows by at least one point, e.g. with a length of
                    // 2000 at 20, 40, 60 characters and so on.
                    double progress = 100.0 / contentLength;
                    progress = progress * sb.length();
                    if(progress - lastProgress >= 1.0) {
                        publishProgress(progress);
                        lastProgress = progress;
                    }
                    sb.append((char) i);
                }
                result = sb.toString();

            }
            conn.disconnect();

        } catch (Exception e) {
            if(e.getMessage() != null) {
                Log.d("myTag", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
        return result;
    }

    /**
     * True if any build property or the network operator name matches one of the listed values;
     * sendListenTimeFor then sends nothing.
     */
    private boolean isEmulator(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperatorName();

        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.matches(".*_?sdk_?.*")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("vbox86")
                || "Android".equals(networkOperator)) {
            return true;
        }
        return false;
    }

    private Integer getRandomInteger(){
        // nextInt(90000000) yields 0 to 89999999, so adding 10000000 always gives an eight-digit
        // value from 10000000 to 99999999.
        return secureRandom.nextInt(90000000) + 10000000;
    }
}
