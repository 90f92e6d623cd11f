package com.renvato.angu

/** Build settings, filled in from pom.xml's properties (angu.*) into target/generated-sources/buildconfig. */
object BuildConfig {
    const val VERSION_NAME = "@angu.app.version@"
    const val CLOUD_URL = "@angu.cloud.url@"
    const val CLOUD_KEY = "@angu.cloud.key@"
}
