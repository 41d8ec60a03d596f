/*
 * Gson target for the about reply. The text is read from data.about, and data stays null when the
 * reply lacks it.
 */
package com.pelremex.geoapteka.data.network.responses;

public class AboutUsResponse extends BaseResponse {
    protected AboutUsData data;

    public AboutUsResponse() {
    }

    public AboutUsData getData() {
        return data;
    }

    public class AboutUsData {
        private String about;

        public String getAbout() {
            return about;
        }
    }
}
