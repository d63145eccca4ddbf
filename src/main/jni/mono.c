/* The JNI library "mono" of MonoRuntime: starts Mono's JIT and calls static .NET methods with a string. */
#include <jni.h>
#include <stdio.h>
#include <mono/jit/jit.h>
#include <mono/metadata/assembly.h>
#include <mono/metadata/threads.h>

static MonoDomain *domain;

JNIEXPORT void JNICALL Java_com_veldetra_plugin_MonoRuntime_init(JNIEnv *env, jobject self, jstring path)
{
    if (domain)
        return;
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    mono_set_dirs(dir, dir); /* mscorlib is at <path>/mono/4.5/mscorlib.dll */
    mono_set_signal_chaining(1); /* the Java VM's handlers, such as its null checks', stay in force */
    domain = mono_jit_init("motionsizer");
    (*env)->ReleaseStringUTFChars(env, path, dir);
}

static jstring invoke(JNIEnv *env, MonoMethod *function, jstring args)
{
    const jchar *chars = (*env)->GetStringChars(env, args, NULL);
    void *params[1] = { mono_string_new_utf16(domain, chars, (*env)->GetStringLength(env, args)) };
    (*env)->ReleaseStringChars(env, args, chars);
    MonoObject *exception = NULL;
    MonoObject *result = mono_runtime_invoke(function, NULL, params, &exception);
    MonoString *text = NULL;
    if (!exception && result)
        text = mono_object_to_string(result, &exception);
    if (exception)
        text = mono_object_to_string(exception, NULL);
    return text ? (*env)->NewString(env, mono_string_chars(text), mono_string_length(text)) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_veldetra_plugin_MonoRuntime_callFunction(JNIEnv *env, jobject self,
        jstring assembly, jstring namespace, jstring type, jstring method, jstring args)
{
    const char *path = (*env)->GetStringUTFChars(env, assembly, NULL);
    const char *space = (*env)->GetStringUTFChars(env, namespace, NULL);
    const char *name = (*env)->GetStringUTFChars(env, type, NULL);
    const char *methodName = (*env)->GetStringUTFChars(env, method, NULL);
    mono_thread_attach(domain); /* a thread of Cordova's pool */
    MonoAssembly *loaded = mono_domain_assembly_open(domain, path);
    MonoClass *class = loaded ? mono_class_from_name(mono_assembly_get_image(loaded), space, name) : NULL;
    MonoMethod *function = class ? mono_class_get_method_from_name(class, methodName, 1) : NULL;
    char text[2048] = "";
    if (!loaded)
        snprintf(text, sizeof text, "Cannot open assembly: %s", path);
    else if (!class)
        snprintf(text, sizeof text, "Class not found: %s.%s", space, name);
    else if (!function || mono_signature_is_instance(mono_method_signature(function)))
        snprintf(text, sizeof text, "Static method of one parameter not found: %s.%s", name, methodName);
    jstring result = *text ? (*env)->NewStringUTF(env, text) : invoke(env, function, args);
    (*env)->ReleaseStringUTFChars(env, assembly, path);
    (*env)->ReleaseStringUTFChars(env, namespace, space);
    (*env)->ReleaseStringUTFChars(env, type, name);
    (*env)->ReleaseStringUTFChars(env, method, methodName);
    return result;
}
