/*
 * Stand-in for the Wi-Fi module's native library (libWifiControl): the JNI members the app calls
 * on com.velrivik.wificontrol.WifiModuleManager and WifiModule, doing the real work over sockets.
 * SearchModule sends one UDP datagram to the address in env WIFICONTROL_SEARCH ("host:port") and
 * reports each answer "ip:port,mac" (act 40); AddModule / ConnectModule open the module's TCP link
 * (acts 41 / 42). One address stays one module: AddModule for an address the manager already holds
 * gives back that module and its number (41/1) and reconnects it only when its link is down, and
 * ConnectModule(n, ...) to the address module n is linked to keeps that link (42/1). Frames read from a link, split on their length field, go to the ModuleCallback
 * the module holds once the main thread has run what was posted before the frame; a dropped link is act 43. Every callback runs on the app's main thread, posted
 * through android.os.Handler as a Runnable made with java.lang.invoke.MethodHandleProxies.
 * Free closes every link, forgets the addresses and drops the results of work begun before it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

#define MAX_MODULES 16

typedef struct {
    jobject java;      /* global ref to the WifiModule object */
    int fd;            /* TCP link, -1 when down */
    int generation;    /* bumped when the link is replaced or closed */
    char ip[64];       /* the address last added or connected, "" when none */
    int port;
} module_t;

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static module_t modules[MAX_MODULES];
static int module_count;
static jobject result_callback;   /* global ref to the ActResultCallback */
static int epoch;                 /* bumped by Free: results of work started before are dropped */
/* classes of the app's class loader, cached from a call made on a Java thread */
static jclass cls_module, cls_data, cls_result_cb, cls_module_cb, cls_handler, cls_looper;

static void cache_classes(JNIEnv *env) {
    if (cls_module) return;
    cls_module = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/velrivik/wificontrol/WifiModule"));
    cls_data = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/velrivik/wificontrol/ActResultData"));
    cls_result_cb = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/velrivik/wificontrol/ActResultCallback"));
    cls_module_cb = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/velrivik/wificontrol/ModuleCallback"));
    cls_handler = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/os/Handler"));
    cls_looper = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/os/Looper"));
}


static JNIEnv *attach(void) {
    JNIEnv *env;
    if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6) == JNI_OK) return env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    return env;
}

static jobject exception_check(JNIEnv *env, jobject value) {
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); return NULL; }
    return value;
}

/* Posts mh with its n (1 to 3) leading arguments bound, as a Runnable, to the main looper. */
static void post_bound(JNIEnv *env, jobject mh, int n, jobject arg0, jobject arg1, jobject arg2) {
    jclass mhs = (*env)->FindClass(env, "java/lang/invoke/MethodHandles");
    jclass proxies = (*env)->FindClass(env, "java/lang/invoke/MethodHandleProxies");
    jobjectArray values = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, values, 0, arg0);
    if (n > 1) (*env)->SetObjectArrayElement(env, values, 1, arg1);
    if (n > 2) (*env)->SetObjectArrayElement(env, values, 2, arg2);
    jobject bound = exception_check(env, (*env)->CallStaticObjectMethod(env, mhs,
        (*env)->GetStaticMethodID(env, mhs, "insertArguments", "(Ljava/lang/invoke/MethodHandle;I[Ljava/lang/Object;)Ljava/lang/invoke/MethodHandle;"),
        mh, 0, values));
    if (bound == NULL) return;
    jobject task = exception_check(env, (*env)->CallStaticObjectMethod(env, proxies,
        (*env)->GetStaticMethodID(env, proxies, "asInterfaceInstance", "(Ljava/lang/Class;Ljava/lang/invoke/MethodHandle;)Ljava/lang/Object;"),
        (*env)->FindClass(env, "java/lang/Runnable"), bound));
    if (task == NULL) return;
    jobject looper = (*env)->CallStaticObjectMethod(env, cls_looper,
        (*env)->GetStaticMethodID(env, cls_looper, "getMainLooper", "()Landroid/os/Looper;"));
    jobject handler = (*env)->NewObject(env, cls_handler, (*env)->GetMethodID(env, cls_handler, "<init>", "(Landroid/os/Looper;)V"), looper);
    (*env)->CallBooleanMethod(env, handler, (*env)->GetMethodID(env, cls_handler, "post", "(Ljava/lang/Runnable;)Z"), task);
    exception_check(env, NULL);
}

