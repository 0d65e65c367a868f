// Stand-in for the analytics library's interface of this name, because no registry serves that
// library.
package co.novemberfive.android.analytics

interface Tracker {
    fun isLoaded(): Boolean

    fun load()

    fun track(eventName: String, eventType: String, properties: Map<String, String>?)

    fun setHashedUserId(userId: String?): Tracker
}
