package com.taptap.sdk.update.bean

import kotlinx.serialization.Serializable

/**
 * One entry of the server's links list; nothing reads its fields.
 */
@Serializable
class UpdateFuncLink