/* iface.name as a MethodHandle (iface[, param0[, param1]]) -> void. */
static jobject find_virtual(JNIEnv *env, jclass iface, const char *name, jclass param0, jclass param1) {
    jclass mhs = (*env)->FindClass(env, "java/lang/invoke/MethodHandles");
    jclass mt_cls = (*env)->FindClass(env, "java/lang/invoke/MethodType");
    jclass lookup_cls = (*env)->FindClass(env, "java/lang/invoke/MethodHandles$Lookup");
    jclass void_cls = (*env)->FindClass(env, "java/lang/Void");
    jobject void_type = (*env)->GetStaticObjectField(env, void_cls, (*env)->GetStaticFieldID(env, void_cls, "TYPE", "Ljava/lang/Class;"));
    jobjectArray params = (*env)->NewObjectArray(env, param1 ? 2 : param0 ? 1 : 0, (*env)->FindClass(env, "java/lang/Class"), NULL);
    if (param0) (*env)->SetObjectArrayElement(env, params, 0, param0);
    if (param1) (*env)->SetObjectArrayElement(env, params, 1, param1);
    jobject mt = (*env)->CallStaticObjectMethod(env, mt_cls,
        (*env)->GetStaticMethodID(env, mt_cls, "methodType", "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/invoke/MethodType;"), void_type, params);
    jobject lookup = (*env)->CallStaticObjectMethod(env, mhs,
        (*env)->GetStaticMethodID(env, mhs, "publicLookup", "()Ljava/lang/invoke/MethodHandles$Lookup;"));
    return exception_check(env, (*env)->CallObjectMethod(env, lookup,
        (*env)->GetMethodID(env, lookup_cls, "findVirtual", "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;"),
        iface, (*env)->NewStringUTF(env, name), mt));
}

/* Waits until the main looper has run what was posted before now: a CountDownLatch's countDown
 * posted as a Runnable. The module's callback is read after that, so the screen that registered
 * last on the main thread gets the frame. */
static void wait_for_main(JNIEnv *env) {
    jclass latch_cls = (*env)->FindClass(env, "java/util/concurrent/CountDownLatch");
    jclass units = (*env)->FindClass(env, "java/util/concurrent/TimeUnit");
    jobject latch = (*env)->NewObject(env, latch_cls, (*env)->GetMethodID(env, latch_cls, "<init>", "(I)V"), 1);
    jobject count_down = find_virtual(env, latch_cls, "countDown", NULL, NULL);
    if (count_down == NULL) return;
    post_bound(env, count_down, 1, latch, NULL, NULL);
    jobject seconds = (*env)->GetStaticObjectField(env, units, (*env)->GetStaticFieldID(env, units, "SECONDS", "Ljava/util/concurrent/TimeUnit;"));
    (*env)->CallBooleanMethod(env, latch, (*env)->GetMethodID(env, latch_cls, "await", "(JLjava/util/concurrent/TimeUnit;)Z"), (jlong)5, seconds);
    exception_check(env, NULL);
}

/* Reports an action result (40 search, 41 add, 42 connect, 43 link dropped) to the callback,
 * unless Free ran since the work began (started is the epoch then). */
static void notify_result(JNIEnv *env, int act, int result, const char *info, int module, int started) {
    pthread_mutex_lock(&lock);
    jobject cb = result_callback && started == epoch ? (*env)->NewLocalRef(env, result_callback) : NULL;
    jobject java = module >= 0 ? (*env)->NewLocalRef(env, modules[module].java) : NULL;
    pthread_mutex_unlock(&lock);
    if (cb == NULL) return;
    (*env)->PushLocalFrame(env, 64);
    jobject data = (*env)->AllocObject(env, cls_data);
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, cls_data, "actName", "I"), act);
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, cls_data, "actResult", "I"), result);
    if (info) (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, cls_data, "resultInfo", "Ljava/lang/String;"), (*env)->NewStringUTF(env, info));
    if (java) (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, cls_data, "wifiModule", "Lcom/velrivik/wificontrol/WifiModule;"), java);
    jobject mh = find_virtual(env, cls_result_cb, "ActResultNotify", cls_data, NULL);
    if (mh) post_bound(env, mh, 2, cb, data, NULL);
    (*env)->PopLocalFrame(env, NULL);
}

