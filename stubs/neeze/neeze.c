/*
 * Stand-in for the native "neeze" library (libneeze.so) behind com.elberen.neeze.Neeze, the
 * Wi-Fi credentials sender, which can't be had. It keeps the library's two JNI entry points and
 * sends the credentials as plain UDP datagrams to a host and port from the Java system
 * properties neeze.host (default 127.0.0.1) and neeze.port (default 7681), where a stand-in
 * device can listen.
 *
 * nativeSend(ssid, password, key, count, flag): sends `count` datagrams, each
 *   [ssid length][ssid][password length][password][key length][key][flag]
 *   (lengths one byte each, flag its low byte), waiting the packet interval between them;
 *   returns 0, or -1 when the socket can't be opened or a datagram can't be sent.
 * setPacketInterval(period): the wait between datagrams in milliseconds (default 0); returns 0.
 *
 * Built by build.sh (gcc) into target/native/libneeze.so; tests load it through
 * -Djava.library.path.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static int packet_interval_ms = 0;

/* System.getProperty(name), or def when unset; the result must be released with free(). */
static char *get_property(JNIEnv *env, const char *name, const char *def) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, name));
    if (value == NULL) {
        return strdup(def);
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* Appends [length][bytes] of a Java byte array at buf + pos; returns the new position. */
static size_t put_field(JNIEnv *env, jbyteArray array, unsigned char *buf, size_t pos) {
    jsize len = (*env)->GetArrayLength(env, array);
    if (len > 255) {
        len = 255;
    }
    buf[pos++] = (unsigned char) len;
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) (buf + pos));
    return pos + (size_t) len;
}

JNIEXPORT jint JNICALL Java_com_elberen_neeze_Neeze_nativeSend(JNIEnv *env, jobject self,
        jbyteArray ssid, jbyteArray password, jbyteArray key, jint count, jint flag) {
    unsigned char buf[3 * 256 + 1];
    size_t len = 0;
    len = put_field(env, ssid, buf, len);
    len = put_field(env, password, buf, len);
    len = put_field(env, key, buf, len);
    buf[len++] = (unsigned char) flag;

    char *host = get_property(env, "neeze.host", "127.0.0.1");
    char *port = get_property(env, "neeze.port", "7681");
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) atoi(port));
    int ok = inet_pton(AF_INET, host, &addr.sin_addr) == 1;
    free(host);
    free(port);
    if (!ok) {
        return -1;
    }

    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) {
        return -1;
    }
    int result = 0;
    for (jint i = 0; i < count; i++) {
        if (i > 0 && packet_interval_ms > 0) {
            struct timespec wait = { packet_interval_ms / 1000, (packet_interval_ms % 1000) * 1000000L };
            nanosleep(&wait, NULL);
        }
        if (sendto(fd, buf, len, 0, (struct sockaddr *) &addr, sizeof addr) != (ssize_t) len) {
            result = -1;
            break;
        }
    }
    close(fd);
    return result;
}

JNIEXPORT jint JNICALL Java_com_elberen_neeze_Neeze_setPacketInterval(JNIEnv *env, jobject self,
        jint period) {
    packet_interval_ms = period;
    return 0;
}
