// Stand-in for Firebase's DatabaseException: thrown when a stored value can't be mapped to the
// asked class.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
