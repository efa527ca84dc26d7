/*
 * Downloads icon images in the background, turns them into textures and hands each one to a draw
 * call once it is ready, drawing a placeholder until then. getIcon keeps one future per URL in
 * pendingIcons, so a load starts once and later calls only poll it. loadTexture tries the URLs
 * from buildCandidateUrls in order and stops at the first one that decodes. Decoding runs in a
 * task passed to class_310.method_1551().execute, and decodeImage falls back from the native
 * decoder to ImageIO and then to SVG rasterization. A load that fails or yields nothing removes
 * its map entry, so a later call starts it again.
 */
package com.selvanor.ingmodrinth.client.render;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;
import com.selvanor.ingmodrinth.client.modrinth.ModrinthApiClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

public final class IconTextureCache {
    /**
     * Static, so the WebP reader is registered once for all instances; volatile lets the unlocked
     * first check in registerImageReaders see the write made under the lock.
     */
    private static volatile boolean imageReadersRegistered = false;

    private final ModrinthApiClient apiClient;
    /**
     * A completed, non-null future here acts as the cache entry; loads that end in null or an
     * error are removed so that the next getIcon call retries them.
     */
    private final Map<String, CompletableFuture<CachedIcon>> pendingIcons = new ConcurrentHashMap<>();

    public IconTextureCache(ModrinthApiClient apiClient) {
        this.apiClient = apiClient;
        registerImageReaders();
    }

    /**
     * The first call for a URL starts its load, and calls keep drawing the placeholder until the
     * load succeeds, so callers are expected to call this again on later frames.
     */
    public void drawIcon(class_332 context, String url, int x, int y, int size) {
        CachedIcon icon = getIcon(url);
        if (icon == null) {
            drawPlaceholder(context, x, y, size);
            return;
        }

        context.method_25302(
                class_10799.field_56883,
                icon.id(),
                x,
                y,
                0.0f,
                0.0f,
                size,
                size,
                icon.width(),
                icon.height(),
                icon.width(),
                icon.height()
        );
    }

    private CachedIcon getIcon(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }

        // computeIfAbsent starts at most one load per URL, and concurrent callers share the same
        // future.
        CompletableFuture<CachedIcon> future = pendingIcons.computeIfAbsent(url, this::loadTexture);
        // A future that is not finished yet returns null so the placeholder is drawn; loadTexture
        // already maps errors to null, so the exceptional check is a second guard.
        if (!future.isDone() || future.isCompletedExceptionally()) {
            return null;
        }

