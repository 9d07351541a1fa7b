// Part of the Firebase database stand-in: how values are stored, ordered and mapped to and
// from objects (public fields and getters/setters, @Exclude members skipped).
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Values {

    /** Keys that are 32-bit integers come first, in number order, then the others as text. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return Integer.compare(x, y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private static Integer asInt(String key) {
        if (!key.matches("-?[0-9]{1,10}")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    static String[] split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys.toArray(new String[0]);
    }

    /** Order of ordered-by values: missing, false, true, numbers, text, objects. */
    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    /** The stored form of a value: TreeMap, String, Long, Double or Boolean; null if empty. */
    static Object store(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> node = new TreeMap<>(KEYS);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Any key type is turned into text here, while Firebase throws DatabaseException
                // for a Map whose keys are not Strings.
                putStored(node, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putStored(node, String.valueOf(i++), item);
            }
        } else {
            // An array falls through to this mapping and, having no public fields or getters, is
            // stored as nothing, so the write removes the value; Firebase throws DatabaseException
            // for arrays and asks for Lists.
            try {
                for (Field f : value.getClass().getFields()) {
                    if (isProperty(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                        putStored(node, f.getName(), f.get(value));
                    }
                }
                for (Method m : value.getClass().getMethods()) {
                    String name = getterName(m);
                    if (name != null) putStored(node, name, m.invoke(value));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to read " + value.getClass().getName() + ": " + e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putStored(Map<String, Object> node, String key, Object value) {
        Object stored = store(value);
        if (stored != null) node.put(key, stored);
    }

    private static boolean isProperty(int modifiers) {
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
    }

    private static String getterName(Method m) {
        String n = m.getName();
        if (!isProperty(m.getModifiers()) || m.getParameterTypes().length != 0
                || m.getReturnType() == void.class || m.isAnnotationPresent(Exclude.class)
                || n.equals("getClass")) return null;
        if (n.startsWith("get") && n.length() > 3) return decapitalize(n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && m.getReturnType() == boolean.class) {
            return decapitalize(n.substring(2));
        }
        return null;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** A caller's copy: HashMaps, and Lists where the keys are 0, 1, 2 ... */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        // Only keys exactly 0, 1, 2 ... in order give a List; Firebase also gives one, with nulls
        // in the gaps, when more than half of the keys from 0 to the largest are present.
        boolean list = true;
        int i = 0;
        for (String key : map.keySet()) {
            list &= key.equals(String.valueOf(i++));
        }
        if (list) {
            List<Object> items = new ArrayList<>();
            for (Object v : map.values()) items.add(plain(v));
            return items;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            copy.put(e.getKey(), plain(e.getValue()));
        }
        return copy;
    }

    /** Maps stored data to the type; throws DatabaseException where the types don't fit. */
    static Object convert(Object node, Class<?> type) {
        if (node == null) return null;
        if (type == Object.class || Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            Object value = plain(node);
            if (!type.isInstance(value)) throw fail(node, type);
            return value;
        }
        if (type == String.class) {
            if (node instanceof String) return node;
            throw fail(node, type);
        }
        if (type == boolean.class || type == Boolean.class) {
            if (node instanceof Boolean) return node;
            throw fail(node, type);
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            if (!(node instanceof Number)) throw fail(node, type);
            return number((Number) node, type);
        }
        if (!(node instanceof Map)) throw fail(node, type);
        try {
            Object bean = type.getConstructor().newInstance();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                setProperty(bean, e.getKey(), e.getValue());
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " has no public no-argument constructor");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to make " + type.getName() + ": " + e);
        }
    }

    /** A property that the class doesn't have is skipped. */
    private static void setProperty(Object bean, String name, Object node) throws ReflectiveOperationException {
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().equals("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1))
                    && m.getParameterTypes().length == 1 && isProperty(m.getModifiers())
                    && !m.isAnnotationPresent(Exclude.class)) {
                m.invoke(bean, convert(node, m.getParameterTypes()[0]));
                return;
            }
        }
        try {
            Field f = bean.getClass().getField(name);
            if (isProperty(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                    && !f.isAnnotationPresent(Exclude.class)) {
                f.set(bean, convert(node, f.getType()));
            }
        } catch (NoSuchFieldException ignored) {
        }
    }

    private static Object number(Number n, Class<?> type) {
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (n instanceof Double && n.doubleValue() != Math.rint(n.doubleValue())) throw fail(n, type);
        long v = n.longValue();
        if (type == long.class || type == Long.class) return v;
        if ((type == int.class || type == Integer.class) && v == (int) v) return (int) v;
        if ((type == short.class || type == Short.class) && v == (short) v) return (short) v;
        if ((type == byte.class || type == Byte.class) && v == (byte) v) return (byte) v;
        throw fail(n, type);
    }

    private static DatabaseException fail(Object node, Class<?> type) {
        String from = node instanceof Map ? "an object" : node.getClass().getName();
        return new DatabaseException("Can't convert " + from + " to " + type.getName());
    }
}
