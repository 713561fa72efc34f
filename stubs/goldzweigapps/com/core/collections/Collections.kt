// Stand-in for goldzweigapps' collection helpers (a JitPack-only library).
package goldzweigapps.com.core.collections

fun Collection<*>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()
