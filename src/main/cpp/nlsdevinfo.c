// Native side of MainActivity.stringFromJNI: the device details as "Key: Value" lines, "N/A"
// where a value can't be read. MainActivity.categorizeInfo sorts them into the Newland, OS and
// Hardware tabs. Newland's sysfs nodes and the network address are read as files; the Build
// values, the Bluetooth address and the IMEIs come from the Java side through JNI.
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <ctype.h>

#define NA "N/A"
#define VALUE_SIZE 256

static char out[8192];

static void add(const char *key, const char *value) {
    size_t used = strlen(out);
    snprintf(out + used, sizeof(out) - used, "%s: %s\n", key, (value && *value) ? value : NA);
}

// First line of a sysfs node, trimmed.
static void read_node(const char *path, char *value) {
    strcpy(value, NA);
    FILE *f = fopen(path, "r");
    if (!f) return;
    char line[VALUE_SIZE];
    if (fgets(line, sizeof(line), f)) {
        char *start = line;
        while (isspace((unsigned char) *start)) start++;
        char *end = start + strlen(start);
        while (end > start && isspace((unsigned char) end[-1])) *--end = '\0';
        if (*start) strcpy(value, start);
    }
    fclose(f);
}

// Copies a Java string (a local reference, deleted here) into value; N/A for null or a pending
// exception, which is cleared.
static void from_jstring(JNIEnv *env, jobject str, char *value) {
    strcpy(value, NA);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return;
    }
    if (!str) return;
    const char *chars = (*env)->GetStringUTFChars(env, (jstring) str, NULL);
    if (chars) {
        if (*chars) snprintf(value, VALUE_SIZE, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, (jstring) str, chars);
    }
    (*env)->DeleteLocalRef(env, str);
}

static void static_string(JNIEnv *env, const char *class_name, const char *field, char *value) {
    strcpy(value, NA);
    jclass cls = (*env)->FindClass(env, class_name);
    jfieldID id = cls ? (*env)->GetStaticFieldID(env, cls, field, "Ljava/lang/String;") : NULL;
    if (!id) {
        (*env)->ExceptionClear(env);
        return;
    }
    from_jstring(env, (*env)->GetStaticObjectField(env, cls, id), value);
    (*env)->DeleteLocalRef(env, cls);
}

static void add_build(JNIEnv *env, const char *key, const char *class_name, const char *field) {
    char value[VALUE_SIZE];
    static_string(env, class_name, field, value);
    add(key, value);
}

static void add_node(const char *key, const char *path) {
    char value[VALUE_SIZE];
    read_node(path, value);
    add(key, value);
}

static void add_sdk(JNIEnv *env) {
    char value[VALUE_SIZE];
    strcpy(value, NA);
    jclass cls = (*env)->FindClass(env, "android/os/Build$VERSION");
    jfieldID id = cls ? (*env)->GetStaticFieldID(env, cls, "SDK_INT", "I") : NULL;
    if (id) snprintf(value, sizeof(value), "%d", (*env)->GetStaticIntField(env, cls, id));
    else (*env)->ExceptionClear(env);
    add("SDK", value);
}

static void add_bluetooth(JNIEnv *env) {
    char value[VALUE_SIZE];
    strcpy(value, NA);
    jclass cls = (*env)->FindClass(env, "android/bluetooth/BluetoothAdapter");
    jmethodID get_default = cls ? (*env)->GetStaticMethodID(env, cls, "getDefaultAdapter",
            "()Landroid/bluetooth/BluetoothAdapter;") : NULL;
    jobject adapter = get_default ? (*env)->CallStaticObjectMethod(env, cls, get_default) : NULL;
    if (adapter && !(*env)->ExceptionCheck(env)) {
        jmethodID get_address = (*env)->GetMethodID(env, cls, "getAddress", "()Ljava/lang/String;");
        if (get_address) from_jstring(env, (*env)->CallObjectMethod(env, adapter, get_address), value);
    }
    (*env)->ExceptionClear(env);
    add("BT Mac", value);
}

static void add_imeis(JNIEnv *env, jobject activity) {
    char value[VALUE_SIZE];
    jobject telephony = NULL;
    jclass tm_class = (*env)->FindClass(env, "android/telephony/TelephonyManager");
    jclass context = (*env)->FindClass(env, "android/content/Context");
    jmethodID get_service = context ? (*env)->GetMethodID(env, context, "getSystemService",
            "(Ljava/lang/String;)Ljava/lang/Object;") : NULL;
    if (get_service) {
        jstring name = (*env)->NewStringUTF(env, "phone");
        telephony = (*env)->CallObjectMethod(env, activity, get_service, name);
    }
    jmethodID get_imei = (tm_class && telephony && !(*env)->ExceptionCheck(env))
            ? (*env)->GetMethodID(env, tm_class, "getImei", "(I)Ljava/lang/String;") : NULL;
    (*env)->ExceptionClear(env);
    for (int slot = 0; slot < 2; slot++) {
        strcpy(value, NA);
        if (get_imei) from_jstring(env, (*env)->CallObjectMethod(env, telephony, get_imei, slot), value);
        char key[8];
        snprintf(key, sizeof(key), "IMEI%d", slot + 1);
        add(key, value);
    }
}

JNIEXPORT jstring JNICALL
Java_com_newland_nlsdevinfo_MainActivity_stringFromJNI(JNIEnv *env, jobject thiz, jstring androidId) {
    out[0] = '\0';
    add_node("SN", "/sys/bus/platform/devices/newland-misc/SN");
    add_node("Scanner", "/sys/bus/platform/devices/newland-misc/Scanner");
    add_build(env, "Brand", "android/os/Build", "BRAND");
    add_build(env, "Model", "android/os/Build", "MODEL");
    add_build(env, "Board", "android/os/Build", "BOARD");
    add_build(env, "Hardware", "android/os/Build", "HARDWARE");
    const char *id = androidId ? (*env)->GetStringUTFChars(env, androidId, NULL) : NULL;
    add("Android ID", id);
    if (id) (*env)->ReleaseStringUTFChars(env, androidId, id);
    add_build(env, "OS Release", "android/os/Build$VERSION", "RELEASE");
    add_sdk(env);
    add_build(env, "Security Patch", "android/os/Build$VERSION", "SECURITY_PATCH");
    add_build(env, "Build ID", "android/os/Build", "ID");
    add_build(env, "Firmware", "android/os/Build", "DISPLAY");
    add_node("WIFI Mac", "/sys/class/net/wlan0/address");
    add_bluetooth(env);
    add_node("ETH Mac", "/sys/devices/platform/newland-nq/EthernetMac");
    add_imeis(env, thiz);
    return (*env)->NewStringUTF(env, out);
}
