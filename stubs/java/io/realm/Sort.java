// Stand-in for Realm's Sort (in-memory store for running under Robolectric),
// written for this project.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
