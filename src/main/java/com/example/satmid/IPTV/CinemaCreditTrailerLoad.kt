/*
 * Fetches a credit's details and opens its trailer if one exists. trailerBusy tracks progress and
 * trailerError holds the message the user sees.
 */
package com.example.satmid.IPTV

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun cinemaCreditTrailerLoad(
    credit: CinemaCredit,
    context: Context,
    trailerBusy: MutableState<Boolean>,
    trailerError: MutableState<String>,
) {
    trailerBusy.value = true
    trailerError.value = ""
    try {
        val details = CinemaApi.details(credit.kind, credit.id)
        if (details.trailer.isNotBlank()) {
            openTrailer(context, details.trailer, credit.title)
        } else {
            trailerError.value = "Aucune bande-annonce disponible en français."
        }
    } catch (exc: CancellationException) {
        // Cancellation is rethrown so it is not shown as an unavailable trailer.
        throw exc
    } catch (e: Exception) {
        trailerError.value = "Bande-annonce indisponible."
    } finally {
        // Busy is cleared on every outcome, including cancellation.
        trailerBusy.value = false
    }
}
