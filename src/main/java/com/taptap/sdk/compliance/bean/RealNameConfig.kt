package com.taptap.sdk.compliance.bean

/**
 * The game's real-name (identification) settings, fetched when compliance starts.
 */
class RealNameConfig
