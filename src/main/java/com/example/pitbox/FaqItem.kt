package com.example.pitbox

/** Une question/réponse de la FAQ : catégorie [cat], question [q],
 *  réponse [a] et image [img] optionnelle. */
data class FaqItem(val cat: String, val q: String, val a: String, val img: Int? = null)
