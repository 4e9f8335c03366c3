/*
 * Shows the device activation screen. It builds an activation link from the device's id and key,
 * turns that link into a QR image URL, and passes both to one of two layouts. ActivationScreen
 * picks the television layout or the phone layout once per context. The phone layout then splits
 * into a compact landscape form or a scrolling portrait form by comparing its width and height.
 * Status text, the loading flag and onCheck come from the caller and are only shown or passed
 * through, and the phone layout's copy buttons write to the system clipboard and set remembered
 * flags that switch their labels.
 */
package com.example.satmid.IPTV

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.net.URLEncoder

/**
 * Palette shared by every layout and info box here. Status text picks between the green and soft
 * gold entries, and purple backs the copy buttons and the portrait refresh button.
 */
private val SatmidBackground = Color(0xFF070707)
private val SatmidCard = Color(0xFF121212)
private val SatmidGold = Color(0xFFFFB43B)
private val SatmidGoldSoft = Color(0xFFFFD45A)
private val SatmidPurple = Color(0xFF7250C7)
private val SatmidGreen = Color(0xFF8BC34A)
private val SatmidBorder = Color(0xFF2A2A2A)

/** The QR image service; a setting, so that a local server can stand in for it. */
@Volatile internal var ACTIVATION_QR_URL = "https://api.qrserver.com"

/**
 * Entry composable. All three URLs are rebuilt from identity on each recomposition, and the chosen
 * layout gets qrUrl and clientUrl ready-made, so no layout encodes anything itself.
 */
@Composable
fun ActivationScreen(
    identity: DeviceIdentity.Identity,
    statusText: String,
    loading: Boolean,
    onCheck: () -> Unit
) {
    val clientUrl = "https://client.portal.example"
    // Each identity part is form-encoded on its own before joining, so a value holding & or =
    // cannot split the fragment; for example, a device id of a b&c becomes a+b%26c. The parameters
    // sit after #, in the URL fragment, which browsers keep on the client side and do not send to
    // the server.
    val activationUrl = "$clientUrl/#device_id=${URLEncoder.encode(identity.deviceId, "UTF-8")}&device_key=${URLEncoder.encode(identity.deviceKey, "UTF-8")}"
    // The whole activation link is encoded again as the data parameter. Its # becomes %23, its &
    // and = become %26 and %3D, and an already encoded %26 becomes %2526, so decoding the query
    // once gives back the exact link. The image is requested at 400x400 with margin 10, then
    // scaled to 172, 132 or 220 dp with ContentScale.Fit depending on the layout.
    val qrUrl = "$ACTIVATION_QR_URL/v1/create-qr-code/?size=400x400&margin=10&data=${URLEncoder.encode(activationUrl, "UTF-8")}"
    val clipboard = LocalClipboardManager.current
    // Owned here and passed down, so the layouts only read it; once a copy sets it to true,
    // nothing in this file sets it back.
    var linkCopied by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SatmidBackground),
        contentAlignment = Alignment.TopStart
    ) {
        val context = LocalContext.current
        // Computed inside remember keyed on the context, so the device check runs once and again
        // only if the context object changes, not on every status or loading update.
        val isTv = remember(context) { isTelevisionDevice(context) }

        if (isTv) {
            // The TV branch's copy action puts only the bare client URL on the clipboard, without
            // the device id or key.
            TvActivationLayout(identity, statusText, loading, qrUrl, clientUrl, linkCopied, onCopy = { clipboard.setText(AnnotatedString(clientUrl)); linkCopied = true }, onCheck = onCheck)
        } else {
            // The phone branch copies the full activation link, so the pasted text carries
            // device_id and device_key in its fragment.
            PhoneActivationLayout(identity, statusText, loading, qrUrl, clientUrl, linkCopied, onCopy = { clipboard.setText(AnnotatedString(activationUrl)); linkCopied = true }, onCheck = onCheck)
        }
    }
}

/**
 * Two-card layout for television with no copy buttons. The left card holds the QR image and the
 * refresh control, and the right card shows the status and the id and key as plain text.
 */
