/*
 * Plain Java classes stand in for generated messages: each builder fills and returns one instance,
 * so build() gives the same object every time and later setter calls change it, unlike a generated
 * builder, whose built message never changes.
 */
package com.gc.android.market.api.model;

import com.google.protobuf.ByteString;

import java.util.List;

/**
 * Stand-in for the unofficial Android Market API's protobuf messages
 * (com.gc.android.market.api.model.Market), with the messages and members the app uses, as plain
 * classes. Image data is a real protobuf ByteString.
 */
public final class Market {

    private Market() {
    }

    /** What a session tells the market about the device. */
    public static final class RequestContext {

        private RequestContext() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Unlike a generated builder, this one has no build(); the android id it keeps is read
         * nowhere.
         */
        public static final class Builder {

            private String androidId;

            public Builder setAndroidId(String androidId) {
                this.androidId = androidId;
                return this;
            }
        }
    }

    /** What the market tells about an answer. */
    public static final class ResponseContext {
    }

    /** A search for apps: a query ("pname:<package>" for one package), a page and its size. */
    public static final class AppsRequest {

        private String query = "";

        private int startIndex;

        private int entriesCount = 10;

        private boolean withExtendedInfo;

        private AppsRequest() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getQuery() {
            return query;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEntriesCount() {
            return entriesCount;
        }

        public boolean getWithExtendedInfo() {
            return withExtendedInfo;
        }

        public static final class Builder {

            private final AppsRequest request = new AppsRequest();

            public Builder setQuery(String query) {
                request.query = query;
                return this;
            }

            public Builder setStartIndex(int startIndex) {
                request.startIndex = startIndex;
                return this;
            }

            public Builder setEntriesCount(int entriesCount) {
                request.entriesCount = entriesCount;
                return this;
            }

            public Builder setWithExtendedInfo(boolean withExtendedInfo) {
                request.withExtendedInfo = withExtendedInfo;
                return this;
            }

            public AppsRequest build() {
                return request;
            }
        }
    }

    /** The apps a search found. */
    public static final class AppsResponse {

        private final List<App> appList;

        public AppsResponse(List<App> appList) {
            this.appList = appList;
        }

        public List<App> getAppList() {
            return appList;
        }
    }

    /** An app of the market. */
    public static final class App {

        private final String id;

        private final String title;

        private final String creator;

        private final ExtendedInfo extendedInfo;

        public App(String id, String title, String creator, ExtendedInfo extendedInfo) {
            this.id = id;
            this.title = title;
            this.creator = creator;
            this.extendedInfo = extendedInfo;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getCreator() {
            return creator;
        }

        public ExtendedInfo getExtendedInfo() {
            return extendedInfo;
        }

        public static final class ExtendedInfo {

            private final String description;

            public ExtendedInfo(String description) {
                this.description = description;
            }

            public String getDescription() {
                return description;
            }
        }
    }

    /** A request for one of an app's images. */
    public static final class GetImageRequest {

        /**
         * Only ICON is defined here, unlike the real message, which has further usages such as
         * SCREENSHOT.
         */
        public enum AppImageUsage {
            ICON
        }

        private String appId = "";

        private AppImageUsage imageUsage = AppImageUsage.ICON;

        private String imageId = "";

        private GetImageRequest() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getAppId() {
            return appId;
        }

        public AppImageUsage getImageUsage() {
            return imageUsage;
        }

        public String getImageId() {
            return imageId;
        }

        public static final class Builder {

            private final GetImageRequest request = new GetImageRequest();

            public Builder setAppId(String appId) {
                request.appId = appId;
                return this;
            }

            public Builder setImageUsage(AppImageUsage imageUsage) {
                request.imageUsage = imageUsage;
                return this;
            }

            public Builder setImageId(String imageId) {
                request.imageId = imageId;
                return this;
            }

            public GetImageRequest build() {
                return request;
            }
        }
    }

    /** The bytes of an image. */
    public static final class GetImageResponse {

        private final ByteString imageData;

        public GetImageResponse(ByteString imageData) {
            this.imageData = imageData;
        }

        public ByteString getImageData() {
            return imageData;
        }
    }
}
