// Stand-in for the Paper API (org.bukkit.command.PluginCommand): a command a plugin declares in plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, a disabled owner gives IllegalStateException, not CommandException, executor
 * exceptions pass through unwrapped, and tab completion never falls back to the executor or to
 * player names.
 */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
        this.executor = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owner : executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled()) throw new IllegalStateException(owner.getName() + " is disabled");
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("You don't have permission to run this command.");
            return true;
        }
        boolean ok = executor.onCommand(sender, this, commandLabel, args);
        if (!ok && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer != null ? completer.onTabComplete(sender, this, alias, args) : null;
        return out == null ? List.of() : out;
    }
}
