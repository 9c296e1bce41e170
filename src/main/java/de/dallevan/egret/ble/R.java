package de.dallevan.egret.ble;

public final class R {
    private R() {
    }
}