/* The WifiModule object of number n, made when first asked for. Called with the lock held. */
static jobject module_object(JNIEnv *env, int n) {
    if (modules[n].java == NULL) {
        jobject obj = (*env)->AllocObject(env, cls_module);
        modules[n].java = (*env)->NewGlobalRef(env, obj);
        modules[n].fd = -1;
    }
    return modules[n].java;
}

static int read_full(int fd, unsigned char *buf, int len) {
    int got = 0;
    while (got < len) {
        int n = read(fd, buf + got, len - got);
        if (n <= 0) return -1;
        got += n;
    }
    return 0;
}

typedef struct { int module; int fd; int generation; } link_arg;

static void *reader(void *p) {
    link_arg arg = *(link_arg *)p;
    free(p);
    JNIEnv *env = attach();
    unsigned char head[4];
    while (read_full(arg.fd, head, 4) == 0) {
        int len = head[2] | (head[3] << 8);
        unsigned char *frame = malloc(4 + len + 1);
        memcpy(frame, head, 4);
        if (read_full(arg.fd, frame + 4, len + 1) != 0) { free(frame); break; }
        pthread_mutex_lock(&lock);
        jobject java = (*env)->NewLocalRef(env, modules[arg.module].java);
        pthread_mutex_unlock(&lock);
        (*env)->PushLocalFrame(env, 64);
        wait_for_main(env);
        jobject cb = (*env)->GetObjectField(env, java, (*env)->GetFieldID(env, cls_module, "m_ModuleCallback", "Lcom/velrivik/wificontrol/ModuleCallback;"));
        jobject mh = find_virtual(env, cls_module_cb, "RcvDataNotify", cls_module, (*env)->FindClass(env, "[B"));
        if (cb != NULL && mh != NULL) {
            jbyteArray bytes = (*env)->NewByteArray(env, 4 + len + 1);
            (*env)->SetByteArrayRegion(env, bytes, 0, 4 + len + 1, (jbyte *)frame);
            post_bound(env, mh, 3, cb, java, bytes);
        }
        (*env)->PopLocalFrame(env, NULL);
        (*env)->DeleteLocalRef(env, java);
        free(frame);
    }
    int dropped = 0;
    pthread_mutex_lock(&lock);
    if (modules[arg.module].generation == arg.generation && modules[arg.module].fd == arg.fd) {
        modules[arg.module].fd = -1;
        dropped = 1;
    }
    pthread_mutex_unlock(&lock);
    close(arg.fd);
    if (dropped) notify_result(env, 43, 0, NULL, arg.module, epoch);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Connects with a timeout: >=0 the socket, -2 refused, -3 timed out. */
static int tcp_connect(const char *ip, int port, int timeout_ms) {
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(port) };
    if (inet_pton(AF_INET, ip, &addr.sin_addr) != 1) { close(fd); return -2; }
    fcntl(fd, F_SETFL, O_NONBLOCK);
    int r = connect(fd, (struct sockaddr *)&addr, sizeof addr);
    if (r != 0 && errno == EINPROGRESS) {
        struct pollfd pfd = { .fd = fd, .events = POLLOUT };
        r = poll(&pfd, 1, timeout_ms);
        if (r == 0) { close(fd); return -3; }
        int err = 0; socklen_t l = sizeof err;
        getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &l);
        r = err == 0 ? 0 : -1;
    }
    if (r != 0) { close(fd); return -2; }
    fcntl(fd, F_SETFL, 0);
    return fd;
}

typedef struct { int act; int module; char ip[64]; int port; int timeout; int epoch; } connect_arg;

