package com.example.pitbox

import android.content.Context
import android.net.Uri

// ============================================================
// PbxParsedReader.kt — lecture de PbxImport.Parsed depuis une Uri ; null en cas d'échec
// ============================================================
fun readPbxParsed(context: Context, uri: Uri): PbxImport.Parsed? =
    runCatching { context.contentResolver.openInputStream(uri)?.use { PbxImport.read(it) } }.getOrNull()
