/*
 * Nine fixed constants with no fields, with NONE listed first.
 */
package com.example.pitbox

enum class Sub { NONE, EXPERT, LOG, DIAG, NAS, FAQ, STATS, PERMS, BACKUP }
