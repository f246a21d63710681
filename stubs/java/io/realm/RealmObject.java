// Stand-in for Realm's RealmObject (in-memory store for running under Robolectric),
// written for this project. The base class of the stored model classes; it has no state.
package io.realm;

public abstract class RealmObject {
}
