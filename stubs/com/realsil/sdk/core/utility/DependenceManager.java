// Stand-in for Realtek's core SDK: DependenceManager.
package com.realsil.sdk.core.utility;

import java.util.LinkedHashMap;
import java.util.Map;

/** Registry of the libraries the app is built with, one entry per groupId:artifactId. */
public class DependenceManager {
    private static final DependenceManager instance = new DependenceManager();

    private final Map<String, DependenceLib> mLibMap = new LinkedHashMap<>();

    public static DependenceManager getInstance() {
        return instance;
    }

    public synchronized void register(DependenceLib lib) {
        mLibMap.put(lib.groupId + ":" + lib.artifactId, lib);
    }

    public Map<String, DependenceLib> getLibMap() {
        return mLibMap;
    }

    public static class DependenceLib {
        public String groupId;
        public String artifactId;
        public String version;

        public DependenceLib(String groupId, String artifactId, String version) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
        }
    }
}
