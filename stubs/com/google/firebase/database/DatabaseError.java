// Stand-in for Firebase's DatabaseError, handed to onCancelled. The in-memory database has no
// access rules, so it never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
