/*
 * Collects app usage statistics as small JSON array strings, keeps them in files between runs and
 * posts them to a server. The register methods append entries to static in-memory lists; the
 * previous screen and the open and close timestamps come from the shared preferences file
 * "appspanel.pref". saveArrays writes each non-empty list to an internal file named after its
 * kind. To send, loadOldArrays reads those files back, makeStringJSONArray nests them into one
 * JSON string, and sendAPStatsByPost posts that string as the data form field. initArrays then
 * starts fresh lists for the next batch.
 */
package fr.caldano.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APStats {

    //	Stocker les stats
    public static ArrayList<String> eventArray = new ArrayList<String>();
    /**
     * These current-session lists are static, so every APStats instance and the static register
     * methods share them. Each entry is one JSON array already serialised to text.
     */
    public static ArrayList<String> openArray = new ArrayList<String>();
    public static ArrayList<String> parcoursArray = new ArrayList<String>();
    /**
     * Snapshots read from files by loadOldArrays. They are null until it runs, and
     * makeStringJSONArray iterates them, so loadOldArrays must come first.
     */
    public ArrayList<String> oldEventArray, oldParcoursArray, oldOpenArray;
    /**
     * Static, and reassigned on each register call from whichever Context is passed.
     */
    private static SharedPreferences pref;
    private static SharedPreferences.Editor editor;
    private Context context;

    private static final String APPREF = "appspanel.pref";

    //------------------------------------------------------------------
//	Constructeur
//------------------------------------------------------------------

    public APStats(Context context) {

        this.context = context;

    }
    //------------------------------------------------------------------
//	REGISTER
//------------------------------------------------------------------

    public void registerOpenInAppsPanel(Context context) {

        pref = context.getSharedPreferences(APPREF,
                Context.MODE_PRIVATE);
        editor = pref.edit();

        String fermeture = pref.getString("stop_timestamp", "");
        String ouverture = pref.getString("start_timestamp", "");

        // Builds a two-element array [start, stop]; either element is "" when its preference was
        // never written.
        String statsTime = formatJSONOpenline(ouverture, fermeture);


        this.openArray.add(statsTime);


    }


    public static void registerEventInAppsPanel(Context context, String action) {
        //	Ajout d'une nouvelle stat dans le tableau
        String statsEvent = formatJSONEventline(action);


        eventArray.add(statsEvent);

    }

    public static void registerPathInAppsPanel(Context context, String activite, String action) {
        pref = context.getSharedPreferences(APPREF,
                Context.MODE_PRIVATE);
        editor = pref.edit();

        // The activity recorded by the previous call, or "" on the very first call.
        String oldview = pref.getString("old_view", "");
        Log.i("[SDK APPS-PANEL]", "oldview = " + oldview);
        String statsParcours = formatJSONParcoursline(action, activite, oldview);


        // Entries follow the order time, oldview, activite, action. For example, 5000 ms, "Home",
        // "Detail", "click" gives ["5","Home","Detail","click"].
        parcoursArray.add(statsParcours);
        // On enregistre l'activité courante dans oldview
        editor.putString("old_view", activite);
        // Stored only after the entry is built, so the next call sees this activity as its
        // previous view. commit writes synchronously.
        editor.commit();

    }


    //------------------------------------------------------------------
//	FORMAT
//------------------------------------------------------------------
    private String formatJSONOpenline(String ouverture, String fermeture) {

        JSONArray array = new JSONArray();

        array.put(ouverture);
        array.put(fermeture);
        Log.i("[SDK APPS-PANEL]", "nouvelle open stat : " + array.toString());
        return array.toString();

    }

    private static String formatJSONEventline(String action) {
        // Dividing milliseconds by 1000 truncates to whole seconds, so 5999 ms becomes "5".
        String time = String.valueOf(System.currentTimeMillis() / 1000L);

        JSONArray array = new JSONArray();

        array.put(time);
        array.put(action);

        Log.i("[SDK APPS-PANEL]", "nouvelle event stat : " + array.toString());
        return array.toString();

    }

    private static String formatJSONParcoursline(String action, String activite, String oldview) {
        String time = String.valueOf(System.currentTimeMillis() / 1000L);

        JSONArray array = new JSONArray();
        array.put(time);
        array.put(oldview);
        array.put(activite);
        array.put(action);
        Log.i("[SDK APPS-PANEL]", "nouvelle parcours stat : " + array.toString());
        return array.toString();

    }

    //	Construction de la chaine ma chere
    public String makeStringJSONArray() {
        // Result shape: [{"open":[...]},{"event":[...]},{"parcours":[...]}], where each inner list
        // holds that kind's saved entries as arrays.
        JSONArray array = new JSONArray();

        array.put(makeJSONObject("open", oldOpenArray));
        array.put(makeJSONObject("event", oldEventArray));
        array.put(makeJSONObject("parcours", oldParcoursArray));
        Log.i("[SDK APPS-PANEL]", "JSONARRAY : " + array.toString());
        return array.toString();
    }

    private JSONObject makeJSONObject(String objectName, ArrayList<String> array) {

        JSONObject jObject = new JSONObject();
        try {
            JSONArray jArray = new JSONArray();
            for (String ligne : array) {

                // Each stored line is reparsed so it nests as a JSON array rather than as a quoted
                // string.
                JSONArray j2 = new JSONArray(ligne);
                jArray.put(j2);
            }
            jObject.put(objectName, jArray);
        } catch (JSONException e) {
            // The put on objectName comes after the loop, so if any line fails to parse, this kind
            // returns an empty object {}.
            e.printStackTrace();
        }

        return jObject;

    }

    //	Charger les anciens tableaux oldxxxArray
    public void loadOldArrays() {
        this.oldEventArray = loadArray("event");
        this.oldOpenArray = loadArray("open");
        this.oldParcoursArray = loadArray("parcours");
    }

    //	Réinitialisation
    public void initArrays() {
        // New lists replace the old ones instead of clearing them, so a reference obtained earlier
        // keeps its entries.
        eventArray = new ArrayList<String>();
        openArray = new ArrayList<String>();
        parcoursArray = new ArrayList<String>();

    }

    //------------------------------------------------------------------
//	MEMOIRE
//------------------------------------------------------------------
    public void saveArrays() {
        Log.i("[SDK APPS-PANEL]", "sauvegarde des tableaux de APStats");
        Log.i("[SDK APPS-PANEL]", "OPEN = " + openArray.size());
        Log.i("[SDK APPS-PANEL]", "EVENT = " + eventArray.size());
        Log.i("[SDK APPS-PANEL]", "PARCOURS =" + parcoursArray.size());
        // Empty lists are not written, so a file left by an earlier save stays in place for that
        // kind.
        if (openArray.size() > 0) {
            saveArray("open", openArray);
        }
        if (eventArray.size() > 0) {
            saveArray("event", eventArray);
        }
        if (parcoursArray.size() > 0) {
            saveArray("parcours", parcoursArray);
        }

    }

    private ArrayList<String> loadArray(String arrayName) {
        // The list stays empty when the file is missing or reading fails; those errors are only
        // printed.
        ArrayList<String> array = new ArrayList<String>();  // 1st run array is empty.
        try {
            FileInputStream ins = context.openFileInput(arrayName);
            ObjectInputStream ois = new ObjectInputStream(ins);

            array = (ArrayList<String>) ois.readObject();
            ois.close();
            Log.i("[SDK APPS-PANEL]", "Taille tableau " + arrayName + " : " + array.size());

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            Log.i("[SDK APPS-PANEL]", "Aucun tableau " + arrayName);
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return array;
    }

    public void saveArray(String arrayName, ArrayList<String> array) {
        // The file is removed and then rewritten with the whole given list. Afterwards it holds
        // exactly that list, not a merge with its earlier contents.
        context.deleteFile(arrayName);
        try {
            FileOutputStream fos = context.openFileOutput(arrayName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(array);
            oos.flush();
            oos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------
//	ENVOI
//------------------------------------------------------------------
    public String sendAPStatsByPost(String targetURL, String urlParameters) {
        HttpURLConnection connection = null;
        try {
            //Create connection
            URL url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // The body is the single form field data, with urlParameters appended exactly as
            // given.
            wr.writeBytes("data=" + urlParameters);
            wr.flush();
            wr.close();

            //Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);
            String line;
            StringBuffer response = new StringBuffer();
            // A carriage return is appended after each line, so a reply "a\nb" comes back as
            // "a\rb\r".
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();
            return response.toString();

        } catch (Exception e) {

            e.printStackTrace();
            // Any failure, including an error status that makes getInputStream throw, yields the
            // literal string "error".
            return "error";

        } finally {

            // The finally block runs on both the success and the error path and releases the
            // connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


}
