// Stand-in for Realm's RealmObjectProxy (in-memory store for running under Robolectric),
// written for this project. No class implements it here: the store keeps plain model objects.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
