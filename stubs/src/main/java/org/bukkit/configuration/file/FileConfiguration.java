// 替身（stand-in）：内存中的配置树，实现插件用到的读写方法；点号路径进入嵌套区段。
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration {

    protected Map<String, Object> map = new LinkedHashMap<>();
    protected FileConfiguration defaults;
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    public FileConfigurationOptions options() { return options; }

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    public abstract String saveToString();

    /** 读取点号路径上的值；本配置中没有时取默认配置中的值 */
    public Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public boolean isString(String path) { return get(path) instanceof String; }

    public boolean isConfigurationSection(String path) { return get(path) instanceof Map; }

    public ConfigurationSection getConfigurationSection(String path) {
        if (!(get(path) instanceof Map<?, ?> section)) return null;
        // The section ignores deep and lists only direct keys, so {b: {c: 1}} gives [b], while
        // Bukkit's getKeys(true) gives [b, b.c].
        return deep -> {
            LinkedHashSet<String> keys = new LinkedHashSet<>();
            section.keySet().forEach(key -> keys.add(String.valueOf(key)));
            return keys;
        };
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null && !(value instanceof Map || value instanceof List)) list.add(value.toString());
            }
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value instanceof Map<?, ?> entry) list.add(entry);
            }
        }
        return list;
    }

    /** 写入点号路径，缺少的区段会被创建；value 为 null 时删除该键 */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < keys.length - 1; i++) {
            // Deleting still creates missing parent sections, so set("a.b", null) on an empty
            // config leaves a: {}, while Bukkit returns without creating them.
            section = (Map<String, Object>) section.compute(keys[i],
                    (k, old) -> old instanceof Map ? old : new LinkedHashMap<String, Object>());
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** 要写出的数据：copyDefaults 时把默认配置合并进来，已有的值优先 */
    protected Map<String, Object> dataToSave() {
        return options.copyDefaults() && defaults != null ? merge(defaults.map, map) : map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> over) {
        Map<String, Object> out = new LinkedHashMap<>(base);
        over.forEach((key, value) -> out.put(key, value instanceof Map && out.get(key) instanceof Map
                ? merge((Map<String, Object>) out.get(key), (Map<String, Object>) value) : value));
        return out;
    }
}
