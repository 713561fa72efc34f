/* Stand-in for the app's native library libtun2http (no source of it is in the tree): VpnOnDemand's bridge from the
   device's TUN interface to the local proxy. A device's TUN interface is not rebuilt here: the bridge keeps the
   descriptor and proxy it is started with and forwards nothing. */
#include <jni.h>

static int tun = -1;

JNIEXPORT void JNICALL Java_com_pelmerio_mdm_network_VpnOnDemand_jni_1init(JNIEnv *env, jobject self) { tun = -1; }

JNIEXPORT void JNICALL Java_com_pelmerio_mdm_network_VpnOnDemand_jni_1start(JNIEnv *env, jobject self, jint fd,
        jboolean fwd53, jint rcode, jstring proxyIp, jint proxyPort) { tun = fd; }

JNIEXPORT void JNICALL Java_com_pelmerio_mdm_network_VpnOnDemand_jni_1stop(JNIEnv *env, jobject self, jint fd) { tun = -1; }

/* the largest IPv4 packet the TUN side takes, as a real bridge would report for an Ethernet link */
JNIEXPORT jint JNICALL Java_com_pelmerio_mdm_network_VpnOnDemand_jni_1get_1mtu(JNIEnv *env, jobject self) { return 1500; }

JNIEXPORT jint JNICALL Java_com_pelmerio_mdm_network_VpnOnDemand_jni_1done(JNIEnv *env, jobject self) { tun = -1; return 0; }
