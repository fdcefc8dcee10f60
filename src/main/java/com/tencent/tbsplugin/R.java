package com.tencent.tbsplugin;

public final class R {
    
    private R() {}
}
