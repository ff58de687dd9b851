// Stand-in for the Firebase Realtime Database SDK's backend: the in-memory tree, its listeners and value conversion.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

final class MemoryTree {
    // Firebase key order: 32-bit integer keys first (numerically), then the other keys as strings.
    static final java.util.Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static final class Reg {
        final Query q;
        final Object l;
        Object seen;

        Reg(Query q, Object l) { this.q = q; this.l = l; }
    }

    private Object root; // maps are replaced on write, never changed in place
    private final List<Reg> regs = new ArrayList<>();
    private final Random random = new Random();
    private long lastPushTime = -1, pushCounter;

    private static Integer asInt(String k) {
        if (!k.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long v = Long.parseLong(k);
        return v == (int) v ? (int) v : null;
    }

    static String[] split(String path) {
        List<String> p = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) p.add(s);
        return p.toArray(new String[0]);
    }

    static Object at(Object node, String[] path) {
        for (String s : path) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    // 8 chars of time then 12 chars of a counter that is random per millisecond and incremented within it.
    synchronized String pushId() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) pushCounter++;
        else { lastPushTime = now; pushCounter = random.nextLong() >>> 8; }
        char[] id = new char[20];
        long t = now, n = pushCounter;
        for (int i = 7; i >= 0; i--, t >>>= 6) id[i] = PUSH_CHARS.charAt((int) (t & 63));
        // Twelve chars hold 72 bits, but the counter starts from 56 random bits, so the first two
        // of them stay '-' (a counter below 2^60 leaves them zero); Firebase draws all twelve
        // chars at random.
        for (int i = 19; i >= 8; i--, n >>>= 6) id[i] = PUSH_CHARS.charAt((int) (n & 63));
        return new String(id);
    }

    void set(String[] path, Object value) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            if (value == null && at(root, path) == null) return;
            root = with(root, path, 0, value);
            for (Reg r : regs) collect(r, events, false);
        }
        // Events run synchronously on the writing thread right after the write, outside the lock;
        // Firebase delivers listener events asynchronously on the main thread.
        for (Runnable e : events) e.run();
    }

    void attach(Query q, Object l) {
        Reg r = new Reg(q, l);
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            regs.add(r);
            collect(r, events, true);
        }
        for (Runnable e : events) e.run();
    }

    synchronized void detach(String[] path, Object l) {
        regs.removeIf(r -> r.l == l && Arrays.equals(r.q.path, path));
    }

    private synchronized boolean live(Reg r) { return regs.contains(r); }

    @SuppressWarnings("unchecked")
    private void collect(Reg r, List<Runnable> events, boolean initial) {
        Object now = r.q.view(at(root, r.q.path)), before = r.seen;
        r.seen = now;
        if (r.l instanceof ValueEventListener) {
            ValueEventListener l = (ValueEventListener) r.l;
            DataSnapshot s = new DataSnapshot(r.q.key(), now);
            if (initial || !Objects.equals(before, now)) events.add(() -> { if (live(r)) l.onDataChange(s); });
            return;
        }
        // onChildMoved is never called here; Firebase calls it when a child's position in an
        // ordered query changes.
        ChildEventListener l = (ChildEventListener) r.l;
        Map<String, Object> old = initial || !(before instanceof Map) ? Collections.emptyMap() : (Map<String, Object>) before;
        TreeMap<String, Object> cur = now instanceof Map ? (TreeMap<String, Object>) now : new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (cur.containsKey(e.getKey())) continue;
            DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
            events.add(() -> { if (live(r)) l.onChildRemoved(s); });
        }
        for (Map.Entry<String, Object> e : cur.entrySet()) {
            Object was = old.get(e.getKey());
            if (e.getValue().equals(was)) continue;
            DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
            String prev = cur.lowerKey(e.getKey());
            if (was == null) events.add(() -> { if (live(r)) l.onChildAdded(s, prev); });
            else events.add(() -> { if (live(r)) l.onChildChanged(s, prev); });
        }
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) m.putAll((Map<String, Object>) node);
        Object c = with(m.get(path[i]), path, i + 1, value);
        if (c == null) m.remove(path[i]); else m.put(path[i], c);
        return m.isEmpty() ? null : m;
    }

    // Turns a written Java value into tree data: Long, Double, String, Boolean or a key-ordered map.
    static Object toData(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return Double.valueOf(v.toString());
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Enum) return ((Enum<?>) v).name();
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) putData(m, String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof List) {
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) putData(m, String.valueOf(i), list.get(i));
        } else {
            try {
                // Serializes every declared non-static, non-transient field, private ones
                // included; Firebase serializes objects through public fields and getters.
                for (Class<?> c = v.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        int mod = f.getModifiers();
                        if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || m.containsKey(f.getName())) continue;
                        f.setAccessible(true);
                        putData(m, f.getName(), f.get(v));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void putData(Map<String, Object> m, String key, Object v) {
        Object d = toData(v);
        if (d != null) m.put(key, d);
    }

    // A map node as a plain HashMap copy; leaves as they are.
    static Object copyOut(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), copyOut(e.getValue()));
        return m;
    }

    static Object convert(Object v, Class<?> c) {
        if (v == null) return null;
        if (c == String.class && !(v instanceof Map)) return v.toString();
        if ((c == Boolean.class || c == boolean.class) && v instanceof Boolean) return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
        }
        if (v instanceof Map) {
            if (c.isAssignableFrom(HashMap.class)) return copyOut(v);
            try {
                Constructor<?> k = c.getDeclaredConstructor();
                k.setAccessible(true);
                Object o = k.newInstance();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    // Keys with no matching field are skipped silently here, where Firebase logs a
                    // warning.
                    Field f = field(c, (String) e.getKey());
                    if (f != null) f.set(o, convert(e.getValue(), f.getType()));
                }
                return o;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot convert to " + c.getName(), e);
            }
        }
        if (c.isInstance(v)) return v;
        throw new IllegalArgumentException("Cannot convert " + v + " to " + c.getName());
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (Modifier.isStatic(f.getModifiers())) return null;
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }
}
