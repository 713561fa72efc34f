package com.pelmerio.mdm.network

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.logging.Logger
import okhttp3.Dns

class OkHttpDNSSelector : Dns {

    companion object {
        private val LOGGER = Logger.getLogger(OkHttpDNSSelector::class.java.name)
    }

    /**
     * This method is called by OkHttpClient on connection-establishment when a request is
     * supposed to be routed to a specific host.
     *
     * @param hostname the server that a request should be rooted to via TCP-connection
     *
     * @return an **ordered** list of ip-adresses that should be used for connection-establishment
     *         to the given host.
     *
     * @throws UnknownHostException if an invalid hostname is given or the system dns lookup fails.
     */
    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses: List<InetAddress>

        try {
            addresses = InetAddress.getAllByName(hostname).toList()
        } catch (e: NullPointerException) {
            val unknownHostException = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
            unknownHostException.initCause(e)

            throw unknownHostException
        }

        //Sort IPv4 addresses before IPv6 addresses
        return addresses.sortedWith(Comparator { first, second ->
            (second is Inet4Address).compareTo(first is Inet4Address)
        })
    }

    /**
     * IPVMode defines if the internal sorting of ip-addresses should take place and how they
     * should be sorted.
     */
    enum class IPvMode {
        SYSTEM,
        IPV6_FIRST,
        IPV4_FIRST,
        IPV6_ONLY,
        IPV4_ONLY
    }
}
