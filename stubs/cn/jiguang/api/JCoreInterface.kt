// Stand-in for the JCore SDK (the registry doesn't serve it): keeps the debug flag that the app sets.
package cn.jiguang.api

object JCoreInterface {
    private var debug = false

    /**
     * Only stores the flag and nothing here logs, while the SDK's debug mode turns on its log
     * output.
     */
    fun setDebugMode(debug: Boolean) {
        this.debug = debug
    }
}
