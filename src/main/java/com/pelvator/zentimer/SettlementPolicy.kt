package com.pelvator.zentimer

/**
 * Pure decision rule for whether a completed session should be settled,
 * and whether the bell/completion sound may play for that settlement.
 */
object SettlementPolicy {

    /** What the tick loop should do this iteration. */
    enum class Outcome { NONE, ALREADY_SETTLED, SETTLE_WITH_BELL, SETTLE_SILENT }

    /**
     * Rules:
     *  - Not RUNNING → NONE (paused / idle / done; leave alone)
     *  - `endAt > now` → NONE (still counting)
     *  - `firedFor == runId` (non-empty) → ALREADY_SETTLED
     *    (this run was already settled; never double-count
     *    or double-ding)
     *  - allowBell → SETTLE_WITH_BELL
     *  - otherwise → SETTLE_SILENT (settle without the sound)
     */
    fun decide(
        phase: String,
        endAt: Long,
        now: Long,
        runId: String,
        firedFor: String,
        allowBell: Boolean
    ): Outcome = when {
        // Phase and time are checked before the run id, so an already settled run still reports
        // NONE until it is RUNNING and due.
        phase != "RUNNING" -> Outcome.NONE
        // endAt equal to now counts as due.
        endAt > now -> Outcome.NONE
        // An empty runId never counts as settled, so every due call returns a settle outcome
        // again.
        runId.isNotEmpty() && firedFor == runId -> Outcome.ALREADY_SETTLED
        allowBell -> Outcome.SETTLE_WITH_BELL
        else -> Outcome.SETTLE_SILENT
    }
}
