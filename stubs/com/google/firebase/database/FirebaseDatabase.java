// Stand-in for the Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): an
// in-memory tree loaded from database.json on the class path, or from the file named by the system
// property stubs.database. Writes stay in memory. Listener events go out on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    private Object mRoot = load();
    private final List<Registration> mRegistrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    /** Drops the tree and its listeners, so the next getInstance reloads the start tree. */
    public static synchronized void reset() {
        // FirebaseDatabase has no such call, and registrations on the dropped instance stay
        // active, so events it already posted still run.
        sInstance = null;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, segments(path));
    }

    static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    private static Object load() {
        String file = System.getProperty("stubs.database");
        try (InputStream in = file != null ? new FileInputStream(file)
                : FirebaseDatabase.class.getClassLoader().getResourceAsStream("database.json")) {
            return in == null ? null : normalise(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Object.class));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the stand-in database", e);
        }
    }

    /** Stored form: maps without null or empty children, enums by name, whole numbers as Long. */
    private static Object normalise(Object value) {
        // Lists and other objects are stored as they are, whereas Firebase turns a list into
        // children keyed by index and a POJO's properties into a map.
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = normalise(e.getValue());
                if (v != null) map.put(String.valueOf(e.getKey()), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        return value;
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            map.put((String) e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    private static Object get(Object node, List<String> path) {
        for (String s : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return node;
    }

    /** Puts value at path below node and returns the new node; empty maps vanish on the way up. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        HashMap<String, Object> map = node instanceof HashMap ? (HashMap<String, Object>) node : new HashMap<>();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    synchronized void set(List<String> path, Object value) {
        mRoot = put(mRoot, path, 0, normalise(value));
        for (Registration r : mRegistrations) dispatch(r, false);
    }

    synchronized void addListener(Query query, ValueEventListener value, ChildEventListener child) {
        Registration r = new Registration(query, value, child);
        mRegistrations.add(r);
        dispatch(r, true);
    }

    synchronized void removeListener(Object listener) {
        for (Registration r : new ArrayList<>(mRegistrations)) {
            if (r.value == listener || r.child == listener) {
                r.active = false;
                mRegistrations.remove(r);
            }
        }
    }

    /** The query's node as a copy, keeping only the children that match equalTo, if given. */
    private Object view(Query q) {
        Object node = get(mRoot, q.mPath);
        if (q.mEqual == null || !(node instanceof Map)) return copy(node);
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            if (q.mEqual.equals(get(e.getValue(), q.mOrderPath))) map.put((String) e.getKey(), copy(e.getValue()));
        }
        return map.isEmpty() ? null : map;
    }

    /** Compares the query's view with the last one sent and posts the events for the difference. */
    private void dispatch(Registration r, boolean first) {
        Object before = r.last;
        Object now = view(r.query);
        r.last = now;
        if (r.value != null) {
            if (first || !Objects.equals(before, now)) {
                String key = r.query.mPath.isEmpty() ? null : r.query.mPath.get(r.query.mPath.size() - 1);
                post(r, () -> r.value.onDataChange(new DataSnapshot(key, now)));
            }
            return;
        }
        Map<?, ?> b = before instanceof Map ? (Map<?, ?>) before : new HashMap<>();
        Map<?, ?> n = now instanceof Map ? (Map<?, ?>) now : new HashMap<>();
        // Added and changed children go out in key order with null as previousChildName, and
        // onChildMoved is never sent, whereas Firebase passes the preceding child's key and
        // follows the query's ordering.
        for (Object k : new TreeSet<>(n.keySet())) {
            DataSnapshot s = new DataSnapshot((String) k, n.get(k));
            if (!b.containsKey(k)) post(r, () -> r.child.onChildAdded(s, null));
            else if (!b.get(k).equals(n.get(k))) post(r, () -> r.child.onChildChanged(s, null));
        }
        for (Object k : new TreeSet<>(b.keySet())) {
            DataSnapshot s = new DataSnapshot((String) k, b.get(k));
            if (!n.containsKey(k)) post(r, () -> r.child.onChildRemoved(s));
        }
    }

    private static void post(Registration r, Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (r.active) event.run();
        });
    }

    private static class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }
}