        CachedIcon icon = future.getNow(null);
        if (icon == null) {
            // The two-argument remove only drops the entry while it still maps to this exact
            // future, so a newer load started in between is kept.
            pendingIcons.remove(url, future);
        }
        return icon;
    }

    private CompletableFuture<CachedIcon> loadTexture(String originalUrl) {
        List<String> candidates = buildCandidateUrls(originalUrl);
        // Seeding the chain with a completed null makes the first candidate always run, and each
        // later stage passes an earlier icon straight through. With candidates [A?format=png, A],
        // A is downloaded only if the PNG variant fails.
        CompletableFuture<CachedIcon> chain = CompletableFuture.completedFuture(null);
        for (String candidate : candidates) {
            chain = chain.thenCompose(result -> {
                if (result != null) {
                    return CompletableFuture.completedFuture(result);
                }
                return tryLoadTexture(originalUrl, candidate);
            });
        }

        // If every candidate yields null, the entry is removed so a later call can try again.
        return chain.thenApply(result -> {
            if (result == null) {
                pendingIcons.remove(originalUrl);
            }
            return result;
        }).exceptionally(error -> {
            pendingIcons.remove(originalUrl);
            return null;
        });
    }

    private CompletableFuture<CachedIcon> tryLoadTexture(String originalUrl, String candidateUrl) {
        // Download errors for one candidate become null through the final exceptionally, so the
        // chain moves on to the next candidate instead of failing as a whole.
        return apiClient.downloadBytes(candidateUrl)
                .thenCompose(bytes -> {
                    CompletableFuture<CachedIcon> done = new CompletableFuture<>();
                    // Decoding and texture creation run inside this task, and done is completed
                    // from it; any Throwable there also becomes null.
                    class_310.method_1551().execute(() -> {
                        try {
                            class_1011 image = decodeImage(bytes, candidateUrl);
                            if (image == null) {
                                done.complete(null);
                                return;
                            }

                            int width = image.method_4307();
                            int height = image.method_4323();
                            // Both hashes go into the path, so different candidates of one URL get
                            // separate ids. For example, hashes 255 and 16 give
                            // modrinth_icons/ff_10. Negative hashes print as eight hex digits.
                            String texturePath = "modrinth_icons/" + Integer.toHexString(originalUrl.hashCode()) + "_" +
                                    Integer.toHexString(candidateUrl.hashCode());
                            class_2960 textureId = class_2960.method_60655("ingmodrinth", texturePath);
                            class_310.method_1551().method_1531().method_4616(
                                    textureId,
                                    new class_1043(() -> texturePath, image)
                            );

                            // Width and height are read before the image is passed to class_1043.
                            done.complete(new CachedIcon(textureId, width, height));
                        } catch (Throwable ignored) {
                            done.complete(null);
                        }
                    });
                    return done;
                })
                .exceptionally(error -> null);
    }

    /**
     * Returns null when no decoder produces an image; an IOException can still come from the gzip
     * or PNG streams, and tryLoadTexture catches it.
     */
    private class_1011 decodeImage(byte[] bytes, String candidateUrl) throws IOException {
        // First try Minecraft's native image decoder.
        try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes)) {
            class_1011 nativeImage = class_1011.method_4309(stream);
            if (nativeImage != null) {
                return nativeImage;
            }
        } catch (Throwable ignored) {
            // Continue into fallback decoders.
        }

        // Second, use ImageIO and readers registered by optional dependencies (e.g. WebP ImageIO plugin).
        try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes)) {
            BufferedImage bufferedImage = ImageIO.read(stream);
            if (bufferedImage != null) {
                // Each pixel's getRGB value, packed ARGB in the default colour model, is copied
                // one by one, so a 64×64 icon takes 4096 calls.
                class_1011 converted = new class_1011(bufferedImage.getWidth(), bufferedImage.getHeight(), true);
                for (int y = 0; y < bufferedImage.getHeight(); y++) {
                    for (int x = 0; x < bufferedImage.getWidth(); x++) {
                        converted.method_61941(x, y, bufferedImage.getRGB(x, y));
                    }
                }
                return converted;
            }
        } catch (Throwable ignored) {
            // Continue into SVG fallback.
        }

        // Final fallback: handle SVG bytes (plain or .svgz) and rasterize to PNG.
        byte[] svgBytes = extractSvgBytes(bytes, candidateUrl);
        // Null here means the bytes were neither SVG nor an .svgz URL's gzip payload.
        if (svgBytes == null) {
            return null;
        }

        // Null means Batik could not transcode the data; rasterizeSvg swallows the error.
        byte[] pngBytes = rasterizeSvg(svgBytes);
        if (pngBytes == null) {
            return null;
        }

        try (ByteArrayInputStream pngStream = new ByteArrayInputStream(pngBytes)) {
            return class_1011.method_4309(pngStream);
        }
    }

    private byte[] extractSvgBytes(byte[] bytes, String candidateUrl) throws IOException {
        if (looksLikeSvg(bytes)) {
            return bytes;
        }

        // The gzip attempt is only made when the URL mentions .svgz, compared case-insensitively;
        // other undecodable bytes end here with null.
        if (candidateUrl == null || !candidateUrl.toLowerCase().contains(".svgz")) {
            return null;
        }

        // The gunzipped bytes are not checked for SVG content; if they are not SVG, rasterizeSvg
        // returns null.
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return gzipInputStream.readAllBytes();
        }
    }

    private boolean looksLikeSvg(byte[] bytes) {
        // Only the first 256 bytes are read, trimmed and lowercased; an empty array gives an empty
        // string and false. Any XML prolog matches, so non-SVG XML reaches rasterizeSvg and ends
        // as null there.
        String text = new String(bytes, 0, Math.min(bytes.length, 256), StandardCharsets.UTF_8).trim().toLowerCase();
        return text.startsWith("<svg") || text.startsWith("<?xml");
    }

    private byte[] rasterizeSvg(byte[] svgBytes) throws IOException {
        try (ByteArrayInputStream svgStream = new ByteArrayInputStream(svgBytes);
             ByteArrayOutputStream pngStream = new ByteArrayOutputStream()) {
            PNGTranscoder transcoder = new PNGTranscoder();
            // These Batik hints stop external resources from loading and onload scripts from
            // running, and they restrict script origins during transcoding.
            transcoder.addTranscodingHint(PNGTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
            transcoder.addTranscodingHint(PNGTranscoder.KEY_EXECUTE_ONLOAD, Boolean.FALSE);
            transcoder.addTranscodingHint(PNGTranscoder.KEY_CONSTRAIN_SCRIPT_ORIGIN, Boolean.TRUE);
            transcoder.transcode(new TranscoderInput(svgStream), new TranscoderOutput(pngStream));
            // No width or height hint is set, so the PNG takes the size the SVG document declares.
            return pngStream.toByteArray();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void registerImageReaders() {
        if (imageReadersRegistered) {
            return;
        }

        // Double-checked locking on the class monitor keeps two constructors from registering at
        // the same time.
        synchronized (IconTextureCache.class) {
            if (imageReadersRegistered) {
                return;
            }

            try {
                IIORegistry registry = IIORegistry.getDefaultInstance();
                registry.registerServiceProvider(new WebPImageReaderSpi());
                // scanForPlugins also picks up any other ImageIO readers on the classpath.
                ImageIO.scanForPlugins();
            } catch (Throwable ignored) {
                // Registration failures are safe; we still have SVGZ/SVG fallback.
            }

            // The flag is set even when registration threw, so a failure is not retried; the
            // native and SVG paths still work.
            imageReadersRegistered = true;
        }
    }

    private List<String> buildCandidateUrls(String originalUrl) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (isModrinthCdnUrl(originalUrl)) {
            candidates.add(forcePngUrl(originalUrl));
        }
        candidates.add(originalUrl);
        if (!isModrinthCdnUrl(originalUrl)) {
            candidates.add(forcePngUrl(originalUrl));
        }

        // The checks use the lowercase copy, but replace is case-sensitive; for FORMAT=WEBP the
        // replace changes nothing, and the set drops the unchanged duplicate.
        String lower = originalUrl.toLowerCase();
        if (lower.contains(".webp")) {
            candidates.add(replaceExtension(originalUrl, ".webp", ".png"));
            candidates.add(replaceExtension(originalUrl, ".webp", ".jpg"));
        }
        if (lower.contains(".avif")) {
            candidates.add(replaceExtension(originalUrl, ".avif", ".png"));
            candidates.add(replaceExtension(originalUrl, ".avif", ".jpg"));
        }
        if (lower.contains("format=webp")) {
            candidates.add(originalUrl.replace("format=webp", "format=png"));
        }
        if (lower.contains("format=avif")) {
            candidates.add(originalUrl.replace("format=avif", "format=png"));
        }

        return new ArrayList<>(candidates);
    }

    private boolean isModrinthCdnUrl(String url) {
        String lower = url.toLowerCase();
        return lower.contains("cdn.modrinth.com") || lower.contains("staging-cdn.modrinth.com");
    }

    /**
     * a.png becomes a.png?format=png; a?format=webp&w=64 becomes a?format=png&w=64; a?w=64 becomes
     * a?w=64&format=png. The regex is case-insensitive and rewrites every format= value.
     */
    private String forcePngUrl(String url) {
        if (!url.contains("?")) {
            return url + "?format=png";
        }

        if (url.toLowerCase().contains("format=")) {
            return url.replaceAll("(?i)format=[^&]+", "format=png");
        }

        return url + "&format=png";
    }

    /**
     * Only the path before ? is tested, case-insensitively, and the query is kept, so
     * x/icon.WEBP?v=2 with .webp to .png becomes x/icon.png?v=2. A URL whose path does not end in
     * from comes back unchanged.
     */
    private String replaceExtension(String url, String from, String to) {
        int queryIndex = url.indexOf('?');
        String path = queryIndex >= 0 ? url.substring(0, queryIndex) : url;
        String query = queryIndex >= 0 ? url.substring(queryIndex) : "";

        if (!path.toLowerCase().endsWith(from)) {
            return url;
        }

        return path.substring(0, path.length() - from.length()) + to + query;
    }

    /**
     * Three rectangles inset 0, 1 and 4 pixels from each edge, in opaque ARGB colours; at size 8
     * or less the innermost has no positive area.
     */
    private void drawPlaceholder(class_332 context, int x, int y, int size) {
        int border = 0xFF5F6770;
        int background = 0xFF262B31;
        int inner = 0xFF3A424C;

        context.method_25294(x, y, x + size, y + size, border);
        context.method_25294(x + 1, y + 1, x + size - 1, y + size - 1, background);
        context.method_25294(x + 4, y + 4, x + size - 4, y + size - 4, inner);
    }

    /**
     * The texture id plus the source image's pixel size.
     */
    private record CachedIcon(class_2960 id, int width, int height) {
    }
}
