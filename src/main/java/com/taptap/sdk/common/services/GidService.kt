package com.taptap.sdk.common.services

import com.taptap.sdk.servicemanager.ServiceManager

/**
 * The game-id service of the platform's core module (listed by its service factory; no module
 * here asks it anything).
 */
interface GidService : ServiceManager.Service
