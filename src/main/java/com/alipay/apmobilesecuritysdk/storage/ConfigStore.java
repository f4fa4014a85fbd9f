/*
 * Stores string values encrypted with CipherUtil under a (name, key) pair, in one of two places.
 * One is per-context preferences. The other is one JSON object per name, which putSystemConfig
 * sets as a JVM system property and also mirrors to a file on external storage. Reads decrypt with
 * the same CipherUtil key. Any failure, empty argument or missing value gives null on a read and
 * does nothing on a write.
 */
package com.alipay.apmobilesecuritysdk.storage;

import android.content.Context;
import android.os.Environment;

import com.belribex.template.CipherUtil;
import com.belribex.template.ExternalStorageUtil;
import com.belribex.template.PreferenceUtil;
import com.belribex.template.SystemConfigReader;
import com.belribex.template.TextUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConfigStore {
   /**
    * Returns null when context, name or key is empty, when the stored value is empty, or when
    * decryption throws.
    */
   public static String getPreference(Context context, String name, String key) {
      if (context != null && !TextUtil.isEmpty(name)) {
         if (TextUtil.isEmpty(key)) {
            return null;
         } else {
            String value = "";

            try {
               value = PreferenceUtil.getString(context, name, key, "");
               if (TextUtil.isEmpty(value)) {
                  return null;
               } else {
                  String data = CipherUtil.decrypt(CipherUtil.getKey(), value);
                  return data;
               }
            } catch (Throwable e) {
               return null;
            }
         }
      } else {
         return null;
      }
   }

   public static String getSystemConfig(String name, String key) {
      // Shares the class lock with putSystemConfig, so a read can't interleave with that method's
      // read-modify-write of the same JSON.
      synchronized(ConfigStore.class) {
         if (!TextUtil.isEmpty(name) && !TextUtil.isEmpty(key)) {
            try {
               String data = SystemConfigReader.read(name);
               if (!TextUtil.isEmpty(data)) {
                  // getString throws when the key is absent, and the catch below turns that into
                  // null.
                  data = (new JSONObject(data)).getString(key);
                  if (TextUtil.isEmpty(data)) {
                     return null;
                  }

                  data = CipherUtil.decrypt(CipherUtil.getKey(), data);
                  return data;
               }
            } catch (Throwable e) {
               return null;
            }
         }

         // Also reached when SystemConfigReader returns empty data for the name.
         return null;
      }
   }

   public static void putPreference(Context context, String name, String key, String value) {
      if (!TextUtil.isEmpty(name) && !TextUtil.isEmpty(key)) {
         if (context == null) {
            return;
         }

         try {
            // A null or failing encryption is swallowed by the catch, so nothing is written.
            String data = CipherUtil.encrypt(CipherUtil.getKey(), value);
            Map<String, String> sharePrefs = new HashMap();
            sharePrefs.put(key, data);
            PreferenceUtil.putStrings(context, name, sharePrefs);
         } catch (Throwable e) {
         }
      }

   }

   public static void putSystemConfig(String name, String key, String value) {
      synchronized(ConfigStore.class) {
         if (!TextUtil.isEmpty(name) && !TextUtil.isEmpty(key)) {
            try {
               // Loads the existing JSON first so that other keys under the same name survive.
               // Unparseable content is replaced by an empty object, which drops every old key.
               String data = SystemConfigReader.read(name);
               JSONObject configJson = new JSONObject();
               if (TextUtil.isNotEmpty(data)) {
                  try {
                     configJson = new JSONObject(data);
                  } catch (Exception e) {
                     configJson = new JSONObject();
                  }
               }

               configJson.put(key, CipherUtil.encrypt(CipherUtil.getKey(), value));
               data = configJson.toString();

               // A failure to set the property is ignored so that the file mirror below still
               // runs.
               try {
                  if (!TextUtil.isEmpty(data)) {
                     System.setProperty(name, data);
                  }
               } catch (Throwable e) {
               }

               if (ExternalStorageUtil.isWritable()) {
                  saveConfig(name, data);
               }

            } catch (Throwable e) {
            }
         }
      }
   }

   // Mirrors the config into .SystemConfig/<name> on external storage.
   private static void saveConfig(String name, String data) {
      String path = ".SystemConfig" + File.separator + name;
      FileWriter writer = null;

      try {
         if (ExternalStorageUtil.isWritable()) {
            File file = new File(Environment.getExternalStorageDirectory(), path);
            if (!file.exists()) {
               // Parent directories are created only when the file is missing. FileWriter with
               // append false then overwrites any earlier content.
               file.getParentFile().mkdirs();
            }
            writer = new FileWriter(file.getAbsolutePath(), false);
            writer.write(data);
         }
      } catch (Exception e) {
      } finally {
         // Closes the writer even when the write threw, and ignores any failure while closing.
         try {
            if (writer != null) {
               writer.close();
            }
         } catch (IOException e) {
         }

      }

   }
}
