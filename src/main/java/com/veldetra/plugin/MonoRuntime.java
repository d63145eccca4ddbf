/*
 * Mirrors the APK's www/assemblies asset tree into the app's private files directory under
 * mono/4.5 when the plugin initializes, then starts the native runtime with the files directory.
 * JavaScript calls reach execute, where registerAssembly copies another asset directory into that
 * same folder. invokeFunction splits an assembly|namespace|type|method path, checks that the
 * assembly stays inside the folder, and returns the native call's string result. Both actions run
 * on Cordova's thread pool, answer through their callback context, and share
 * fileAssemblyDirectory, which initialize sets.
 */
package com.veldetra.plugin;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class MonoRuntime extends CordovaPlugin {

    /**
     * Destination root for copied assemblies, set in initialize and read by both actions and by
     * getAssemblyPath.
     */
    private String fileAssemblyDirectory = null;

    /**
     * Recursively copies an asset path into outputDirectory, treating an entry that lists children
     * as a directory and anything else as a file.
     */
    private void copyDirectory(String inputDirectory, String outputDirectory) throws IOException
    {
        AssetManager assetManager = cordova.getActivity().getAssets();
        String assets[] = assetManager.list(inputDirectory);
        Log.i("File", "Files inside" + inputDirectory);
        Log.i("File", TextUtils.join(";", assets));
        // Appends a separator only to a non-empty path, so the asset root, listed as an empty
        // string, is addressed without a leading slash.
        inputDirectory = !"".equals(inputDirectory) ? inputDirectory + File.separator : inputDirectory;
        if (assets.length > 0) {
            for (String asset : assets) {
                String[] assetChildren = assetManager.list(inputDirectory + asset);
                if (assetChildren.length > 0) {
                    File dir = new File(outputDirectory, asset);
                    dir.mkdirs();
                    Log.d("Directory", asset);
                    copyDirectory(inputDirectory + asset, outputDirectory + File.separator + asset);
                }
                else {
                    InputStream in;
                    try {
                        in = assetManager.open(inputDirectory + asset);
                    }
                    catch (IOException e) {
                        // An entry with no children that cannot be opened is taken to be an empty
                        // directory and is recreated as one.
                        File dir = new File(outputDirectory, asset);
                        dir.mkdirs();
                        Log.d("Directory", asset);
                        continue;
                    }
                    File folderToCreate = new File(outputDirectory);
                    folderToCreate.mkdirs();
                    // Both streams close when the block exits, including when a read or write
                    // throws.
                    try (in; FileOutputStream out = new FileOutputStream(outputDirectory + File.separator + asset)) {
                        byte[] buf = new byte[1024 * 4];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                    Log.d("File", asset);
                }
            }
        }
        else {
            Log.d("File", "Cannot copy from " + inputDirectory);
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Defaults to <filesDir>/mono/4.5 when no directory has been set.
        if (fileAssemblyDirectory == null) {
            fileAssemblyDirectory = this.cordova.getActivity().getApplicationContext().getFilesDir() + File.separator + "mono" + File.separator + "4.5";
        }
        // A failed copy is only logged, and init below still runs.
        try {
            copyDirectory("www/assemblies", fileAssemblyDirectory);
        } catch (IOException e) {
            Log.e("File", "Cannot copy www/assemblies", e);
        }
        init(this.cordova.getActivity().getApplicationContext().getFilesDir().toString());
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        boolean handled = true;
        if ("registerAssembly".equals(action)) {
            final String param = args.getString(0);
            // The copy runs off the calling thread, and the callback reports success or failure
            // once it finishes.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("CopyDirectory", param);
                        copyDirectory(param, fileAssemblyDirectory);
                        callbackContext.success("Done!");
                    } catch (IOException e) {
                        callbackContext.error("Failed!");
                    }
                }
            });
        }
        else if ("invokeFunction".equals(action)) {
            final String param = args.getString(0);
            final String path = args.getString(1);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Splits on a literal pipe, so "core.dll|App|Main|Run" gives four pieces, and
                    // any pieces past the fourth are ignored.
                    String[] pathPieces = path.split("\\|");
                    if (pathPieces.length < 4) {
                        callbackContext.error("Expected assembly|namespace|type|method: " + path);
                        return;
                    }
                    String assemblyPath;
                    try {
                        assemblyPath = getAssemblyPath(pathPieces[0]);
                    } catch (IllegalArgumentException e) {
                        callbackContext.error(e.getMessage());
                        return;
                    }
                    callbackContext.success(callFunction(assemblyPath, pathPieces[1], pathPieces[2], pathPieces[3], param));
                }
            });
        }
        else {
            // Returning false lets Cordova report the action as unknown.
            handled = false;
        }
        return handled;
    }

    private native void init(String path);
    private native String callFunction(String assembly, String namespace, String type, String method, String args);

    /**
     * Resolves a name against the assembly directory and rejects it unless its canonical path lies
     * strictly below that directory: "../x.dll" or an empty name fails, while "lib/x.dll" passes.
     * The returned path keeps the name unresolved.
     */
    private String getAssemblyPath(String assemblyName) {
        File base = new File(fileAssemblyDirectory);
        File assembly = new File(base, assemblyName);
        try {
            String basePath = base.getCanonicalPath();
            if (!assembly.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Assembly outside assembly directory: " + assemblyName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve assembly: " + assemblyName);
        }
        return fileAssemblyDirectory + File.separator + assemblyName;
    }


    /**
     * Loads both native libraries when the class is first initialized, monosgen-2.0 first, so the
     * native methods can bind.
     */
    static
    {
        System.loadLibrary("monosgen-2.0");
        System.loadLibrary("mono");
    }
}
