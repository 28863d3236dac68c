package com.lorlarix.security;

public final class R {
    private R() {}
}
