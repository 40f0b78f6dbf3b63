/*
 * Network helpers for the app. A hex-and-XOR decoder turns embedded strings into text, two
 * builders form the game page and site-root URLs from decoded pieces, and fetch performs a
 * blocking HTTP GET that returns the body only on status 200. The static initializer asks the JVM
 * to prefer IPv4 as soon as the class loads.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class NetUtil {

    static {
        try { System.setProperty("java.net.preferIPv4Stack", "true"); }
        catch (Exception e) { /* best effort */ }
    }

    // Decodifica una cadena hexadecimal cuyos bytes van enmascarados con XOR 0x5a.
    public static String decode(String hex) {
        // Each byte comes from two hex digits, so an odd-length input ignores its last digit and a
        // non-hex pair throws NumberFormatException. Example: the pair ff gives 0xff ^ 0x5a =
        // 0xa5.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int v = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            b[i] = (byte) (v ^ 0x5a);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    public static String gameUrl() {
        // gameUrl is exactly probeUrl followed by game.php, since both start from the same decoded
        // host and suffix.
        return "https://" + decode("3b292e28353335743e2f39313e34297435283d")
                + decode("75") + "game.php";
    }

    // Raiz del sitio del juego; sirve para saber si el servidor responde.
    public static String probeUrl() {
        return "https://" + decode("3b292e28353335743e2f39313e34297435283d")
                + decode("75");
    }

    /**
     * This blocks the calling thread, so it has to run off the main thread. It returns null for
     * any status other than 200 and throws IOException on network failure.
     */
    public static String fetch(String u, String cookie, int readTimeout)
            throws IOException {
        URL url = new URL(u);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(15000);
            // The connect timeout is fixed at 15 s, while the read timeout comes from the caller;
            // 0 means no read timeout.
            c.setReadTimeout(readTimeout);
            c.setInstanceFollowRedirects(true);
            c.setUseCaches(false);
            if (cookie != null && !cookie.isEmpty())
                c.setRequestProperty("Cookie", cookie);
            int code = c.getResponseCode();
            if (code != 200) return null;
            InputStream is = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // disconnect runs on every exit path, including the early null return and thrown
            // exceptions.
            c.disconnect();
        }
    }
}
