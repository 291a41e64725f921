/*
 * Reports an item with the given reason through the account client. It then shows a short Toast
 * with the outcome and hides the report dialog. The dialog is closed on the no-session path and on
 * the request path alike, so it never stays open after this runs.
 */
package com.velvilia.player.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.velvilia.player.data.LibraryItem
import com.velvilia.player.data.UrbeAccountClient
import com.velvilia.player.data.UrbeAccountStore

import kotlinx.coroutines.CoroutineScope

internal class MediaDetailsScreenMediaDetailsScreenClosure2x4x1x1(
    private val accountStore: UrbeAccountStore,
    private val context: Context,
    private val reportDialogVisible: MutableState<Boolean>,
    private val accountClient: UrbeAccountClient,
    private val item: LibraryItem,
    private val reason: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val token = accountStore.token()
        // With no token no request is made, and the user is told there is no active session.
        if (token == null) {
            Toast.makeText(context, "No hay sesión activa para reportar.", Toast.LENGTH_SHORT).show()
            reportDialogVisible.value = false
            return
        }
        // Any exception thrown by report counts as failure, so ok is true only when the call
        // returns normally.
        val ok = runCatching { accountClient.report(token, item.id, reason) }.isSuccess
        Toast.makeText(
            context,
            if (ok) "Reporte enviado. Gracias." else "No se pudo enviar el reporte.",
            Toast.LENGTH_SHORT
        ).show()
        reportDialogVisible.value = false
    }
}
