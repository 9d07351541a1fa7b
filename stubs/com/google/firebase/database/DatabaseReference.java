// Stand-in for Firebase's DatabaseReference: a location in the in-memory database.
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    // Sorted in ASCII order, so keys made of them sort as their times do.
    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(FirebaseDatabase db, String[] path) {
        super(db, path, null, false, null, 0);
    }

    /** path may hold several keys split by "/". */
    public DatabaseReference child(String path) {
        String[] more = Values.split(path);
        String[] full = Arrays.copyOf(this.path, this.path.length + more.length);
        System.arraycopy(more, 0, full, this.path.length, more.length);
        return new DatabaseReference(db, full);
    }

    /** A child with a new unique key: 8 characters of time in ms, then 12 random ones. */
    public DatabaseReference push() {
        return child(newKey());
    }

    private static synchronized String newKey() {
        long now = System.currentTimeMillis();
        if (now != lastTime) {
            lastTime = now;
            for (int i = 0; i < lastRandom.length; i++) {
                lastRandom[i] = RANDOM.nextInt(64);
            }
        } else {
            // Same millisecond: count up, so the later key still sorts after.
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            if (i >= 0) lastRandom[i]++;
        }
        char[] key = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = KEY_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = KEY_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }

    @Override
    public String getKey() {
        return super.getKey();
    }

    /** Stores the value here, mapped as Map/String/Long/Double/Boolean; null removes it. */
    public void setValue(Object value) {
        List<String[]> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        paths.add(path);
        values.add(Values.store(value));
        db.write(paths, values);
    }

    /** Each key is a path below this location ("a/b/c"); all values are written together. */
    public void updateChildren(Map<String, Object> update) {
        List<String[]> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            paths.add(child(e.getKey()).path);
            values.add(Values.store(e.getValue()));
        }
        db.write(paths, values);
    }

    public void removeValue() {
        setValue(null);
    }
}
