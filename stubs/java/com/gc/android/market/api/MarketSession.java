/*
 * Each append() queues a Runnable that makes its own HTTP GET and parses the JSON, unlike the real
 * session, which sends the whole batch as one request; flush() copies and clears the queue before
 * running it, so requests appended from a callback wait for the next flush.
 */
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unofficial Android Market API's session (com.gc.android.market.api.MarketSession),
 * with the members the app calls. Requests are queued by append() and sent by flush(), each answer
 * going to its callback on the calling thread. The market is the stub server's small app list:
 * GET http://market.example/api/apps?q=&lt;query&gt;&amp;start=&lt;n&gt;&amp;count=&lt;n&gt; answers
 * {"apps":[{"id","packageName","title","creator","description"}]}, and
 * GET http://market.example/api/image?appId=&lt;id&gt;&amp;usage=ICON&amp;imageId=&lt;n&gt; an icon's PNG.
 * A failed request throws a RuntimeException out of flush(), as a failed market request does.
 */
public class MarketSession {

    private static final String MARKET_URL = "http://market.example/api/";

    /** Receives the answer to one request. */
    public interface Callback<T> {

        void onResult(Market.ResponseContext context, T response);
    }

    /**
     * The app may fill this context, but no request here sends it.
     */
    private final Market.RequestContext.Builder context = Market.RequestContext.newBuilder();

    private final List<Runnable> requests = new ArrayList<Runnable>();

    private String authSubToken;

    public void setAuthSubToken(String authSubToken) {
        this.authSubToken = authSubToken;
    }

    public Market.RequestContext.Builder getContext() {
        return context;
    }

    public void append(final Market.AppsRequest request, final Callback<Market.AppsResponse> callback) {
        requests.add(new Runnable() {
            @Override
            public void run() {
                byte[] body = fetch("apps?q=" + URLEncoder.encode(request.getQuery(), StandardCharsets.UTF_8)
                        + "&start=" + request.getStartIndex() + "&count=" + request.getEntriesCount());
                List<Market.App> apps = new ArrayList<Market.App>();
                for (JsonElement element : JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("apps")) {
                    JsonObject app = element.getAsJsonObject();
                    apps.add(new Market.App(app.get("id").getAsString(), app.get("title").getAsString(),
                            app.get("creator").getAsString(), new Market.App.ExtendedInfo(
                                    request.getWithExtendedInfo() ? app.get("description").getAsString() : "")));
                }
                callback.onResult(new Market.ResponseContext(), new Market.AppsResponse(apps));
            }
        });
    }

    public void append(final Market.GetImageRequest request, final Callback<Market.GetImageResponse> callback) {
        requests.add(new Runnable() {
            @Override
            public void run() {
                byte[] png = fetch("image?appId=" + URLEncoder.encode(request.getAppId(), StandardCharsets.UTF_8)
                        + "&usage=" + request.getImageUsage() + "&imageId=" + request.getImageId());
                callback.onResult(new Market.ResponseContext(), new Market.GetImageResponse(ByteString.copyFrom(png)));
            }
        });
    }

    /**
     * Sends the queued requests in order.
     */
    public void flush() {
        List<Runnable> queued = new ArrayList<Runnable>(requests);
        requests.clear();
        for (Runnable request : queued) {
            request.run();
        }
    }

    private byte[] fetch(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(MARKET_URL + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Authorization", "GoogleLogin auth=" + authSubToken);
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new RuntimeException("Market request failed: " + path, e);
        }
    }
}
