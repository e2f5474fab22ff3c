/*
 * Holds one ad request's diagnostics as an immutable value: counts, latency, optional payloads and
 * an Outcome that is loaded, no fill or error, with errors narrowed by ErrorCategory.
 */
package ad.elo.androidsdk.diagnostics

import ad.elo.androidsdk.NoFillReason

/**
 * One request, one response, one metadata record.
 */
data class EloDiagnosticsEntry(
    val timestampEpochMs: Long,
    val messageCount: Int,
    val contextCount: Int,
    val latencyMs: Long,
    val outcome: Outcome,
    /** Request body, as JSON. */
    val requestPayloadJson: String? = null,
    /** Request id reported by the server. */
    val serverRequestId: String? = null,
    /** Response body, as JSON. */
    val responsePayloadJson: String? = null,
) {
    /**
     * Sealed, so a when over Outcome can be exhaustive without an else branch.
     */
    sealed interface Outcome {
        data class Loaded(val networkId: String, val eCpm: Double) : Outcome

        data class NoFill(val reason: NoFillReason) : Outcome

        data class Error(val category: ErrorCategory) : Outcome
    }

    sealed interface ErrorCategory {
        data object Network : ErrorCategory

        data object Decoding : ErrorCategory

        /**
         * The only error category that names a network.
         */
        data class Adapter(val networkId: String) : ErrorCategory

        data object InternalState : ErrorCategory
    }
}
