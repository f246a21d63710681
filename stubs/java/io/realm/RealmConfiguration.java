// Stand-in for Realm's RealmConfiguration (in-memory store for running under Robolectric),
// written for this project. The name selects the in-memory store; the schema version, the
// migration policy and the encryption key are checked as Realm checks them but change nothing.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final File directory;
    private final String name;

    private RealmConfiguration(Builder builder) {
        this.directory = builder.directory;
        this.name = builder.name;
    }

    /** Where Realm would keep the file: the name inside the directory given at Realm.init. */
    public String getPath() {
        return new File(directory, name).getAbsolutePath();
    }

    String getName() {
        return name;
    }

    public static class Builder {

        private final File directory;
        private String name = "default.realm";

        public Builder() {
            directory = Realm.filesDirectory();
        }

        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null) {
                throw new IllegalArgumentException("A non-null key must be provided");
            }
            if (key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes. Yours was: " + key.length);
            }
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
