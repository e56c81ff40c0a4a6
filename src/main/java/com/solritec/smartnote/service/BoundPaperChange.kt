/*
 * Service-internal event that carries a paper key, which may be null.
 */
package com.solritec.smartnote.service

class BoundPaperChange(val paperKey: Long?) : ServiceEvent()
