package de.norvivik.SerialNumberProcessor;

public final class R {
    private R() {
    }
}
