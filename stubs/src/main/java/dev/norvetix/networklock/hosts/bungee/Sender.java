/*
 * Stand-in host, not shipped: a BungeeCord CommandSender, the console or (as the base of Player) a
 * player. Every message it is sent is printed as plain text, 'console <- ...' or 'NAME <- ...'; its
 * permissions are the shared 'perm' grants, and the console has every one.
 */
package dev.norvetix.networklock.hosts.bungee;

import dev.norvetix.networklock.hosts.Out;
import dev.norvetix.networklock.hosts.Permissions;

import java.util.Collection;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

/**
 * A command sender; {@code player} is false for the console.
 */
class Sender implements CommandSender {

    private final String name;
    private final boolean player;

    Sender(String name, boolean player) {
        this.name = name;
        this.player = player;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return Permissions.has(player ? name : null, permission);
    }

    @Override
    public void sendMessage(String message) {
        print(Out.plain(message));
    }

    @Override
    public void sendMessages(String... messages) {
        for (String m : messages) {
            sendMessage(m);
        }
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        print(BaseComponent.toPlainText(message));
    }

    @Override
    public void sendMessage(BaseComponent message) {
        print(message.toPlainText());
    }

    private void print(String text) {
        Out.message(player ? name : "console", text);
    }

    @Override public Collection<String> getGroups() { throw new UnsupportedOperationException(); }
    @Override public void addGroups(String... groups) { throw new UnsupportedOperationException(); }
    @Override public void removeGroups(String... groups) { throw new UnsupportedOperationException(); }
    @Override public void setPermission(String permission, boolean value) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getPermissions() { throw new UnsupportedOperationException(); }
}
