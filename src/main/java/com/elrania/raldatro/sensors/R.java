package com.elrania.raldatro.sensors;

public final class R {
    private R() {
    }
}
