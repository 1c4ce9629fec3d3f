/*
 * Writes and reads whole strings in the app's private files area through the Context file APIs.
 * Failures are logged with Timber and never thrown, so a failed write gives the caller no signal
 * and a failed read returns an empty string.
 */
package com.talretor.onyxcamera.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import timber.log.Timber;

public class FileUtil {

    public static void writeStringToFile(String string, Context context, String path) {
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(path, Context.MODE_PRIVATE))) {
            outputStreamWriter.write(string);
        } catch (IOException e) {
            Timber.e("File write failed: " + e.toString());
        }
    }

    public static String readStringFromFile(Context context, String path) {
        String ret = "";
        try (InputStream inputStream = context.openFileInput(path)) {
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                // readLine drops line terminators and the lines are joined with nothing between
                // them, so a file holding "a", newline, "b" comes back as "ab".
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Timber.e("File not found: " + e.toString());
        } catch (IOException e) {
            Timber.e("Can not read file: " + e.toString());
        }

        // A missing file, an unreadable one and an empty one all give "", so callers cannot tell
        // them apart.
        return ret;
    }
}
