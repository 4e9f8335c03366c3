package com.example.satmid.IPTV

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The app's root: asks for activation when it starts, follows the network, and shows the
 * activation screen until the device is active, then HOME.
 */
@Composable
fun SatmidApp() {
    val context = LocalContext.current
    val identity = remember { DeviceIdentity.getOrCreate(context) }
    val preferences = remember { context.getSharedPreferences("satmid_session", Context.MODE_PRIVATE) }
    val screen = remember { mutableStateOf(Screen.DEVICE_INFO) }
    val activationLoading = remember { mutableStateOf(false) }
    val activationMessage = remember { mutableStateOf("") }
    val serverUrl = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val activation = remember { mutableStateOf<ActivationConfig?>(null) }
    val connectivityManager = remember { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    // A start without network counts as a loss, so the network's arrival asks for activation.
    val networkAvailable = remember { mutableStateOf(connectivityManager.hasInternet()) }
    val networkLost = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        activationStart(identity, preferences, activationLoading, activationMessage, serverUrl, username, password, activation, screen)
    }
    DisposableEffect(Unit) {
        val callback = SatmidNetworkCallback(networkAvailable, connectivityManager)
        connectivityManager.registerDefaultNetworkCallback(callback)
        SatmidNetworkDisposable(this, connectivityManager, callback)
    }
    // Activation is asked again when the network comes back after a loss.
    LaunchedEffect(networkAvailable.value) {
        if (!networkAvailable.value) {
            networkLost.value = true
        } else if (networkLost.value) {
            networkLost.value = false
            activationRefresh(identity, preferences, activationLoading, activationMessage, serverUrl, username, password, activation)
        }
    }

    if (screen.value == Screen.HOME) {
        HomeScreen(identity, preferences, activationLoading, activationMessage, serverUrl, username, password, activation)
    } else {
        ActivationScreen(identity, activationMessage.value, activationLoading.value) {
            scope.launch {
                activationStart(identity, preferences, activationLoading, activationMessage, serverUrl, username, password, activation, screen)
            }
        }
    }
}

/**
 * Prepares the catalog (live, movies, series, then the live quality index) once per preparation
 * attempt, shows how far it got, and offers the configuration refresh.
 */
@Composable
private fun HomeScreen(
    identity: DeviceIdentity.Identity,
    preferences: android.content.SharedPreferences,
    activationLoading: MutableState<Boolean>,
    activationMessage: MutableState<String>,
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    activation: MutableState<ActivationConfig?>
) {
    val preparationAttempt: MutableIntState = remember { mutableIntStateOf(0) }
    val preparation = remember { mutableStateOf("") }
    val refreshMessage = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    LaunchedEffect(preparationAttempt.intValue) {
        preparation.value = "Préparation du catalogue…"
        SatmidCatalogMemory.ensureSession(serverUrl.value, username.value)
        val session = SatmidCatalogMemory.sessionKey
        val stage = Ref.ObjectRef<String>().apply { element = "categories" }
        val labels = mapOf(CategoryType.LIVE to "Chaînes", CategoryType.MOVIE to "Films", CategoryType.SERIES to "Séries")
        val done = mutableListOf<String>()
        try {
            for (type in CategoryType.values()) {
                preparation.value = (done + "${labels.getValue(type)}…").joinToString("  ")
                val kept = catalogCompletion(type, stage, session, username, password)
                done += "${labels.getValue(type)} ${if (kept) "✓" else "✗"}"
            }
            preparation.value = (done + "Qualités…").joinToString("  ")
            prepareQualityIndex(username, password)
            preparation.value = (done + "Qualités ✓").joinToString("  ")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            preparation.value = (done + "Échec (${stage.element}) : ${exception.message.orEmpty()}").joinToString("  ")
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF070707)).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("ACCUEIL", color = Color.White, fontSize = 28.sp)
        Text(preparation.value, color = Color.White, fontSize = 18.sp)
        Button(onClick = {
            scope.launch {
                configurationRefresh(serverUrl, username, identity, preferences, activationLoading, activationMessage, password, activation, preparationAttempt, refreshMessage)
            }
        }) { Text("ACTUALISER LA CONFIGURATION") }
        if (refreshMessage.value.isNotBlank()) Text(refreshMessage.value, color = Color.White, fontSize = 16.sp)
    }
}
