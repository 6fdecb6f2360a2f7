package com.calritra.electricity;

public final class BuildConfig {
}
