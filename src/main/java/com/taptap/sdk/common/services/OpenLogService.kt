/*
 * Service interface a module uses to get its own ITapOpenlog event logger by name and version.
 */
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Hands each module its event log.
 */
interface OpenLogService : ServiceManager.Service {

    fun obtainOpenlog(name: String, version: String): ITapOpenlog
}