static void *connector(void *p) {
    connect_arg *arg = p;
    JNIEnv *env = attach();
    int fd = tcp_connect(arg->ip, arg->port, arg->timeout);
    if (fd < 0) {
        notify_result(env, arg->act, fd == -3 ? 3 : 2, NULL, arg->module, arg->epoch);
    } else {
        pthread_mutex_lock(&lock);
        if (arg->epoch != epoch) { /* Free ran while connecting */
            pthread_mutex_unlock(&lock);
            close(fd);
            free(arg);
            (*jvm)->DetachCurrentThread(jvm);
            return NULL;
        }
        if (modules[arg->module].fd >= 0) shutdown(modules[arg->module].fd, SHUT_RDWR);
        modules[arg->module].fd = fd;
        int generation = ++modules[arg->module].generation;
        pthread_mutex_unlock(&lock);
        link_arg *l = malloc(sizeof *l);
        l->module = arg->module; l->fd = fd; l->generation = generation;
        pthread_t t;
        pthread_create(&t, NULL, reader, l);
        pthread_detach(t);
        notify_result(env, arg->act, 1, NULL, arg->module, arg->epoch);
    }
    free(arg);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void *searcher(void *p) {
    int started = (int)(long)p;
    JNIEnv *env = attach();
    const char *target = getenv("WIFICONTROL_SEARCH");
    char host[64] = "127.0.0.1";
    int port = 48899;
    if (target) {
        const char *colon = strrchr(target, ':');
        if (colon && colon - target < (int)sizeof host) {
            memcpy(host, target, colon - target);
            host[colon - target] = 0;
            port = atoi(colon + 1);
        }
    }
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    int yes = 1;
    setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &yes, sizeof yes);
    struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(port) };
    inet_pton(AF_INET, host, &addr.sin_addr);
    const char *probe = "SEARCH";
    sendto(fd, probe, strlen(probe), 0, (struct sockaddr *)&addr, sizeof addr);
    int found = 0;
    struct pollfd pfd = { .fd = fd, .events = POLLIN };
    while (poll(&pfd, 1, 1000) > 0) {
        char buf[256];
        int n = recv(fd, buf, sizeof buf - 1, 0);
        if (n <= 0) break;
        buf[n] = 0;
        while (n > 0 && (buf[n - 1] == '\n' || buf[n - 1] == '\r')) buf[--n] = 0;
        found = 1;
        notify_result(env, 40, 1, buf, -1, started);
    }
    close(fd);
    if (!found) notify_result(env, 40, 3, NULL, -1, started);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static int module_number(JNIEnv *env, jobject java) {
    for (int i = 0; i < MAX_MODULES; i++) {
        if (modules[i].java && (*env)->IsSameObject(env, modules[i].java, java)) return i;
    }
    return -1;
}

/* Whether module n holds this address. Called with the lock held. */
static int holds(int n, const char *ip, int port) {
    return strcmp(modules[n].ip, ip) == 0 && modules[n].port == port;
}

/* Records the address of module n and opens its link, unless its link to that address is up:
 * then act/1 is reported and the link kept. Called with the lock held; releases it. */
static void link_module(JNIEnv *env, int act, int n, const char *ip, int port, int timeout) {
    int up = holds(n, ip, port) && modules[n].fd >= 0;
    snprintf(modules[n].ip, sizeof modules[n].ip, "%s", ip);
    modules[n].port = port;
    int started = epoch;
    pthread_mutex_unlock(&lock);
    if (up) {
        notify_result(env, act, 1, NULL, n, started);
        return;
    }
    connect_arg *arg = calloc(1, sizeof *arg);
    snprintf(arg->ip, sizeof arg->ip, "%s", ip);
    arg->act = act; arg->module = n; arg->port = port; arg->timeout = timeout > 0 ? timeout : 3000;
    arg->epoch = started;
    pthread_t t;
    pthread_create(&t, NULL, connector, arg);
    pthread_detach(t);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    for (int i = 0; i < MAX_MODULES; i++) modules[i].fd = -1;
    return JNI_VERSION_1_6;
}

