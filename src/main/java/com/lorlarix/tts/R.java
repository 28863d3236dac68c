package com.lorlarix.tts;

public final class R {
    private R() {}
}
