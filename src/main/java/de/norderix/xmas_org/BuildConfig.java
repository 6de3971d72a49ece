package de.norderix.xmas_org;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
