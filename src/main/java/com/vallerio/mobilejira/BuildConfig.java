package com.vallerio.mobilejira;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
