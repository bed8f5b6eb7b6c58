package com.ibm.websphere.personalization.resources.cache;

/**
 * Gives the id under which a uuid or a path is kept in the uuid node type cache.
 */
public class UuidNodeTypeCacheIdGenerator {

    public static String getId(String uuidOrPath) {
        return "uuid-node-type:" + uuidOrPath;
    }
}
