package com.dalredex.hipertensbook;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
