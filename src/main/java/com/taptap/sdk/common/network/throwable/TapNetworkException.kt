package com.taptap.sdk.common.network.throwable

import java.io.IOException

/**
 * The server answered with an error ([err]).
 */
class TapNetworkException(val err: ApiErrBean?) : IOException(err?.msg ?: err?.error)
