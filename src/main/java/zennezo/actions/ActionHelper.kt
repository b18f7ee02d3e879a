package zennezo.actions

import java.util.Objects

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
        Objects.requireNonNull(value, paramName)
        logger.log(level, log)
    }
}
