/*
 * Empty game-id service, registered with the service manager through @Service.
 */
package com.taptap.sdk.gid

import com.taptap.sdk.common.services.GidService
import com.taptap.sdk.servicemanager.annotation.Service

@Service
class GidServiceImpl : GidService
