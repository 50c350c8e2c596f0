/*
 * Stand-in for the maker's configuration parser (com.ssd.ssdconfigsparser): the project
 * settings in assets/am_project.txt.
 */
package com.ssd.ssdconfigsparser;

import android.content.Context;

import com.ssd.utils.AssetsUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProjectParser {

    private static final String AM_PROJECT = "am_project.txt";

    private static volatile ProjectParser instance;

    private final JSONObject project;

    private ProjectParser(JSONObject project) {
        this.project = project;
    }

    /**
     * Parses the file on the first call that succeeds; a missing file or bad JSON throws and is
     * read again on the next call.
     */
    public static ProjectParser getInstance(Context context) throws IOException, JSONException {
        if (instance == null) {
            synchronized (ProjectParser.class) {
                if (instance == null) {
                    instance = new ProjectParser(new JSONObject(AssetsUtils.getAllFileData(context, AM_PROJECT)));
                }
            }
        }
        return instance;
    }

    public boolean getDisableAutoInterstitial() {
        return project.optBoolean("disable_auto_interstitial");
    }

    public boolean getCrossAd() {
        return project.optBoolean("cross_ad");
    }

    public String getVerticalBannerPosition() {
        return project.optString("vertical_banner_position");
    }

    public String getHorizontalBannerPosition() {
        return project.optString("horizontal_banner_position");
    }
}
