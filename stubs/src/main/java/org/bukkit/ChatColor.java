// Bukkit API stand-in
package org.bukkit;

public enum ChatColor {
	GOLD, GREEN, RED, WHITE;

	@Override
	public String toString() {
		return "\u00a7" + "6acf".charAt(ordinal());
	}
}
