/*
 * Groups a list of page URIs, an optional PDF URI and a source string.
 */
package com.example.pitbox

import android.net.Uri

private class Pending(val pages: List<Uri>, val pdf: Uri?, val source: String)
