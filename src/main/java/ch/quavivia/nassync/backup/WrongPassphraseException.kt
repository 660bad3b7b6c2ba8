package ch.quavivia.nassync.backup

/** Verschlüsselte Datei liess sich mit der Passphrase nicht öffnen. */
class WrongPassphraseException : Exception("Encrypted file: wrong passphrase")
