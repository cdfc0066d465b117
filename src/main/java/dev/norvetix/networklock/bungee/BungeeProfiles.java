/*
 * Resolves, once at construction, reflective handles to a connection's private login profile and
 * its property type, then uses them to copy account properties out into PlayerIdentity.Property
 * records and to put a rebuilt property array back. All lookups chain from the field's type, so
 * any missing member makes the constructor throw. Instances hold only the resolved handles. A
 * caller doing read then write must serialise the pair itself; NetworkLockBungee does this by
 * locking the pending connection.
 */
package dev.norvetix.networklock.bungee;

import dev.norvetix.networklock.core.PlayerIdentity;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.connection.PendingConnection;

/**
 * Reflective access to the account properties BungeeCord's {@code InitialHandler} keeps in its
 * private {@code loginProfile} field. If any of the members cannot be resolved, construction
 * fails and the caller disables signing.
 */
final class BungeeProfiles {
    private final Field loginProfileField;
    private final Method getProperties;
    private final Method setProperties;
    private final Constructor<?> loginResultCtor;
    private final Class<?> propertyClass;
    private final Constructor<?> propertyCtor;
    private final Method propName;
    private final Method propValue;
    private final Method propSignature;

    BungeeProfiles() throws ReflectiveOperationException {
        var handler = Class.forName("net.md_5.bungee.connection.InitialHandler");
        loginProfileField = handler.getDeclaredField("loginProfile");
        // The field is private, so reads and writes through it need access turned on first.
        loginProfileField.setAccessible(true);

        var loginResult = loginProfileField.getType(); // LoginResult
        getProperties = loginResult.getMethod("getProperties");
        // The property type is never named directly; it is the component type of the getter's
        // array return type, and the constructor and getters below are looked up on it.
        propertyClass = getProperties.getReturnType().getComponentType(); // Property
        var propertyArray = getProperties.getReturnType(); // Property[]
        setProperties = loginResult.getMethod("setProperties", propertyArray);
        // LoginResult(String id, String name, Property[] properties)
        loginResultCtor = loginResult.getConstructor(String.class, String.class, propertyArray);

        // Property(String name, String value, String signature)
        propertyCtor = propertyClass.getConstructor(String.class, String.class, String.class);
        propName = propertyClass.getMethod("getName");
        propValue = propertyClass.getMethod("getValue");
        propSignature = propertyClass.getMethod("getSignature");
    }

    /**
     * Reads the connecting player's account properties; empty when there is no profile or no
     * property array.
     */
    List<PlayerIdentity.Property> read(PendingConnection connection) throws ReflectiveOperationException {
        // The connection must be an instance of the handler class, otherwise Field.get throws
        // IllegalArgumentException, which callers catch as a RuntimeException.
        var profile = loginProfileField.get(connection);
        var out = new ArrayList<PlayerIdentity.Property>();
        if (profile == null) {
            return out;
        }
        var array = getProperties.invoke(profile);
        if (array == null) {
            return out;
        }
        // The array's static type is unknown here, so length and elements are read through
        // java.lang.reflect.Array.
        for (int i = 0, n = Array.getLength(array); i < n; i++) {
            var p = Array.get(array, i);
            out.add(new PlayerIdentity.Property(
                    (String) propName.invoke(p),
                    (String) propValue.invoke(p),
                    (String) propSignature.invoke(p)));
        }
        return out;
    }

    /**
     * Replaces the connecting player's account properties. When no profile exists yet, one is
     * created from the given id, name and properties. An empty signature is stored as null.
     */
    void write(PendingConnection connection, UUID uuid, String name,
               List<PlayerIdentity.Property> props) throws ReflectiveOperationException {
        // The array is created with the resolved component type, so setProperties and the
        // LoginResult constructor accept it as their Property[] argument.
        Object array = Array.newInstance(propertyClass, props.size());
        for (int i = 0; i < props.size(); i++) {
            var p = props.get(i);
            Array.set(array, i, propertyCtor.newInstance(p.name(), p.value(),
                    p.signature().isEmpty() ? null : p.signature()));
        }
        var profile = loginProfileField.get(connection);
        if (profile == null) {
            loginProfileField.set(connection,
                    loginResultCtor.newInstance(uuid.toString().replace("-", ""), name, array));
        } else {
            // An existing profile keeps its own id and name; uuid and name are only used when a
            // profile has to be created.
            setProperties.invoke(profile, array);
        }
    }
}
