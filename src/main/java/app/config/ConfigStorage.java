/*
 * Reads, writes and deletes one file in the app's private files area, and getInstance keeps one
 * instance per file name. readConfig loads the file as UTF-8 text, parses it as a JSON object and
 * passes that to a_2.b; writeConfig stores config.toString() as UTF-8. The file methods are
 * synchronized on the instance, so calls through the same instance don't interleave.
 */
package app.config;

import android.content.Context;

import com.google.firebase.remoteconfig.internal.a_2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStorage {

  public static final Map<String, ConfigStorage> instances = new HashMap();

  /**
   * Keeps the context from the first call for a file name; contexts passed in later calls are
   * ignored.
   */
  public static synchronized ConfigStorage getInstance(Context context, String file) {
    if (!instances.containsKey(file)) {
      instances.put(file, new ConfigStorage(context, file));
    }
    return instances.get(file);
  }

  public final Context context;
  public final String fileName;

  public ConfigStorage(Context context, String fileName) {
    this.context = context;
    this.fileName = fileName;
  }

  public synchronized Void deleteFile() {
    context.deleteFile(fileName);
    return null;
  }

  @Nullable
  public synchronized a_2 readConfig() throws IOException {
    FileInputStream stream = null;
    try {
      stream = context.openFileInput(fileName);
      // Read the contents of the file
      int size = stream.available();
      byte[] buffer = new byte[size];
      stream.read(buffer, 0, size);
      String output = new String(buffer, "UTF-8");

      JSONObject jsonObject = new JSONObject(output);
      a_2 value = a_2.b(jsonObject);

      return value;
    } catch (JSONException | FileNotFoundException e) {
      // A missing or unparsable file yields no config.
    } finally {
      // Closes the stream on the success, null and exception paths alike; IOExceptions other than
      // a missing file still reach the caller.
      if (stream != null) {
        stream.close();
      }
    }
    return null;
  }

  public synchronized Void writeConfig(a_2 config) throws IOException {
    // MODE_PRIVATE replaces any existing contents rather than appending to them.
    FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
    try {
      String configString = config.toString();
      outputStream.write(configString.getBytes("UTF-8"));
    } finally {
      outputStream.close();
    }

    return null;
  }

  public String getFileName() {
    return fileName;
  }
}
