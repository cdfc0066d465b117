/*
 * Removes the property named networklock from a login profile's property multimap using only
 * reflection, so no profile class is referenced at compile time. hasCredential inspects the map,
 * and withoutCredential either removes the entries in place or builds a copied profile without
 * them. replaceReferences can then swap such a copy into an object that held the original, and
 * findField locates objects of that kind by the class-name suffix of field values. Methods are
 * looked up by getter-style name first and by accessor-style name second, through call.
 */
package dev.norvetix.networklock.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Strips the forwarding credential a proxy inserted into a login profile, working
 * reflectively so it does not depend on one profile library version.
 */
public final class ProfileScrubber {

    /**
     * Only static helpers; never instantiated.
     */
    private ProfileScrubber() {
    }

    /**
     * Whether {@code profile} still carries any NetworkLock credential.
     *
     * @throws ReflectiveOperationException if the profile does not have the expected methods
     */
    public static boolean hasCredential(Object profile) throws ReflectiveOperationException {
        // Throws ReflectiveOperationException when neither getProperties nor properties exists on
        // the profile.
        Object properties = call(profile, "getProperties", "properties");
        // A non-empty collection under the key means at least one credential value is still
        // present.
        Collection<?> entries = (Collection<?>) properties.getClass()
                .getMethod("get", Object.class).invoke(properties, "networklock");
        return !entries.isEmpty();
    }

    /**
     * A profile carrying no NetworkLock credential (the same one when it could be
     * changed in place), or {@code null} if it could not be produced.
     */
    public static Object withoutCredential(Object profile) {
        try {
            Object properties = call(profile, "getProperties", "properties");

            // Preferred: remove the property in place.
            try {
                // removeAll changes the map in place. A map that refuses throws, and reflection
                // wraps that failure, so either way control falls through to the copy path below.
                properties.getClass().getMethod("removeAll", Object.class)
                        .invoke(properties, "networklock");
                // Returning the same instance tells the caller that no reference needs to be
                // swapped.
                return profile;
            } catch (ReflectiveOperationException | RuntimeException removeUnsupported) {
                // The map cannot be changed in place; build a copy without the property.
            }

            // Classes are resolved through the profile's own class loader, so the copy uses the
            // same types the profile constructor accepts. Passing false avoids running their
            // static initialisers at this point.
            ClassLoader loader = profile.getClass().getClassLoader();
            Class<?> multimapType = Class.forName("com.google.common.collect.Multimap", false, loader);
            Object newProperties = Class.forName("com.google.common.collect.LinkedHashMultimap", false, loader)
                    .getMethod("create").invoke(null);
            Method putMethod = multimapType.getMethod("put", Object.class, Object.class);
            // entries() yields every key/value pair, so a key with several values is copied once
            // per value. The linked multimap keeps the original order.
            for (Object entry : (Collection<?>) properties.getClass().getMethod("entries").invoke(properties)) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                if (!"networklock".equals(e.getKey())) {
                    putMethod.invoke(newProperties, e.getKey(), e.getValue());
                }
            }
            // Rebuild the map with its own type, then a new profile around it.
            Object rebuiltProperties = properties.getClass()
                    .getConstructor(multimapType).newInstance(newProperties);
            // Needs a public constructor taking UUID, String and the exact properties class. If it
            // is absent, NoSuchMethodException is caught below and null is returned.
            Constructor<?> ctor = profile.getClass().getConstructor(UUID.class, String.class, properties.getClass());
            // Id and name are copied from the old profile, so only the property map differs.
            return ctor.newInstance(call(profile, "getId", "id"), call(profile, "getName", "name"), rebuiltProperties);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError notScrubbed) {
            // Any shape we do not recognise is reported as not scrubbed.
            return null;
        }
    }

    /**
     * Replaces every reference held in {@code holder}'s instance fields to {@code oldValue}
     * with {@code newValue}.
     *
     * @return how many references were replaced
     */
    public static int replaceReferences(Object holder, Object oldValue, Object newValue) {
        // Only fields whose current value is the identical object, compared with == rather than
        // equals, are counted.
        int replaced = 0;
        // Walks the class and each superclass up to but excluding Object, because
        // getDeclaredFields returns only one class's own fields.
        for (Class<?> type = holder.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Fields whose declared type cannot hold oldValue are skipped. A null oldValue
                // fails isInstance for every field, so nothing is replaced and 0 is returned.
                if (Modifier.isStatic(field.getModifiers()) || !field.getType().isInstance(oldValue)) {
                    continue;
                }
                try {
                    // setAccessible can throw a RuntimeException, for example across module
                    // boundaries, which the catch below turns into skipping this field.
                    field.setAccessible(true);
                    if (field.get(holder) == oldValue) {
                        field.set(holder, newValue);
                        replaced++;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // An inaccessible field is skipped.
                }
            }
        }
        return replaced;
    }

    /**
     * Returns the value of the first instance field on {@code holder} whose runtime
     * class name ends with {@code typeNameSuffix}, or {@code null} if there is none.
     */
    public static Object findField(Object holder, String typeNameSuffix) {
        // Uses the same superclass walk as replaceReferences. The match is on the value's runtime
        // class name, not the declared field type, so fields of an interface or Object type can
        // still match.
        for (Class<?> type = holder.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // A primitive field can never hold an object with a matching class name, so it is
                // skipped before any access.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(holder);
                    // Null fields never match. The first match found is returned, and subclass
                    // fields are searched before superclass fields.
                    if (value != null && value.getClass().getName().endsWith(typeNameSuffix)) {
                        return value;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Not accessible — another field may still match.
                }
            }
        }
        return null;
    }

    /**
     * getMethod finds only public no-argument methods. If the first name is absent, the second is
     * tried, and if that is also absent its NoSuchMethodException propagates to the caller.
     */
    static Object call(Object target, String oldName, String newName) throws ReflectiveOperationException {
        Method method;
        try {
            method = target.getClass().getMethod(oldName);
        } catch (NoSuchMethodException absentUnderThisMappingSet) {
            method = target.getClass().getMethod(newName);
        }
        return method.invoke(target);
    }
}
