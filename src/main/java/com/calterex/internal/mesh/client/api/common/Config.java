/*
 * Process-wide settings of the mesh REST client: the channel REST calls go through and, per
 * server component, the address set by MeshService.setRestParams. getAUTHServerUrl builds the
 * authentication server's base URL from those parts.
 */
package com.calterex.internal.mesh.client.api.common;

public final class Config {

    /** Where REST calls go: the cloud or a gateway on the local network. */
    public enum Channel {CLOUD, GATEWAY}

    /** Same constants, in the same order, as MeshService.ServerComponent. */
    public enum ServerComponent {CNC, CONFIG, AUTH}

    private static Channel channel = Channel.CLOUD;
    private static final String[] serverUrls = new String[ServerComponent.values().length];

    private Config() {
    }

    public static synchronized void setChannel(Channel newChannel) {
        channel = newChannel;
    }

    /** Stores "uriScheme://host:port/basePath" for the component, e.g. https://gw.local:443/csrmesh/security. */
    public static synchronized void setServerInfo(ServerComponent component, String uriScheme, String host, String port, String basePath) {
        String path = basePath.startsWith("/") ? basePath : "/" + basePath;
        serverUrls[component.ordinal()] = uriScheme + "://" + host + ":" + port + path;
    }

    public static synchronized String getAUTHServerUrl() {
        return serverUrls[ServerComponent.AUTH.ordinal()];
    }
}
