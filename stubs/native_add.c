/*
 * Stand-in for libnative_add, the VPN engine (the real one isn't here), built by the Maven build.
 * It speaks to the VPN server stand-in (stubs/host/stubs/VpnServer.java) over one UDP socket,
 * each datagram led by a byte: 'L' a login (user, password, mid and data, one a line), 'P' an IP
 * packet, 'X' a logout; the server answers a login with 'A' and the JSON for startVpn, or 'R'.
 * Its callbacks go to the activity given to setEnvValues: protectFD, startVpn, writeTun and
 * onDisconnected.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_DATAGRAM 65536

static JavaVM *vm;
static jobject activity;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t receiver;
static int sock = -1;
static volatile int running;
static volatile int tun_up;
static char login[4096];
static int login_len;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void call_activity(JNIEnv *env, const char *name, const char *signature, jvalue *args) {
    jclass cls = (*env)->GetObjectClass(env, activity);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    (*env)->CallVoidMethodA(env, activity, method, args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void set_timeout(int fd, long millis) {
    struct timeval tv = {millis / 1000, (millis % 1000) * 1000};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
}

/* Receives the server's packets until the session ends; they go to the tun once it is up. */
static void *receive_loop(void *unused) {
    JNIEnv *env;
    static char buf[MAX_DATAGRAM];
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    while (running) {
        ssize_t n = recv(sock, buf, sizeof buf, 0);
        if (n > 1 && buf[0] == 'P' && tun_up) {
            jbyteArray packet = (*env)->NewByteArray(env, (jsize) n - 1);
            (*env)->SetByteArrayRegion(env, packet, 0, (jsize) n - 1, (jbyte *) buf + 1);
            jvalue args[1] = {{.l = packet}};
            call_activity(env, "writeTun", "([B)V", args);
            (*env)->DeleteLocalRef(env, packet);
        }
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Logs out and closes the session; the caller holds the lock. */
static void stop_locked(void) {
    tun_up = 0;
    if (sock < 0) {
        return;
    }
    if (running) {
        send(sock, "X", 1, 0);
        running = 0;
        pthread_join(receiver, NULL);
    }
    close(sock);
    sock = -1;
}

JNIEXPORT void JNICALL Java_com_ralvino_vpn_JNIConnector_ConnectingClass_setEnvValues(JNIEnv *env, jclass cls, jobject object) {
    if (activity != NULL) {
        (*env)->DeleteGlobalRef(env, activity);
    }
    activity = (*env)->NewGlobalRef(env, object);
}

JNIEXPORT void JNICALL Java_com_ralvino_vpn_JNIConnector_ConnectingClass_JNIStart(JNIEnv *env, jclass cls, jstring user,
        jstring password, jstring mid, jstring data, jstring host, jint port) {
    jstring fields[] = {user, password, mid, data};
    char service[16], answer[4096];
    struct addrinfo hints = {0}, *address;
    const char *host_name = (*env)->GetStringUTFChars(env, host, NULL);
    int fd = -1;

    pthread_mutex_lock(&lock);
    stop_locked();
    pthread_mutex_unlock(&lock);

    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host_name, service, &hints, &address) == 0) {
        fd = socket(AF_INET, SOCK_DGRAM, 0);
        if (fd >= 0 && connect(fd, address->ai_addr, address->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
        freeaddrinfo(address);
    }
    (*env)->ReleaseStringUTFChars(env, host, host_name);
    if (fd >= 0) {
        jvalue args[1] = {{.i = fd}};
        call_activity(env, "protectFD", "(I)V", args);
    }

    login[0] = 'L';
    login_len = 1;
    for (int i = 0; i < 4; i++) {
        const char *text = fields[i] == NULL ? "" : (*env)->GetStringUTFChars(env, fields[i], NULL);
        login_len += snprintf(login + login_len, sizeof login - login_len, i ? "\n%s" : "%s", text);
        if (login_len >= (int) sizeof login) {
            login_len = sizeof login - 1;
        }
        if (fields[i] != NULL) {
            (*env)->ReleaseStringUTFChars(env, fields[i], text);
        }
    }

    ssize_t n = -1;
    if (fd >= 0) {
        set_timeout(fd, 5000);
        send(fd, login, login_len, 0);
        n = recv(fd, answer, sizeof answer - 1, 0);
    }
    if (n > 1 && answer[0] == 'A') {
        answer[n] = 0;
        set_timeout(fd, 200);
        pthread_mutex_lock(&lock);
        sock = fd;
        running = 1;
        pthread_create(&receiver, NULL, receive_loop, NULL);
        pthread_mutex_unlock(&lock);
        jvalue args[1] = {{.l = (*env)->NewStringUTF(env, answer + 1)}};
        call_activity(env, "startVpn", "(Ljava/lang/String;)V", args);
    } else {
        if (fd >= 0) {
            close(fd);
        }
        call_activity(env, "onDisconnected", "()V", NULL);
    }
}

JNIEXPORT void JNICALL Java_com_ralvino_vpn_JNIConnector_ConnectingClass_JNIReadPacket(JNIEnv *env, jclass cls, jbyteArray packet,
        jint size, jint event, jlong pointer) {
    static char buf[MAX_DATAGRAM];
    pthread_mutex_lock(&lock);
    if (event == 4) {
        tun_up = 1;
    } else if (running && event == 5) {
        send(sock, login, login_len, 0);
    } else if (running && event == 2 && packet != NULL && size > 0 && size < MAX_DATAGRAM) {
        buf[0] = 'P';
        (*env)->GetByteArrayRegion(env, packet, 0, size, (jbyte *) buf + 1);
        send(sock, buf, size + 1, 0);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ralvino_vpn_JNIConnector_ConnectingClass_JNIStop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    stop_locked();
    pthread_mutex_unlock(&lock);
}
