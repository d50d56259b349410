/*
 * Records analytics in memory. The MobileEvents factories build a MobileEvent of type userAction,
 * pageView or customAlert, and callers stamp it with IxrerexAnalytics.getSessionId.
 * IxrerexAnalytics.add then appends it to a public list that keeps every event until someone
 * clears it.
 */
package com.ixrerex.analytics

import java.util.UUID

enum class Screen { HELP, ERROR }

enum class UserAction { ACCEPT, RETRY, CANCEL, CONSENT }

class MetaInfo : HashMap<String, String?>()

data class MobileEvent(val sessionId: String, val type: String, val screen: Screen?, val name: String, val metaInfo: Map<String, String?>?)

object MobileEvents {
    fun userAction(sessionId: String, screen: Screen, action: UserAction, errorCode: String? = null) =
        MobileEvent(sessionId, "userAction", screen, action.name, mapOf("errorCode" to errorCode))

    fun pageView(sessionId: String, screen: Screen, metaInfo: MetaInfo?) =
        MobileEvent(sessionId, "pageView", screen, screen.name, metaInfo)

    fun customAlert(sessionId: String, name: String, metaInfo: MetaInfo?) =
        MobileEvent(sessionId, "customAlert", null, name, metaInfo)
}

/**
 * Keeps the session's events in memory, in the order they happened: there is no analytics server.
 */
object IxrerexAnalytics {
    /**
     * Made once, when the object is first used, so every event of one process shares it.
     */
    private val sessionId = UUID.randomUUID().toString()
    val events = mutableListOf<MobileEvent>()

    fun getSessionId() = sessionId

    fun add(event: MobileEvent) {
        events.add(event)
    }
}
