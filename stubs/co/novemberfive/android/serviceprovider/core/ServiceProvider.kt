// Stand-in for the host app's class of this name, because the host app's own code can't be had here.
package co.novemberfive.android.serviceprovider.core

/**
 * Each service is made on first use through its no-argument constructor.
 */
object ServiceProvider {
    private val services = mutableMapOf<Class<*>, Any>()

    @JvmStatic
    fun <T : Any> get(type: Class<T>): T = synchronized(services) {
        type.cast(services.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
    }
}
