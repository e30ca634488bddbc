package com.ib.ibkey;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;

public class FileHelper {
    /**
     * Static, so it is shared by every instance and the most recent initialize call sets it for
     * all of them.
     */
    private static CordovaResourceApi resourceApi;
    private CordovaPlugin plugin;
    private Activity activity;
    private String basePath;

    private String stripFilePrefix(String filePath) {
        String outPath = filePath;
        if (filePath.startsWith("file://"))
            outPath = filePath.substring(7);
        return outPath;
    }

    /**
     * A missing file is a no-op, and the boolean returned by delete is ignored.
     */
    protected void deleteFile(String fileName) {
        String finalPath = resourceApi.remapUri(Uri.parse(this.basePath + fileName)).toString();
        finalPath = stripFilePrefix(finalPath);
        Log.v("FileUtils", "delete File: " + finalPath);

        File file = new File(finalPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Replaces any existing file outright and writes the text as UTF-8 bytes.
     */
    protected void writeFile(String fileName, String fileData) throws IOException {
        String finalPath = resourceApi.remapUri(Uri.parse(this.basePath + fileName)).toString();
        finalPath = stripFilePrefix(finalPath);
        Log.v("FileUtils", "Writing File: " + finalPath);

        File file = new File(finalPath);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(fileData.getBytes("UTF-8"));
        out.close();
    }


    public void initialize(CordovaPlugin cordova, Activity activity, Context context, CordovaResourceApi resourceApi) {
        this.plugin = cordova;
        this.activity = activity;
        FileHelper.resourceApi = resourceApi;
        // Built from the application context's files directory. Until this runs, basePath and
        // resourceApi are null and every file method fails.
        this.basePath = Uri.fromFile(this.activity.getApplicationContext().getFilesDir()).toString() + "/";
    }


    /**
     * Decodes with the default charset and appends "\n" after every line read. As a result,
     * "a\r\nb" comes back as "a\nb\n", and a missing file throws FileNotFoundException.
     */
    protected String readFile(String fileName) throws IOException {
        String finalPath = resourceApi.remapUri(Uri.parse(this.basePath + fileName)).toString();
        finalPath = stripFilePrefix(finalPath);
        Log.v("FileUtils", "Reading File: " + finalPath);

        File file = new File(finalPath);
        FileInputStream stream = new FileInputStream(file);
        BufferedReader in = new BufferedReader(new InputStreamReader(stream));
        String str;
        StringBuilder buf = new StringBuilder();
        while ((str = in.readLine()) != null) {
            buf.append(str).append("\n");
        }
        in.close();

        return buf.toString();
    }

    /**
     * Creates the file if needed and appends the text as given, with no added newline, using
     * FileWriter's default charset.
     */
    protected void appendFile(String fileName, String fileData) throws IOException {
        String finalPath = resourceApi.remapUri(Uri.parse(this.basePath + fileName)).toString();
        finalPath = stripFilePrefix(finalPath);

        File file = new File(finalPath);
        if (!file.exists()) {
            file.createNewFile();
        }
        FileWriter writer = new FileWriter(file, true);
        BufferedWriter bwriter = new BufferedWriter(writer);
        PrintWriter out = new PrintWriter(bwriter);
        out.write(fileData);
        out.flush();
        out.close();
        bwriter.close();
        writer.close();
    }

    /**
     * Only builds the resolved File, without checking that it exists.
     */
    protected File getFile(String fileName) {
        String finalPath = resourceApi.remapUri(Uri.parse(this.basePath + fileName)).toString();
        finalPath = stripFilePrefix(finalPath);
        Log.v("FileUtils", "Get File: " + finalPath);
        return new File(finalPath);
    }

}
