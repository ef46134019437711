/*
 * Gathers app-wide constants: the environment mode, the app identifier taken from BuildConfig, the
 * SIP STUN host and port, the video background colour, and three base URLs, one for each
 * environment.
 */
package com.evletra.expert;

import android.graphics.Color;

import com.evletra.expert.utils.Utils;

public class Config {

    public static final Utils.EnvironmentMode ENVIRONMENT = Utils.EnvironmentMode.PRODUCTION;

    public static final String APP_IDENTIFIER = BuildConfig.APPLICATION_ID;
    public static final String STUN_SERVER = "stun.sipexpertline.example";
    public static final int SIP_PORT = 5060;

    public static final int VIDEO_BACKGROUND_COLOR = Color.WHITE;

    public static final String BASE_URL_PROTOCOL = "https://";

    public static final String BASE_URL_DOMAIN = "expertline.example";
    /**
     * Each base URL is the protocol, then a subdomain with its trailing dot, then the shared
     * domain, so changing BASE_URL_DOMAIN moves all three at once.
     */
    public static final String BASE_URL_DEV4 = BASE_URL_PROTOCOL + "dev4." + BASE_URL_DOMAIN;
    public static final String BASE_URL_STAGING = BASE_URL_PROTOCOL + "staging." + BASE_URL_DOMAIN;
    public static final String BASE_URL_PRODUCTION = BASE_URL_PROTOCOL + "api." + BASE_URL_DOMAIN;

}
