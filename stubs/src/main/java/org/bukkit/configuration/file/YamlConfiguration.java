// Bukkit API stand-in; YAML by SnakeYAML
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration implements ConfigurationSection {
	Map<String, Object> map;

	public YamlConfiguration() {
		this(new LinkedHashMap<String, Object>());
	}

	YamlConfiguration(Map<String, Object> map) {
		this.map = map;
	}

	/**
	 * A parse error escapes as an unchecked SnakeYAML exception, and a non-map top level escapes
	 * as ClassCastException, whereas Bukkit throws InvalidConfigurationException.
	 */
	public void load(File file) throws IOException {
		Map<String, Object> loaded = new Yaml().load(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		map = loaded == null ? new LinkedHashMap<String, Object>() : loaded;
	}

	/**
	 * Unlike Bukkit, missing parent folders are not created, so the write fails without them.
	 */
	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Files.write(file.toPath(), new Yaml(options).dump(map).getBytes("UTF-8"));
	}

	public void set(String path, Object value) {
		int dot = path.lastIndexOf('.');
		Object section = dot < 0 ? map : get(path.substring(0, dot));
		if (!(section instanceof Map)) {
			if (value == null)
				return;
			set(path.substring(0, dot), section = new LinkedHashMap<String, Object>());
		}
		if (value == null)
			((Map<String, Object>) section).remove(path.substring(dot + 1));
		else
			((Map<String, Object>) section).put(path.substring(dot + 1), value);
	}

	Object get(String path) {
		Object value = map;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map))
				return null;
			value = ((Map<String, Object>) value).get(key);
		}
		return value;
	}

	public String getString(String path) {
		return isSet(path) ? get(path).toString() : null;
	}

	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof Map ? new YamlConfiguration((Map<String, Object>) value) : null;
	}

	public Set<String> getKeys(boolean deep) {
		Set<String> keys = new LinkedHashSet<String>();
		for (String key : map.keySet()) {
			keys.add(key);
			if (deep && map.get(key) instanceof Map)
				for (String child : getConfigurationSection(key).getKeys(true))
					keys.add(key + "." + child);
		}
		return keys;
	}

	public boolean isSet(String path) {
		return get(path) != null;
	}
}
