/*
 * Tests the MonoRuntime plugin through Launch: each test starts a fresh activity, issues plugin
 * actions and compares their string messages with expected text. invoke registers the www/sample
 * assets before every invokeFunction, so tests don't depend on run order. A function path is one
 * string of four |-separated parts: assembly file, namespace, type and method.
 */
package com.valvador.motionsizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Replaced before each test by start.
     */
    private WebView view;

    @Before
    public void start() {
        view = Launch.start();
    }

    /**
     * Varargs become a JSONArray of strings, the form execute receives.
     */
    private PluginResult call(String action, String... args) throws Exception {
        return Launch.call(view, "MonoRuntime", action, new JSONArray(args));
    }

    /**
     * The registerAssembly result is ignored here. Only the invokeFunction message is returned.
     */
    private String invoke(String arg, String path) throws Exception {
        call("registerAssembly", "www/sample");
        return call("invokeFunction", arg, path).getStrMessage();
    }

    /**
     * Taking text as a parameter lets a null reach length() at run time and throw
     * NullPointerException.
     */
    private static int length(String text) {
        return text.length();
    }

    @Test
    public void loadsTheStartPage() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void registerAssemblyCopiesTheAssets() throws Exception {
        File assemblies = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mono/4.5");
        File sample = new File(assemblies, "Sample.dll");
        // mkdirs leaves a directory named Sample.dll, so registerAssembly cannot write that file
        // and reports Failed!.
        sample.mkdirs();
        assertEquals("Failed!", call("registerAssembly", "www/sample").getStrMessage());
        // Removing the empty directory lets the second registration write Sample.dll and
        // mscorlib.dll.
        sample.delete();
        assertEquals("Done!", call("registerAssembly", "www/sample").getStrMessage());
        assertTrue(sample.isFile());
        assertTrue(new File(assemblies, "mscorlib.dll").isFile());
    }

    @Test
    public void invokeFunctionReturnsTheResult() throws Exception {
        assertEquals("Hello, World!", invoke("World", "Sample.dll|Sample|Greeter|Hello"));
        // Length of "World" is 5, returned as the string "5".
        assertEquals("5", invoke("World", "Sample.dll|Sample|Greeter|Length"));
    }

    @Test
    public void invokeFunctionSaysWhatFailed() throws Exception {
        assertTrue(invoke("boom", "Sample.dll|Sample|Greeter|Fail").startsWith("System.InvalidOperationException: boom"));
        // A missing type is reported by namespace and type name.
        assertEquals("Class not found: Sample.Missing", invoke("x", "Sample.dll|Sample|Missing|Hello"));
        assertTrue(invoke("x", "Missing.dll|Sample|Greeter|Hello").startsWith("Cannot open assembly: "));
    }

    @Test
    public void javaNullChecksWorkBesideMono() throws Exception {
        invoke("World", "Sample.dll|Sample|Greeter|Hello");
        int caught = 0;
        // After Mono has run, each of the 100000 null calls must still raise a
        // NullPointerException that Java catches, so the count must match exactly.
        for (int i = 0; i < 100000; i++) {
            try {
                length(null);
            } catch (NullPointerException e) {
                caught++;
            }
        }
        assertEquals(100000, caught);
    }

    @Test
    public void assemblyOutsideTheFolderIsRefused() throws Exception {
        // A path that climbs out with ../ is refused with ERROR status, and its message names the
        // path.
        PluginResult result = call("invokeFunction", "x", "../x.dll|Sample|Greeter|Hello");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Assembly outside assembly directory: ../x.dll", result.getStrMessage());
        // A path without all four parts is refused, and the message echoes the text given.
        assertEquals("Expected assembly|namespace|type|method: x.dll", call("invokeFunction", "x", "x.dll").getStrMessage());
    }

    @Test
    public void unknownActionReturnsFalse() throws Exception {
        // Launch.call returns null when execute returns false for an action it doesn't know.
        assertNull(call("unknown"));
    }
}
