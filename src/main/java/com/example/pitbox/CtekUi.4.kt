package com.example.pitbox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Saisie du code CTEK d'une voiture : lecture au code-barres ou saisie
 * manuelle, puis enregistrement et première lecture.
 */
@Composable
private fun CtekCodeEntry(carId: String) {
    val ctx = LocalContext.current
    // With no car for this id, nothing is shown.
    val car = Repo.car(carId) ?: return
    var code by remember { mutableStateOf("") }

    HintText(stringResource(R.string.ctek_code_hint))
    var scanMsg by remember { mutableStateOf("") }

    // Lecteur de code-barres Google intégré : aucune permission à demander.
    val scanBtn = stringResource(R.string.ctek_scan)
    PButton(scanBtn,
        { scanMsg = ""
            // A synchronous throw from getClient or startScan shows the same failure message as an
            // asynchronous failure, but nothing is logged.
            try {
                val opts = GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_CODE_128, 0).build()
                val scanner = GmsBarcodeScanning.getClient(ctx, opts)
                scanner.startScan()
                    .addOnSuccessListener { barcode ->
                        val c = Ctek.fromBarcode(barcode.rawValue)
                        if (c != null) {
                            code = c
                            RunLog.i("ctek", "Code du CTEK lu au code-barres")
                        } else {
                            scanMsg = ctx.getString(R.string.ctek_scan_bad)
                            // Only the length is logged, so the scanned value itself never reaches
                            // the log.
                            RunLog.w("ctek", "Code-barres lu mais pas un code CTEK " +
                                "(${barcode.rawValue?.length ?: 0} caractères)")
                        }
                    }
                    .addOnFailureListener { e ->
                        scanMsg = ctx.getString(R.string.ctek_scan_fail)
                        RunLog.w("ctek", "Lecteur de code-barres : ${e.javaClass.simpleName}")
                    }
            } catch (e: Throwable) {
                scanMsg = ctx.getString(R.string.ctek_scan_fail)
            }
        }, Modifier.fillMaxWidth())
    if (scanMsg.isNotEmpty()) HintText(scanMsg)

    OutlinedTextField(code, { code = it },
        label = { Text(stringResource(R.string.ctek_code_label)) },
        modifier = Modifier.fillMaxWidth(), singleLine = true)
    // The hint stays hidden while the field is empty or blank, and reports the normalized length.
    if (code.isNotBlank() && !Ctek.valid(code))
        HintText(stringResource(R.string.ctek_code_bad, Ctek.norm(code).length))

    val saveBtn = stringResource(R.string.ctek_code_save)
    // The button stays disabled until the code passes Ctek.valid.
    PButton(saveBtn, {
        // The normalized code is stored, and ctekPin is reset to empty on every save.
        Repo.saveCar(car.copy(ctek = Ctek.norm(code), ctekPin = ""))
        RunLog.i("ctek", "CTEK ajouté à ${car.name}")
        // Première lecture avec la voiture telle qu'enregistrée.
        Repo.car(carId)?.let { Ctek.read(ctx, it) }
    }, Modifier.fillMaxWidth(), Ctek.valid(code))
}
