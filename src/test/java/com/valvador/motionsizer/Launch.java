/*
 * Starts the app's Cordova activity under Robolectric and calls its plugins straight from JVM
 * code. start runs MainActivity through its lifecycle and returns the activity's web view. call
 * passes that view, a service name, an action and arguments to the plugin's execute, then waits
 * for the first result sent back. The run test reads a JSON array of [service, action, args]
 * triples from the calls property and prints each outcome.
 */
package com.valvador.motionsizer;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher: starts MainActivity under Robolectric and runs the calls that the property "calls" lists. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static WebView start() {
        // CordovaActivity gives its web view the id 100.
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(100);
    }

    /** The call's result, or null where execute returns false. */
    static PluginResult call(WebView view, String service, String action, JSONArray args) throws Exception {
        // The found view must implement EngineView, or this cast throws ClassCastException.
        CordovaWebView webView = ((CordovaWebViewEngine.EngineView) view).getCordovaWebView();
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        // Overriding sendPluginResult sends results into the queue instead of back to the page.
        CallbackContext callbackContext = new CallbackContext(action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        if (!webView.getPluginManager().getPlugin(service).execute(action, args, callbackContext)) {
            return null;
        }
        // Only the first result is taken. poll also yields null if nothing arrives within a
        // minute, which run prints as unknown action too.
        return results.poll(1, TimeUnit.MINUTES);
    }

    @Test
    public void run() throws Exception {
        WebView view = start();
        System.out.println("Loaded " + shadowOf(view).getLastLoadedUrl());
        // For example, -Dcalls=[["MonoRuntime","registerAssembly",["www/sample"]]] makes one call.
        // Without the property the array is empty and nothing runs.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            PluginResult result = call(view, call.getString(0), call.getString(1), call.getJSONArray(2));
            // getStatus returns an ordinal, so indexing values() turns it back into the constant's
            // name for printing.
            System.out.println(call + " -> " + (result == null ? "unknown action"
                    : PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage()));
        }
    }
}
