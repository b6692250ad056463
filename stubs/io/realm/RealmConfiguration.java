// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.io.File;

/**
 * Unlike Realm's RealmConfiguration, this class does not override equals or hashCode, so two
 * configurations built with the same settings compare unequal.
 */
public class RealmConfiguration {
    public static final String DEFAULT_REALM_NAME = "default.realm";

    private final File directory;
    private final String fileName;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        directory = b.directory;
        fileName = b.fileName;
        schemaVersion = b.schemaVersion;
        migration = b.migration;
    }

    public String getPath() { return new File(directory, fileName).getAbsolutePath(); }
    public long getSchemaVersion() { return schemaVersion; }
    public RealmMigration getMigration() { return migration; }

    public static class Builder {
        private File directory;
        private String fileName = DEFAULT_REALM_NAME;
        private long schemaVersion;
        private RealmMigration migration;

        /** Needs Realm.init(Context) first: the file goes in the context's files dir. */
        public Builder() { directory = Realm.filesDir(); }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) throw new IllegalArgumentException("A non-empty filename must be provided");
            fileName = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        /** No effect here: the file holds no free space to compact. */
        public Builder compactOnLaunch() { return this; }

        public RealmConfiguration build() { return new RealmConfiguration(this); }
    }
}
