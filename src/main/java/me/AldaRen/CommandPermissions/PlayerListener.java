/*
 * Enforces the configured command locks on every command a player types, before the server runs
 * it. Each event rebuilds the list of locked commands from the plugin's live "commands" section
 * and tests the raw message. If no lock blocks it, the message is tested again with any namespace
 * prefix removed from its first word. A lock whose permission the player lacks cancels the event
 * and sends that lock's message in red.
 */
package me.AldaRen.CommandPermissions;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class PlayerListener implements Listener {
	final CommandPermissions plugin;

	public PlayerListener(CommandPermissions plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent e) {
		Player p = e.getPlayer();
		ConfigurationSection commands = plugin.yamlConfiguration.getConfigurationSection("commands");
		if (commands == null)
			return;
		List<String> locked = new ArrayList<String>();
		// getKeys(true) returns full nested paths, so the key "/plugins.permission" yields the
		// locked command "/plugins".
		for (String key : commands.getKeys(true)) {
			if (key.endsWith(".permission") && commands.isSet(key))
				locked.add(key.substring(0, key.length() - ".permission".length()));
		}
		String message = e.getMessage();
		if (checkLocks(e, p, message, locked))
			return;
		String unqualified = stripNamespace(message);
		if (!unqualified.equals(message))
			checkLocks(e, p, unqualified, locked);
	}

	private boolean checkLocks(PlayerCommandPreprocessEvent e, Player p, String message, List<String> locked) {
		// Every prefix of the typed command is checked against the locked commands, ignoring case
		for (int i = 1; i <= message.length(); i++) {
			for (String command : locked) {
				// Each prefix length is paired only with locks of exactly that length, so shorter
				// locks are tested first and the first one the player lacks wins.
				if (command.length() == i && message.regionMatches(true, 0, command, 0, i)) {
					String permission = plugin.yamlConfiguration.getString("commands." + command + ".permission");
					if (!p.hasPermission(permission)) {
						e.setCancelled(true);
						p.sendMessage(ChatColor.RED + plugin.yamlConfiguration.getString("commands." + command + ".message"));
						return true;
					}
				}
			}
		}
		return false;
	}

	private String stripNamespace(String message) {
		int end = message.indexOf(' ');
		if (end < 0)
			end = message.length();
		// Only a colon before the first space counts: "/minecraft:tp Steve" has its space at 13
		// and colon at 10, giving "/tp Steve", while colons in arguments are left alone.
		int colon = end > 0 ? message.lastIndexOf(':', end - 1) : -1;
		// An unchanged return tells the caller to skip the second check.
		if (!message.startsWith("/") || colon < 0)
			return message;
		return "/" + message.substring(colon + 1);
	}
}