JNIEXPORT jlong JNICALL Java_com_velrivik_wificontrol_WifiModuleManager_Init(JNIEnv *env, jobject self) {
    cache_classes(env);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_velrivik_wificontrol_WifiModuleManager_Free(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_MODULES; i++) {
        if (modules[i].fd >= 0) {
            modules[i].generation++;
            shutdown(modules[i].fd, SHUT_RDWR);
            modules[i].fd = -1;
        }
    }
    for (int i = 0; i < MAX_MODULES; i++) modules[i].ip[0] = 0;
    module_count = 0;
    epoch++;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_velrivik_wificontrol_WifiModuleManager_SetExecuteResultNotify(JNIEnv *env, jobject self, jobject cb) {
    cache_classes(env);
    pthread_mutex_lock(&lock);
    if (result_callback) (*env)->DeleteGlobalRef(env, result_callback);
    result_callback = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_velrivik_wificontrol_WifiModuleManager_SearchModule(JNIEnv *env, jobject self, jint rsv) {
    cache_classes(env);
    pthread_mutex_lock(&lock);
    long started = epoch;
    pthread_mutex_unlock(&lock);
    pthread_t t;
    pthread_create(&t, NULL, searcher, (void *)started);
    pthread_detach(t);
    return 0;
}

/* Called as AddModule(ip, (char) port, timeoutMs): a new address gets the next number from 0. */
JNIEXPORT jlong JNICALL Java_com_velrivik_wificontrol_WifiModuleManager_AddModule(JNIEnv *env, jobject self, jstring ip, jchar port, jint timeout) {
    cache_classes(env);
    const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
    pthread_mutex_lock(&lock);
    int n = 0;
    while (n < module_count && !holds(n, s, port)) n++;
    if (n == MAX_MODULES) {
        pthread_mutex_unlock(&lock);
        (*env)->ReleaseStringUTFChars(env, ip, s);
        return -1;
    }
    if (n == module_count) {
        module_count++;
        module_object(env, n);
    }
    link_module(env, 41, n, s, port, timeout);
    (*env)->ReleaseStringUTFChars(env, ip, s);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_velrivik_wificontrol_WifiModuleManager_ConnectModule(JNIEnv *env, jobject self, jint n, jstring ip, jchar port, jint timeout) {
    cache_classes(env);
    if (n < 0 || n >= MAX_MODULES) return -1;
    const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
    pthread_mutex_lock(&lock);
    module_object(env, n);
    if (module_count <= n) module_count = n + 1;
    link_module(env, 42, n, s, port, timeout);
    (*env)->ReleaseStringUTFChars(env, ip, s);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_velrivik_wificontrol_WifiModuleManager_DeleteModule(JNIEnv *env, jobject self, jint n) {
    if (n < 0 || n >= MAX_MODULES) return -1;
    pthread_mutex_lock(&lock);
    if (modules[n].fd >= 0) {
        modules[n].generation++;
        shutdown(modules[n].fd, SHUT_RDWR);
        modules[n].fd = -1;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_velrivik_wificontrol_WifiModuleManager_GetWifiModule(JNIEnv *env, jobject self, jint n) {
    cache_classes(env);
    if (n < 0 || n >= MAX_MODULES) return NULL;
    pthread_mutex_lock(&lock);
    jobject java = module_object(env, n);
    pthread_mutex_unlock(&lock);
    return (*env)->NewLocalRef(env, java);
}

/* Writes the whole array on the module's link: 0, or -1 when the link is down. */
JNIEXPORT jlong JNICALL Java_com_velrivik_wificontrol_WifiModule_SendBytes(JNIEnv *env, jobject self, jbyteArray data, jint offset, jint length) {
    pthread_mutex_lock(&lock);
    int n = module_number(env, self);
    int fd = n >= 0 ? modules[n].fd : -1;
    pthread_mutex_unlock(&lock);
    if (fd < 0) return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int sent = 0;
    while (sent < len) {
        int w = send(fd, bytes + sent, len - sent, MSG_NOSIGNAL);
        if (w <= 0) break;
        sent += w;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return sent == len ? 0 : -1;
}

JNIEXPORT jboolean JNICALL Java_com_velrivik_wificontrol_WifiModule_ConnectOrNot(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int n = module_number(env, self);
    int up = n >= 0 && modules[n].fd >= 0;
    pthread_mutex_unlock(&lock);
    return up ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_velrivik_wificontrol_WifiModule_GetNumber(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int n = module_number(env, self);
    pthread_mutex_unlock(&lock);
    return n;
}
