package zennezo.actions

import kotlin.jvm.internal.Intrinsics

object ActionHelper {
    // Checks that [value] is not null, reporting it as [paramName], then logs [log].
    fun logAtLevel(
        logger: ZenneZoLogger,
        value: String?,
        paramName: String,
        level: Int,
        log: String
    ) {
        // Throws before logging when value is null, so nothing gets logged then.
        Intrinsics.checkNotNullParameter(value, paramName)
        logger.log(level, log)
    }
}
