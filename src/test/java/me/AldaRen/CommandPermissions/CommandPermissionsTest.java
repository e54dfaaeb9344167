/*
 * Runs the CommandPermissions plug-in end to end on the MinecraftServer stub and checks what a
 * player is told. Each test gets a fresh server, which loads the plug-in class named in plugin.yml
 * and enables it. Commands are typed as a player holding a comma-separated permission list. The
 * resulting message list's toString form is compared with the expected text. Several tests also
 * read or rewrite plugins/CommandPermissions/config.yml on disk between commands.
 */
package me.AldaRen.CommandPermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Filter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

import stubs.MinecraftServer;

public class CommandPermissionsTest {
	/**
	 * Written in the toString form of a one-message list, because check compares against that
	 * form.
	 */
	static final String REFUSED = "[§cYou don't have the permission for this command!]";
	File config = new File("plugins/CommandPermissions/config.yml");
	MinecraftServer server;

	@Before
	public void start() throws Exception {
		// The empty name deletes the plug-in folder itself, which succeeds only once it is empty,
		// so it must come after the two files.
		for (String name : new String[] { "config.yml", "errors.log", "" })
			new File("plugins/CommandPermissions/" + name).delete();
		server = new MinecraftServer(getClass().getClassLoader());
	}

	void check(String told, String permissions, String command) throws Exception {
		assertEquals(told, server.type(permissions, command).toString());
	}

	String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void enableLocksPlugins() throws Exception {
		final List<String> log = new ArrayList<String>();
		// The filter records every message from the plug-in's logger and returns add's result,
		// which is true, so records are still logged.
		Logger.getLogger("Minecraft.CommandPermissions").setFilter(new Filter() {
			public boolean isLoggable(LogRecord record) {
				return log.add(record.getMessage());
			}
		});
		// A second server is started so that its enable message is logged after the filter is in
		// place; the server built by @Before enabled the plug-in before the filter existed.
		start();
		// The plugins command is refused in upper case, with arguments and with the bukkit:
		// prefix, but a holder of commandpermissions.plugins is told nothing.
		check(REFUSED, "-", "/PLUGINS all");
		check(REFUSED, "-", "/bukkit:plugins");
		check("[]", "commandpermissions.plugins", "/bukkit:plugins");
		server.plugin.onDisable();
		assertEquals("[CommandPermissions 1.0 by ExampleAuthor enabled, CommandPermissions 1.0 by ExampleAuthor disabled]", log.toString());
	}

	@Test
	public void helpOnlyForConfigurators() throws Exception {
		// The stub player with "op" passes every permission check.
		String help = server.type("op", "/cp").toString();
		assertTrue(help.startsWith("[§6CommandPermissions Help"));
		check(help, "commandpermissions.configurate", "/cmdp help");
		// The config must already exist after enabling, or read throws; comparing it before and
		// after shows that a refused set writes nothing.
		String before = read(config);
		check(REFUSED, "-", "/commandpermissions set /tp admin");
		assertEquals(before, read(config));
	}

	@Test
	public void setAndRemoveLock() throws Exception {
		check("[§aCommand '/tp' locked with permission commandpermissions.admin!]", "op", "/cp set /tp admin");
		server.type("op", "/cp reload");
		check(REFUSED, "-", "/tp Steve");
		check("[]", "commandpermissions.admin", "/tp Steve");
		check("[§aLock for Command '/tp' removed!]", "op", "/cp remove /tp");
		server.type("op", "/cp reload");
		check("[]", "-", "/tp Steve");
		// Without a command argument, remove answers with its usage line.
		check("[§c/commandpermissions remove /<command...>]", "op", "/cp remove");
	}

	@Test
	public void reloadTakesHandEditsAndReportsBrokenFiles() throws Exception {
		// A hand-written lock whose command key holds a space and carries its own refusal message.
		Files.write(config.toPath(), "commands:\n  /warp home:\n    permission: commandpermissions.vip\n    message: Members only\n".getBytes());
		check("[§aConfiguration reloaded!]", "op", "/cp reload");
		check("[§cMembers only]", "-", "/warp home now");
		// Once the file is replaced, /plugins is no longer refused to a player with no
		// permissions.
		check("[]", "-", "/plugins");
		Files.write(config.toPath(), "commands: [".getBytes());
		// With broken YAML, reload tells the player nothing and writes errors.log, which must
		// mention "failed".
		check("[]", "op", "/cp reload");
		assertTrue(read(new File("plugins/CommandPermissions/errors.log")).contains("failed"));
	}
}
