package ch.jalvodex.iconapp;

public final class R {
    private R() {
    }
}
