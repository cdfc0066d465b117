/*
 * Stand-in, not shipped: BungeeCord's internal LoginResult, the account profile the proxy keeps for
 * an authenticated player. Only the members the plug-in's reflection reaches (the id, name and
 * properties constructor and the properties getter and setter), over the real protocol Property;
 * the id and name are not kept, since nothing reads them.
 */
package net.md_5.bungee.connection;

import net.md_5.bungee.protocol.data.Property;

public class LoginResult {

    private Property[] properties;

    public LoginResult(String id, String name, Property[] properties) {
        this.properties = properties;
    }

    public Property[] getProperties() {
        return properties;
    }

    public void setProperties(Property[] properties) {
        this.properties = properties;
    }
}
