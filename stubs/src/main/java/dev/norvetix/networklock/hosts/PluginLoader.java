/*
 * Stand-in host, not shipped: the class loader a host loads the plug-in jar in. It asks the host's
 * own loader first, as the servers do, and can hide whole packages from the plug-in (the spigot mode
 * hides the Paper profile API this way).
 */
package dev.norvetix.networklock.hosts;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

/**
 * The plug-in's class loader.
 */
public final class PluginLoader extends URLClassLoader {

    private final List<String> hidden;

    public PluginLoader(Path plugin, List<String> hiddenPackages) throws MalformedURLException {
        super(new URL[]{plugin.toUri().toURL()}, PluginLoader.class.getClassLoader());
        this.hidden = hiddenPackages;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : hidden) {
            if (name.startsWith(prefix)) {
                throw new ClassNotFoundException(name);
            }
        }
        return super.loadClass(name, resolve);
    }

    /** The text of a file in the plug-in jar itself, e.g. its descriptor. */
    public String read(String path) throws IOException {
        URL url = findResource(path);
        if (url == null) {
            throw new IOException("the plug-in jar has no " + path);
        }
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
