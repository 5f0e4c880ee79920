/*
 * Stand-in routes for the hosts the platform layer calls (settings in brackets, read where the app
 * builds the URL): the update file (standin.update.url = <base>/app/update.json), the log upload
 * bucket (standin.upload.url = <base>/upload/), the reachability probe (standin.reachability.url =
 * <base>/reachability) and the weather service (standin.weather.url = <base>/weather/all).
 * The update file holds the latest published release, at first the release the app itself is
 * (versionCode 10701); a PUT publishes another. Uploaded files are kept by name and can be read
 * back. The weather service answers with the last reading PUT to it, or with an errCode while it
 * has none.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformRoutes {

    private static volatile String release = "{\"versionCode\":10701,\"versionName\":\"1.7.1\","
            + "\"newFeature\":\"\",\"fileSize\":\"\",\"apkUrl\":\"\"}";
    private static volatile String weather;
    /** Uploaded files by name. */
    public static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    private PlatformRoutes() {
    }

    static void install(HttpServer s) {
        StandInServer.route(s, "/app/update.json", PlatformRoutes::update);
        StandInServer.route(s, "/upload/", PlatformRoutes::upload);
        StandInServer.route(s, "/reachability", e -> StandInServer.send(e, 200, "{}"));
        StandInServer.route(s, "/weather/all", PlatformRoutes::weather);
    }

    private static void update(HttpExchange e) throws IOException {
        if ("PUT".equals(e.getRequestMethod())) {
            release = StandInServer.body(e);
        }
        StandInServer.send(e, 200, release);
    }

    private static void upload(HttpExchange e) throws IOException {
        String name = e.getRequestURI().getPath().substring("/upload/".length());
        if ("PUT".equals(e.getRequestMethod())) {
            uploads.put(name, StandInServer.body(e).getBytes(StandardCharsets.UTF_8));
            StandInServer.send(e, 200, "");
        } else if (uploads.containsKey(name)) {
            StandInServer.send(e, 200, new String(uploads.get(name), StandardCharsets.UTF_8));
        } else {
            StandInServer.send(e, 404, "");
        }
    }

    private static void weather(HttpExchange e) throws IOException {
        if ("PUT".equals(e.getRequestMethod())) {
            weather = StandInServer.body(e);
        }
        StandInServer.send(e, 200, weather != null ? weather : "{\"errCode\":\"no reading\"}");
    }
}
