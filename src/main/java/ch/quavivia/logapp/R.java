package ch.quavivia.logapp;

public final class R {
    private R() {
    }
}
