// Minecraft server stand-in: loads the plug-in that plugin.yml names and runs typed commands through it
package stubs;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class MinecraftServer implements Server, PluginManager {
	List<Listener> listeners = new ArrayList<Listener>();
	Map<String, Map<String, List<String>>> commands;
	public JavaPlugin plugin;

	public MinecraftServer(ClassLoader loader) throws Exception {
		new File("plugins").mkdir();
		Map description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		commands = (Map) description.get("commands");
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance();
		plugin.init(this, new PluginDescriptionFile((String) description.get("version")));
		plugin.onEnable();
	}

	public PluginManager getPluginManager() {
		return this;
	}

	/**
	 * The plugin argument is ignored.
	 */
	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.add(listener);
	}

	// What a player with these permissions is told on typing the command
	public List<String> type(String permissions, String line) throws Exception {
		final List<String> held = Arrays.asList(permissions.split(","));
		final List<String> told = new ArrayList<String>();
		Player player = new Player() {
			public boolean isOp() {
				return held.contains("op");
			}

			public boolean hasPermission(String permission) {
				return isOp() || held.contains(permission);
			}

			public void sendMessage(String message) {
				told.add(message);
			}
		};
		PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
		// Every public @EventHandler method gets the event, whatever its parameter type and in no
		// set order; Bukkit matches handlers by event type.
		for (Listener listener : listeners)
			for (Method method : listener.getClass().getMethods())
				if (method.isAnnotationPresent(EventHandler.class))
					method.invoke(listener, event);
		String[] words = line.substring(1).split(" ");
		// The result of onCommand is ignored, whereas Bukkit sends the command's usage message
		// when it returns false.
		for (String name : commands.keySet())
			if (!event.isCancelled() && (name.equalsIgnoreCase(words[0]) || commands.get(name).get("aliases").contains(words[0].toLowerCase())))
				plugin.onCommand(player, new Command(name) {
				}, words[0], Arrays.copyOfRange(words, 1, words.length));
		return told;
	}

	// args[0]: the plug-in's jar; input lines: <permissions> /<command...>
	public static void main(String[] args) throws Exception {
		MinecraftServer server = new MinecraftServer(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, MinecraftServer.class.getClassLoader()));
		Scanner in = new Scanner(System.in);
		while (in.hasNextLine()) {
			String[] parts = in.nextLine().trim().split(" ", 2);
			if (parts.length == 2)
				for (String message : server.type(parts[0], parts[1]))
					System.out.println(message);
		}
		server.plugin.onDisable();
	}
}
