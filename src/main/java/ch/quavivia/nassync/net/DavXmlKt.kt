/*
 * Declares distinct negative integer codes as compile-time constants, which Java callers see as
 * static fields of DavXmlKt.
 */
@file:JvmName("DavXmlKt")

package ch.quavivia.nassync.net

public const val HTTP_REFUSED: Int = -2

public const val UPDATE_NEEDED: Int = -3

public const val FORMAT_UNREADABLE: Int = -4

public const val LAYOUT_ASK: Int = -5

public const val LAYOUT_MOVED: Int = -6

public const val NAME_TAKEN: Int = -7
