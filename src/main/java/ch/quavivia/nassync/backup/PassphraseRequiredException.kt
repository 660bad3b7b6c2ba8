package ch.quavivia.nassync.backup

/** Verschlüsselte Datei, aber keine Passphrase hinterlegt. */
class PassphraseRequiredException : Exception("Encrypted file: passphrase required")
