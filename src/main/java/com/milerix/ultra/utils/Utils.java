package com.milerix.ultra.utils;

import android.os.Environment;
import android.util.Base64;

import com.google.gson.Gson;
import com.milerix.ultra.models.AppInfoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Utils {

    private Utils() {
    }

    /**
     * Outside the app's data, so the backup outlives a reset of its preferences.
     */
    private static File backupFile() {
        return new File(Environment.getExternalStorageDirectory(), "DALTV/playlist.txt");
    }

    /** Writes Base64 of the model's UTF-8 JSON. */
    public static void saveToFile(AppInfoModel appInfoModel) {
        try {
            File file = backupFile();
            file.getParentFile().mkdirs();
            byte[] json = new Gson().toJson(appInfoModel).getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.encode(json, Base64.NO_WRAP));
            }
        } catch (Exception ignored) {
        }
    }

    /** The backup file's text, "" when there is none. */
    public static String ReadFile() {
        try {
            return new String(Files.readAllBytes(backupFile().toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
