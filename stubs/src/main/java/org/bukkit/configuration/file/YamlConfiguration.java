/*
 * Stand-in, not shipped: Bukkit's YamlConfiguration, reading a YAML file with SnakeYAML. getBoolean
 * (declared on MemorySection in the real API) walks a dotted path and answers the default unless the
 * value there is a boolean. A file that cannot be read or parsed gives an empty configuration.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration {

    private final Map<?, ?> root;

    private YamlConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        Object data = null;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            data = new Yaml().load(in);
        } catch (IOException | YAMLException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return new YamlConfiguration(data instanceof Map ? (Map<?, ?>) data : Map.of());
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value instanceof Boolean ? (Boolean) value : def;
    }
}
