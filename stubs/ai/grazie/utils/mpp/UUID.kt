// Stand-in for the Grazie library's multiplatform UUID: a random UUID.
package ai.grazie.utils.mpp

class UUID private constructor(private val value: java.util.UUID) {
    override fun toString() = value.toString()

    companion object {
        fun random() = UUID(java.util.UUID.randomUUID())
    }
}
