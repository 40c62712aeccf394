/*
 * Holds the device identity and server endpoint, and reports the card reader's environment to that
 * server over HTTPS. The constructor reads id, model, manufacturer and release version from
 * DeviceUtils and keeps the SwipeHandler. Both commitServer variants build a name/value list,
 * including the comma-joined string from getStatus(), and pass it to postEnvelope, which discards
 * any response or failure. setHost and setPort take effect on the next commitServer call; a null
 * or empty host means nothing is sent.
 */
package com.symevan;

import android.content.Context;

import com.symevan.utils.DeviceUtils;
import com.symevan.utils.NetUtils;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public final class AppContext {
    private SwipeHandler swipeHandler;
    /**
     * Default endpoint; the port is used together with the https scheme in postEnvelope.
     */
    private String host = "203.0.113.10";
    private int port = 443;
    private String mobileId = null;
    private String model = null;
    private String manufacturer = null;
    private String releaseVersion = null;

    public AppContext(Context context, SwipeHandler swipehandler) {
        this.mobileId = DeviceUtils.getDeviceId(context);
        this.model = DeviceUtils.getModel();
        this.manufacturer = DeviceUtils.getManufacturer();
        this.releaseVersion = DeviceUtils.getReleaseVersion();
        this.swipeHandler = swipehandler;
    }

    public final String getHost() {
        return host;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final int getPort() {
        return port;
    }

    public final void setPort(int port) {
        this.port = port;
    }

    public final String getMobileId() {
        return mobileId;
    }

    public final void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public final String getModel() {
        return model;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    public final String getManufacturer() {
        return manufacturer;
    }

    public final void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public final String getReleaseVersion() {
        return releaseVersion;
    }

    public final void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    /**
     * Sends only when the reader is writable or readable; otherwise it returns without any
     * request. The server's reply is not used.
     */
    public final void commitServer() {
        if (!swipeHandler.isWritable() && !swipeHandler.isReadable()) return;
        List nvps = new ArrayList();
        nvps.add(new BasicNameValuePair("type", "senv"));
        nvps.add(new BasicNameValuePair("mobileId", this.mobileId));
        nvps.add(new BasicNameValuePair("model", this.model));
        nvps.add(new BasicNameValuePair("manufacturer", this.manufacturer));
        nvps.add(new BasicNameValuePair("releaseVersion", this.releaseVersion));
        nvps.add(new BasicNameValuePair("status", getStatus()));
        nvps.add(new BasicNameValuePair(
                "powerFreq", Integer.toString(swipeHandler.getPowerFrequency())));
        nvps.add(new BasicNameValuePair("powerChannel", Integer
                .toString(swipeHandler.getPowerChannel())));
        nvps.add(new BasicNameValuePair("defaultSignal", Short.toString(swipeHandler
                .getDefaultCommandSignal())));
        nvps.add(new BasicNameValuePair("otherSignal", Short.toString(swipeHandler
                .getOtherCommandSignal())));
        nvps.add(new BasicNameValuePair("sampleRate", Integer.toString(swipeHandler
                .getSampleRate())));
        postEnvelope(nvps);
    }

    /**
     * Returns the response, or null when the host is null or empty or when any exception occurs
     * during the request.
     */
    private String postEnvelope(List nvps) {
        String result = null;
        try {
            if (host == null || "".equals(host))
                return null;
            result = NetUtils.getString("https", host, port, "/service/common/envapi.jsp", nvps);
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Field order is model, manufacturer, release, frequency, channel, the two command signals,
     * sample rate, and a readable flag. Both signals become 0 when the reader is not writable;
     * e.g. read-only, frequency 5, channel 2 and rate 44100 give "M,X,9,5,2,0,0,44100,1". A null
     * field is appended as "null".
     */
    public final String getStatus() {
        StringBuffer sb = new StringBuffer();
        sb.append(getModel());
        sb.append(",");
        sb.append(getManufacturer());
        sb.append(",");
        sb.append(getReleaseVersion());
        sb.append(",");
        sb.append(swipeHandler.getPowerFrequency());
        sb.append(",");
        sb.append(swipeHandler.getPowerChannel());
        if (swipeHandler.isWritable()) {
            sb.append(",");
            sb.append(swipeHandler.getDefaultCommandSignal());
            sb.append(",");
            sb.append(swipeHandler.getOtherCommandSignal());
        } else {
            sb.append(",0");
            sb.append(",0");
        }
        sb.append(",");
        sb.append(swipeHandler.getSampleRate());
        if (swipeHandler.isReadable())
            sb.append(",1");
        else
            sb.append(",0");
        return sb.toString();
    }

    /**
     * Cardtype 2 is sent even when the reader is neither readable nor writable. It prefixes model
     * and manufacturer with ".", tags the release with "(BLE)" and sends zeros for the hardware
     * fields. The status field still comes from getStatus() and holds the handler's real values.
     */
    public final void commitServer(int cardtype) {
        if (!swipeHandler.isWritable() && !swipeHandler.isReadable() && cardtype != 2)
            return;
        List nvps = new ArrayList();
        nvps.add(new BasicNameValuePair("type", "senv"));
        nvps.add(new BasicNameValuePair("mobileId", this.mobileId));
        if (cardtype == 2) {
            nvps.add(new BasicNameValuePair("model", "." + this.model));
            nvps.add(new BasicNameValuePair("manufacturer", "." + this.manufacturer));
            nvps.add(new BasicNameValuePair("releaseVersion", this.releaseVersion + "(BLE)"));
        } else {
            nvps.add(new BasicNameValuePair("model", this.model));
            nvps.add(new BasicNameValuePair("manufacturer", this.manufacturer));

            // Past the guard with a cardtype other than 2, the reader is readable or writable, so
            // this else branch means read-only.
            if (swipeHandler.isWritable())
                nvps.add(new BasicNameValuePair("releaseVersion", this.releaseVersion + "(R/W)"));
            else
                nvps.add(new BasicNameValuePair("releaseVersion", this.releaseVersion + "(R)"));
        }
        nvps.add(new BasicNameValuePair("status", getStatus()));
        if (cardtype == 2) {
            nvps.add(new BasicNameValuePair("powerFreq", Integer.toString(0)));
            nvps.add(new BasicNameValuePair("powerChannel", Integer.toString(0)));
            nvps.add(new BasicNameValuePair("defaultSignal", Short.toString((short) 0)));
            nvps.add(new BasicNameValuePair("otherSignal", Short.toString((short) 0)));
            nvps.add(new BasicNameValuePair("sampleRate", Integer.toString(0)));
        } else {
            nvps.add(new BasicNameValuePair(
                    "powerFreq", Integer.toString(swipeHandler.getPowerFrequency())));
            nvps.add(new BasicNameValuePair("powerChannel", Integer
                    .toString(swipeHandler.getPowerChannel())));
            nvps.add(new BasicNameValuePair("defaultSignal", Short.toString(swipeHandler
                    .getDefaultCommandSignal())));
            nvps.add(new BasicNameValuePair("otherSignal", Short.toString(swipeHandler
                    .getOtherCommandSignal())));
            nvps.add(new BasicNameValuePair("sampleRate", Integer.toString(swipeHandler
                    .getSampleRate())));
        }
        postEnvelope(nvps);
    }
}
