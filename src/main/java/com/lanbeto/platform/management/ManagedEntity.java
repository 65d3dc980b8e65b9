package com.lanbeto.platform.management;

/**
 * The {@code ManagedEntity} labels user interface elements that may
 * be hidden from an operator if they have no privilage to manage
 * the corresponding administrative targets.
 */
public enum ManagedEntity {
    /** Unknown or unspecified entity */
    NOT_AVAILABLE,

    /** Cluster entity: adapters, nodes, query tables, etc */
    CLUSTER,

    /** Availability Zone entity: nodes, adapters, query tables, etc */
    AVAILABILITY_ZONE,

    /** Partition entity */
    PARTITIONS,

    /** Node entity: adapters, query tables, etc, but no partition display */
    NODE,

    /** Configuration, applications, instance configuration, host attributes, etc */
    CONFIGURATION,

    /** Engine statistics */
    ENGINE,

    /** Engine containers */
    CONTAINERS,

    /** Adapters */
    ADAPTERS,

    /** Engine dynamic variables */
    DYNAMIC_VARIABLES,

    /** Engine operators */
    OPERATORS,

    /** Engine query tables */
    QUERY_TABLES,

    /** Engine streams */
    STREAMS,

    /** Metrics */
    METRICS,

    /** Engine model */
    MODELS,

    /** Engine named caches */
    NAMED_CACHES,

    /** Security */
    SECURITY,

    /** Tuning */
    TUNING,

    /** Web Endpoints */
    WEB_ENDPOINTS;
}
