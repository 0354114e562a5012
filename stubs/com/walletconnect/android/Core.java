// Stand-in for the WalletConnect Android core SDK (com.walletconnect:android-core), which can't run on this host:
// the core models WcModule uses.
package com.walletconnect.android;

import java.util.List;

public final class Core {
    public static final class Model {
        /**
         * These models have no equals, hashCode or toString, unlike the SDK's Kotlin data classes,
         * so two models holding equal values still compare unequal.
         */
        public static final class AppMetaData {
            private final String name, description, url, redirect, appLink, verifyUrl;
            private final List<String> icons;
            private final boolean linkMode;

            public AppMetaData(String name, String description, String url, List<String> icons, String redirect,
                               String appLink, boolean linkMode, String verifyUrl) {
                this.name = name;
                this.description = description;
                this.url = url;
                this.icons = icons;
                this.redirect = redirect;
                this.appLink = appLink;
                this.linkMode = linkMode;
                this.verifyUrl = verifyUrl;
            }

            public String getName() { return name; }
            public String getDescription() { return description; }
            public String getUrl() { return url; }
            public List<String> getIcons() { return icons; }
            public String getRedirect() { return redirect; }
            public String getAppLink() { return appLink; }
            public boolean getLinkMode() { return linkMode; }
            public String getVerifyUrl() { return verifyUrl; }
        }

        public static final class Pairing {
            private final String topic, relayProtocol, uri;
            private final long expiry;

            public Pairing(String topic, long expiry, String relayProtocol, String uri) {
                this.topic = topic;
                this.expiry = expiry;
                this.relayProtocol = relayProtocol;
                this.uri = uri;
            }

            public String getTopic() { return topic; }
            public long getExpiry() { return expiry; }
            public String getRelayProtocol() { return relayProtocol; }
            public String getUri() { return uri; }
        }

        public static final class Error {
            public final Throwable throwable;

            public Error(Throwable throwable) {
                this.throwable = throwable;
            }
        }
    }
}
