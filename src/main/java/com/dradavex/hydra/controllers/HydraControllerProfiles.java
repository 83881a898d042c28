package com.dradavex.hydra.controllers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds and loads the key mapping for a device by its normalized name. setContext must be called
 * before getProfile or save, since both read mContext.
 */
public class HydraControllerProfiles {

    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * Normalization example: "My Pad 2!" becomes "my_pad_2", which also fits raw resource naming.
     * Lookup order is the user file in getFilesDir, then the raw resource of that name, then
     * one_profile_to_rule_them_all, and the first non-empty map wins. A missing or empty source
     * falls through. If every source fails, the profile keeps an empty map, which makes the device
     * a non-gamepad.
     */
    public static Profile getProfile(String hash) {
        //Profile to return
        Profile profile = null;
        // Convert Hash to Profile Name
        String profileName = hash.toLowerCase(Locale.ROOT).replaceAll(" ", "_").replaceAll("[^a-z0-9_]", "");
        // Construct new Profile
        profile = new Profile(profileName);
        HashMap<String, Integer> profileHash = new HashMap<>();

        // Try to load locally if exists. NOTE: user saved profiles are to be found in context.getFilesDir()
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it lands in
            // the catch below. save writes to this same path under the same name, so a saved
            // profile is found here first.
            File file = new File(mContext.getFilesDir(), profileName + ".BBBControllerProfile");
            InputStream stream = new FileInputStream(file);

            // Load Profile
            profileHash = loadProfile(stream);

            // Close stream
            stream.close();

            if (!profileHash.isEmpty()) {
                // Save Hash to Profile
                android.util.Log.i("HydraControllerProfiles", "Found User Profile: " + profileName);
                profile.setProfileHash(profileHash);
                return profile;
            }
        } catch (IOException e1) {
            android.util.Log.i("HydraControllerProfiles", "No User Profile: " + profileName);
        }

        // Else, Try predefined Profile by Profile Name
        try {

            // Open the file
            int resId = mContext.getResources().getIdentifier(profileName, "raw", mContext.getPackageName());
            // getIdentifier returns 0 for an unknown name, and openRawResource(0) throws
            // NotFoundException.
            InputStream stream = mContext.getResources().openRawResource(
                    resId);

            // Load Profile
            profileHash = loadProfile(stream);

            // Close stream
            stream.close();

            if (!profileHash.isEmpty()) {
                // Save Hash to Profile
                android.util.Log.i("HydraControllerProfiles", "Found Pre-Defined Profile: " + profileName);
                profile.setProfileHash(profileHash);
                return profile;
            }
        } catch (android.content.res.Resources.NotFoundException e) {
            android.util.Log.i("HydraControllerProfiles", "No Pre-Defined Profile: " + profileName);
        } catch (IOException e) {
            android.util.Log.i("HydraControllerProfiles", "No Pre-Defined Profile: " + profileName);
        }

        // Else, Try predefined Profile by "One Profile to rule them all" as pre-defined.
        try {
            // Open the file.
            int resId = mContext.getResources().getIdentifier("one_profile_to_rule_them_all", "raw", mContext.getPackageName());
            InputStream stream = mContext.getResources().openRawResource(
                    resId);
            // Load Profile
            profileHash = loadProfile(stream);

            // Close stream
            stream.close();

            if (!profileHash.isEmpty()) {
                // Save Hash to Profile
                android.util.Log.i("HydraControllerProfiles", "Found Pre-Defined Profile: one_profile_to_rule_them_all");
                profile.setProfileHash(profileHash);
                return profile;
            }
        } catch (android.content.res.Resources.NotFoundException e) {
            android.util.Log.i("HydraControllerProfiles", "No Pre-Defined Profile: one_profile_to_rule_them_all");
        } catch (IOException e1) {
            android.util.Log.i("HydraControllerProfiles", "No Pre-Defined Profile: one_profile_to_rule_them_all");
        }

        // Else. Return empty Profile
        return profile;
    }

    /**
     * Reads "key:value" lines into a map, and a repeated key keeps its last value. Text after a
     * second colon is ignored. Only IOException is caught, and it returns whatever was read so
     * far. A line with no colon, including a blank one, or a non-integer value throws an unchecked
     * exception that getProfile does not catch.
     */
    public static HashMap<String, Integer> loadProfile(InputStream stream) {

        HashMap<String, Integer> data = new HashMap<>();

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String str = null;

            // Each line is a "key:value" pair
            while ((str = in.readLine()) != null) {

                String[] kv = str.split(":");
                String key = kv[0];
                int value = Integer.parseInt(kv[1]);
                data.put(key, value);
            }

        } catch (IOException e) {
            android.util.Log.i("HydraControllerProfiles", "Failed reading in hash");
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Profile is an Object that holds the profile of a Device. Implements a convenient convert to BBBKeyCode.
     */
    public static class Profile {

        public final String name;        // Unique Name
        /**
         * Keys are strings from KeyEvent.keyCodeToString and MotionEvent.axisToString, such as
         * "KEYCODE_BUTTON_A". Values are the codes the listener acts on.
         */
        private HashMap<String, Integer> profile;    // Hashmap version of profile

        // A controller profile.
        // Construct a Profile with hashs set to 'key':'value' pairs of "devicename_value" to BBB ControllerCode
        public Profile(String name) {
            this.name = name;
            profile = new HashMap<>();
        }

        // Convert devicename_value to BBBKeyCode
        public int convertValue(String inputName) {
            // Not Found
            if (profile == null)
                return -1;

            // Not Found in HashMap
            if(!profile.containsKey(inputName))
                return -1;

            // Conversion
            return profile.get(inputName);
        }

        public boolean isEmpty() {
            return profile.isEmpty();
        }

        /**
         * Writes one "key:value" line per entry in HashMap order, the format loadProfile reads,
         * replacing any existing file. Failures are only logged.
         */
        public void save()
        {
            try
            {
                StringBuilder outString = new StringBuilder();

                for(Map.Entry<String, Integer> entry : profile.entrySet()) {
                    String s = entry.getKey();
                    Integer i = entry.getValue();
                    outString.append(s).append(":").append(Integer.toString(i)).append("\n");
                }

                // Save hash to file with hashname
                File file = new File(mContext.getFilesDir(), name + ".BBBControllerProfile");
                if(!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream outputStream = new FileOutputStream(file, false);
                outputStream.write(outString.toString().getBytes());
                outputStream.flush();
                outputStream.close();

            }
            catch (IOException e)
            {
                android.util.Log.i("HydraControllerProfiles", "Failed to Save Profile: " + name);
                e.printStackTrace();
            }
        }

        /**
         * Stores the given map itself rather than a copy, so later changes to that map show in
         * this profile.
         */
        public void setProfileHash(HashMap<String, Integer> hash) {
            profile = hash;
        }

    }

}
