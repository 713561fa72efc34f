/* Stand-in for the app's native library liboriginaldst (no source of it is in the tree): NativeBridge.getOriginalDst(fd)
   answers the destination a redirected socket was first sent to (Linux SO_ORIGINAL_DST), or null when it has none. */
#include <jni.h>
#include <stdio.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <linux/netfilter_ipv4.h>

JNIEXPORT jstring JNICALL Java_com_pelmerio_mdm_network_NativeBridge_getOriginalDst(JNIEnv *env, jobject self, jint fd) {
    struct sockaddr_in dst;
    socklen_t len = sizeof(dst);
    char host[INET_ADDRSTRLEN], out[INET_ADDRSTRLEN + 8];
    if (getsockopt(fd, SOL_IP, SO_ORIGINAL_DST, &dst, &len) != 0) return NULL;
    inet_ntop(AF_INET, &dst.sin_addr, host, sizeof(host));
    snprintf(out, sizeof(out), "%s:%d", host, ntohs(dst.sin_port));
    return (*env)->NewStringUTF(env, out);
}
