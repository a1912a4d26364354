package com.pelmeVia.dressRoomFree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
