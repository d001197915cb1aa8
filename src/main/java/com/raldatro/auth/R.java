package com.raldatro.auth;

public final class R {
    private R() {
    }
}