@Composable
private fun TvActivationLayout(
    identity: DeviceIdentity.Identity,
    statusText: String,
    loading: Boolean,
    qrUrl: String,
    clientUrl: String,
    linkCopied: Boolean,
    onCopy: () -> Unit,
    onCheck: () -> Unit
) {
    // Tracks whether the refresh button holds keyboard or remote focus, and swaps its colours from
    // green with white text to gold with black text.
    var refreshFocused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 34.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("NOVAVIEW", color = SatmidGold, fontSize = 38.sp, fontWeight = FontWeight.ExtraBold)
        Text("ACTIVATION DE VOTRE APPAREIL", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        // weight(1f) gives the card row all the height left after the two title lines, the spacers
        // and the footer text, so the cards stretch to fill the screen instead of scrolling.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The 0.43 and 0.57 weights split the row width left after the 18 dp gap. On a 1000 dp
            // row that leaves 982 dp, giving about 422 dp and 560 dp.
            Column(
                modifier = Modifier.weight(0.43f).fillMaxHeight().background(SatmidCard, RoundedCornerShape(20.dp)).border(1.dp, SatmidBorder, RoundedCornerShape(20.dp)).padding(18.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(modifier = Modifier.background(Color.White, RoundedCornerShape(14.dp)).padding(8.dp), contentAlignment = Alignment.TopStart) {
                    AsyncImage(model = qrUrl, contentDescription = "QR Activation NOVAVIEW", modifier = Modifier.size(172.dp), contentScale = ContentScale.Fit)
                }
                Spacer(Modifier.height(12.dp))
                Text("SCANNEZ AVEC VOTRE TÉLÉPHONE", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(5.dp))
                Text("client.portal.example", color = SatmidGoldSoft, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(14.dp))
                // While loading is true the refresh button is removed and a spinner shown, so
                // onCheck cannot fire again from this card until the caller clears loading.
                if (loading) {
                    CircularProgressIndicator(color = SatmidGold)
                } else {
                    Button(
                        onClick = onCheck,
                        modifier = Modifier.width(230.dp).height(52.dp).onFocusChanged { refreshFocused = it.isFocused },
                        colors = ButtonDefaults.buttonColors(containerColor = if (refreshFocused) SatmidGold else SatmidGreen, contentColor = if (refreshFocused) Color.Black else Color.White)
                    ) { Text("↻ RAFRAÎCHIR STATUT\nMAINTENANT", fontWeight = FontWeight.ExtraBold, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 15.sp) }
                }
            }

            Column(
                modifier = Modifier.weight(0.57f).fillMaxHeight().background(SatmidCard, RoundedCornerShape(20.dp)).border(1.dp, SatmidBorder, RoundedCornerShape(20.dp)).padding(horizontal = 26.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Status text that begins with the check mark is drawn green and any other text
                // soft gold. maxLines = 2 keeps a long message from pushing the id and key boxes
                // out of the full-height card.
                Text(statusText, color = if (statusText.startsWith("✓")) SatmidGreen else SatmidGoldSoft, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, maxLines = 2)
                Spacer(Modifier.height(16.dp))
                // The id uses 28 sp and the key 34 sp. DeviceInfoBox sets no line limit, so a
                // value too long for the card wraps.
                DeviceInfoBox("DEVICE ID", identity.deviceId, 28)
                Spacer(Modifier.height(12.dp))
                DeviceInfoBox("DEVICE KEY", identity.deviceKey, 34)
                Spacer(Modifier.height(18.dp))
                Text("Scannez le QR ou ouvrez client.portal.example.\nVotre Device ID et votre Device Key permettent l’accès.", color = Color.LightGray, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The footer repeats clientUrl and is display only. In this layout only the refresh button
        // takes clicks.
        Text(clientUrl, color = Color.LightGray, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Phone layout: a compact two-card form when wider than tall, a single scrolling column otherwise.
 * Both forms offer copy buttons for the link, the id and the key.
 */
@Composable
private fun PhoneActivationLayout(
    identity: DeviceIdentity.Identity,
    statusText: String,
    loading: Boolean,
    qrUrl: String,
    clientUrl: String,
    linkCopied: Boolean,
    onCopy: () -> Unit,
    onCheck: () -> Unit
) {
    // Declared above the orientation branch, so both forms read and set the same two flags, and a
    // rotation that keeps this composable in composition keeps the copied labels. Once set, they
    // stay true.
    var idCopied by remember { mutableStateOf(false) }
    var keyCopied by remember { mutableStateOf(false) }
    // Id and key copies go straight to this clipboard, while the link copy goes through the onCopy
    // passed from ActivationScreen.
    val clipboard = LocalClipboardManager.current

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        // Only a strictly wider box counts as landscape: 800 x 400 dp takes the compact form,
        // while a square 400 x 400 dp falls to portrait. The portrait column scrolls vertically,
        // while the landscape column adds status-bar insets and must fit on the screen.
        val isLandscape = maxWidth > maxHeight

        if (isLandscape) {
            // === PAYSAGE COMPACT ===
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 20.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("NOVAVIEW", color = SatmidGold, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                Text("ACTIVATION DE VOTRE APPAREIL", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))

                // Same weight scheme as the TV row, with a 14 dp gap. The cards take only the
                // height left over, and their contents use a 132 dp QR image and 34 dp buttons.
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // ── GAUCHE : QR Code ──
                    Column(
                        modifier = Modifier.weight(0.43f).fillMaxHeight().background(SatmidCard, RoundedCornerShape(18.dp)).border(1.dp, SatmidBorder, RoundedCornerShape(18.dp)).padding(8.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(modifier = Modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(6.dp), contentAlignment = Alignment.TopStart) {
                            AsyncImage(model = qrUrl, contentDescription = "QR Activation NOVAVIEW", modifier = Modifier.size(132.dp), contentScale = ContentScale.Fit)
                        }
                        Spacer(Modifier.height(4.dp))
                        Text("client.portal.example", color = SatmidGoldSoft, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.height(4.dp))

                        // Calls the onCopy given by ActivationScreen, which copies the full
                        // activation link and sets linkCopied, switching this label to its copied
                        // text.
                        Button(
                            onClick = onCopy,
                            modifier = Modifier.height(34.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = SatmidPurple, contentColor = Color.White)
                        ) {
                            Text(if (linkCopied) "✓ ADRESSE COPIÉE" else "COPIER L’ADRESSE", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(4.dp))
                        // As on TV, a spinner replaces the refresh button while loading is true,
                        // blocking a repeat onCheck.
                        if (loading) {
                            CircularProgressIndicator(color = SatmidGold)
                        } else {
                            Button(
                                onClick = onCheck,
                                modifier = Modifier.height(34.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = SatmidGreen, contentColor = Color.White)
                            ) { Text("↻ RAFRAÎCHIR", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold) }
                        }
                    }

                    // ── DROITE : Statut + Device ID + Key ──
                    Column(
                        modifier = Modifier.weight(0.57f).fillMaxHeight().background(SatmidCard, RoundedCornerShape(18.dp)).border(1.dp, SatmidBorder, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Same check-mark colour rule as the TV layout, capped at two lines so the
                        // two copy boxes below still fit.
                        Text(statusText, color = if (statusText.startsWith("✓")) SatmidGreen else SatmidGoldSoft, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, maxLines = 2)
                        Spacer(Modifier.height(4.dp))
                        // Each box copies only its own value and sets only its own flag, so
                        // copying the id leaves the key button showing its uncopied label.
                        DeviceInfoCopyBox("DEVICE ID", identity.deviceId, 22, idCopied, {
                            clipboard.setText(AnnotatedString(identity.deviceId))
                            idCopied = true
                        })
                        Spacer(Modifier.height(3.dp))
                        DeviceInfoCopyBox("DEVICE KEY", identity.deviceKey, 22, keyCopied, {
                            clipboard.setText(AnnotatedString(identity.deviceKey))
                            keyCopied = true
                        })
                    }
                }
                Spacer(Modifier.height(2.dp))
                Text(clientUrl, color = Color.LightGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            // === PORTRAIT ===
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("NOVAVIEW", color = SatmidGold, fontSize = 42.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(18.dp))
                Box(modifier = Modifier.background(Color.White, RoundedCornerShape(14.dp)).padding(8.dp), contentAlignment = Alignment.TopStart) {
                    AsyncImage(model = qrUrl, contentDescription = "QR Activation NOVAVIEW", modifier = Modifier.size(220.dp), contentScale = ContentScale.Fit)
                }
                Spacer(Modifier.height(14.dp))
                Text("OUVREZ SUR VOTRE TÉLÉPHONE", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(5.dp))
                Text("client.portal.example", color = SatmidGoldSoft, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(9.dp))
                // This button also sends the full activation link through onCopy, and it reads the
                // same linkCopied flag as the landscape copy button.
                Button(onClick = onCopy, colors = ButtonDefaults.buttonColors(containerColor = SatmidPurple, contentColor = Color.White)) {
                    Text(if (linkCopied) "✓ LIEN COPIÉ" else "COPIER LE LIEN", fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(18.dp))
                // No maxLines here: the portrait column scrolls, so a long status may take as many
                // lines as it needs.
                Text(statusText, color = if (statusText.startsWith("✓")) SatmidGreen else SatmidGoldSoft, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                // The id and key boxes use 28 and 30 sp here, against 22 sp in landscape, and the
                // value is still held to one line inside the box.
                DeviceInfoCopyBox("DEVICE ID", identity.deviceId, 28, idCopied, {
                    clipboard.setText(AnnotatedString(identity.deviceId))
                    idCopied = true
                })
                Spacer(Modifier.height(12.dp))
                DeviceInfoCopyBox("DEVICE KEY", identity.deviceKey, 30, keyCopied, {
                    clipboard.setText(AnnotatedString(identity.deviceKey))
                    keyCopied = true
                })
                Spacer(Modifier.height(20.dp))
                if (loading) {
                    CircularProgressIndicator(color = SatmidGold)
                } else {
                    // The refresh button spans 82 percent of the column's inner width. On a 360 dp
                    // screen that is 316 dp after the 44 dp of side padding, giving about 259 dp.
                    Button(onClick = onCheck, modifier = Modifier.fillMaxWidth(0.82f).height(50.dp), colors = ButtonDefaults.buttonColors(containerColor = SatmidPurple, contentColor = Color.White)) {
                        Text("↻ RAFRAÎCHIR LE STATUT", fontWeight = FontWeight.ExtraBold)
                    }
                }
                Spacer(Modifier.height(20.dp))
                Text(clientUrl, color = Color.LightGray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Framed label, value and copy button for the phone layouts. The caller owns both the copied flag
 * and the clipboard write, so this box only shows the flag and calls onCopy.
 */
@Composable
private fun DeviceInfoCopyBox(label: String, value: String, valueSize: Int, copied: Boolean, onCopy: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF0C0C0C), RoundedCornerShape(14.dp)).border(1.dp, SatmidBorder, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        // maxLines = 1 cuts a value that does not fit rather than wrapping it. The full value
        // still reaches the clipboard, because onCopy takes it from the caller and not from this
        // text.
        Text(value, color = SatmidGoldSoft, fontSize = valueSize.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        Button(
            onClick = onCopy,
            modifier = Modifier.height(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SatmidPurple, contentColor = Color.White)
        ) {
            Text(if (copied) "✓ COPIÉ" else "COPIER", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/**
 * Read-only counterpart of DeviceInfoCopyBox used by the TV layout, with a larger label, more
 * padding and no copy button.
 */
@Composable
private fun DeviceInfoBox(label: String, value: String, valueSize: Int) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF0C0C0C), RoundedCornerShape(14.dp)).border(1.dp, SatmidBorder, RoundedCornerShape(14.dp)).padding(horizontal = 18.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        // With no maxLines, a value wider than the box wraps onto further lines instead of being
        // cut off.
        Text(value, color = SatmidGoldSoft, fontSize = valueSize.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    }
}
