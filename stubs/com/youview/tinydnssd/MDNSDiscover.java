/*
 * Stand-in for tinydnssd's MDNSDiscover (not served by any registry): only the result type that
 * MeshService reads, one resolved DNS-SD service with its SRV and TXT records. DiscoverResolver
 * fills it from jmdns.
 */
package com.youview.tinydnssd;

import java.util.HashMap;
import java.util.Map;

public class MDNSDiscover {

    public static class Result {
        public final SRV srv = new SRV();
        public final TXT txt = new TXT();
    }

    public static class SRV {
        public String fqdn;
        public String target;
        public int port;
    }

    public static class TXT {
        public final Map<String, String> dict = new HashMap<>();
    }
}
