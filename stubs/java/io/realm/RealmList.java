// Stand-in for Realm's RealmList (in-memory store for running under Robolectric),
// written for this project. A plain list; the store copies it element by element.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public RealmList() {
        super();
    }
}
