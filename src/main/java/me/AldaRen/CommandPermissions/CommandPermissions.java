/*
 * Bukkit plugin main class that keeps a YAML map of locked commands in
 * plugins/CommandPermissions/config.yml, each with a required permission node and a denial
 * message. onEnable loads that file and registers the listener that enforces the locks. The /cp
 * command lets ops or holders of commandpermissions.configurate add, remove or reload locks, and
 * each change is written straight back to disk. The shared yamlConfiguration field is the live
 * state the listener reads, so edits made through /cp apply at once without a reload. Load
 * failures are appended to errors.log.
 */
package me.AldaRen.CommandPermissions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class CommandPermissions extends JavaPlugin {
	Logger logger = Logger.getLogger("Minecraft.CommandPermissions");
	File fileConfiguration = new File("plugins/CommandPermissions/config.yml");
	public YamlConfiguration yamlConfiguration = new YamlConfiguration();
	/**
	 * The listener keeps this instance and reads its yamlConfiguration on every command, so it
	 * sees whatever loadConfiguration or onCommand last put there.
	 */
	PlayerListener playerListener = new PlayerListener(this);

	@Override
	public void onDisable() {
		logger.info("CommandPermissions " + this.getDescription().getVersion() + " by ExampleAuthor disabled");
	}

	@Override
	public void onEnable() {
		// Loading comes before registering the listener; a failed load is only logged, and the
		// listener is still registered.
		loadConfiguration();
		getServer().getPluginManager().registerEvents(playerListener, this);
		logger.info("CommandPermissions " + this.getDescription().getVersion() + " by ExampleAuthor enabled");
	}

	@Override
	public boolean onCommand(CommandSender s, Command cmd, String commandLabel, String[] args) {
		if (s.isOp() || s.hasPermission("commandpermissions.configurate")) {
			if (args.length == 0)
				showHelp(s);
			else if (args[0].equalsIgnoreCase("help"))
				showHelp(s);
			else if (args[0].equalsIgnoreCase("reload")) {
				// Only success is reported: on failure loadConfiguration has already logged the
				// error and the sender gets no message.
				if (loadConfiguration()) {
					s.sendMessage(ChatColor.GREEN + "Configuration reloaded!");
				}
			} else if (args[0].equalsIgnoreCase("remove")) {
				if (args.length >= 2) {
					try {
						// The words after "remove" are joined with spaces to form the key, so "/cp
						// remove /tp home" sets the whole "commands./tp home" entry to null.
						yamlConfiguration.set("commands." + arrayToString(args, 1), null);
						yamlConfiguration.save(fileConfiguration);
						s.sendMessage(ChatColor.GREEN + "Lock for Command '" + arrayToString(args, 1) + "' removed!");
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				} else {
					s.sendMessage(ChatColor.RED + "/" + cmd.getName() + " remove /<command...>");
				}
			} else if (args[0].equalsIgnoreCase("set") && args.length >= 3) {
				try {
					// The words between "set" and the last word form the command, and the last
					// word is the permission suffix. For args [set, /tp, home, admin],
					// arrayToString(args, 1, 2) gives "/tp home" and the permission is
					// "commandpermissions.admin".
					yamlConfiguration.set("commands." + arrayToString(args, 1, args.length - 2) + ".permission", "commandpermissions." + args[args.length - 1]);
					yamlConfiguration.set("commands." + arrayToString(args, 1, args.length - 2) + ".message", "You don't have the permission for this command!");
					yamlConfiguration.save(fileConfiguration);
					s.sendMessage(ChatColor.GREEN + "Command '" + arrayToString(args, 1, args.length - 2) + "' locked with permission commandpermissions." + args[args.length - 1] + "!");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			s.sendMessage(ChatColor.RED + "You don't have the permission for this command!");
		}
		// Returning true on every path stops Bukkit from printing the command's usage text.
		return true;
	}

	void showHelp(CommandSender s) {
		s.sendMessage(ChatColor.GOLD + "CommandPermissions Help (/commandpermissions, /cmdp, /cp)");
		s.sendMessage(ChatColor.GREEN + " /cp help " + ChatColor.WHITE + "Shows the help");
		s.sendMessage(ChatColor.GREEN + " /cp reload " + ChatColor.WHITE + "Reloads the configuration");
		s.sendMessage(ChatColor.GREEN + " /cp set /<command...> <permission> " + ChatColor.WHITE + "Locks a command");
		s.sendMessage(ChatColor.GREEN + " /cp remove /<command...> " + ChatColor.WHITE + "Unlocks a command");
	}

	boolean loadConfiguration() {
		try {
			// On first run the folder and an empty file are created and seeded with a lock on
			// /plugins, then the normal load below reads it back.
			if (!fileConfiguration.exists()) {
				new File("plugins/CommandPermissions").mkdir();
				fileConfiguration.createNewFile();
				yamlConfiguration.load(fileConfiguration);
				yamlConfiguration.set("commands./plugins.permission", "commandpermissions.plugins");
				yamlConfiguration.set("commands./plugins.message", "You don't have the permission for this command!");
				yamlConfiguration.save(fileConfiguration);
			}
			yamlConfiguration.load(fileConfiguration);
			return true;
		} catch (Exception ex) {
			logger.severe("Loading of the configuration failed! More infos in the errors.log in plugins/CommandPermissions.");
			logError("Loading of the configuration failed!", ex);
			return false;
		}
	}

	public String format(String text) {
		// An & followed by a digit or k-o becomes a section-sign code, so "&aHi" becomes "§aHi"; a
		// doubled section sign is then turned into "&".
		return text.replaceAll("&([0-9k-o])", "§$1").replace("§§", "&");
	}

	/**
	 * Joins length elements starting at index with single spaces, so ([set, /tp, home], 1, 2)
	 * gives "/tp home". The final substring drops the trailing space, so length must be at least
	 * one, which both uses in onCommand ensure.
	 */
	public String arrayToString(String[] array, int index, int length) {
		String text = "";
		for (int i = index; i < index + length; i++) {
			text += array[i] + " ";
		}
		return text.substring(0, text.length() - 1);
	}

	public String arrayToString(String[] array, int index) {
		return arrayToString(array, index, array.length - index);
	}

	public void logError(String message, Exception ex) {
		try {
			StringWriter stringWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stringWriter));
			// Opened in append mode, so each failure adds a timestamped block with the message,
			// stack trace and a separator.
			FileWriter fileWriter = new FileWriter("plugins/CommandPermissions/errors.log", true);
			fileWriter.write(new SimpleDateFormat().format(System.currentTimeMillis()) + "\n" + message + "\n\n" + stringWriter.toString() + "---------------------------------------------------------------------\n\n\n\n");
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException ex2) {
			ex2.printStackTrace();
		}
	}
}
