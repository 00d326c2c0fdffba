/*
 * Holds the state and helpers shared by GoldenGate-facing configurable processors: an instance id,
 * a processor configuration of the generic `Config` type, a stopwatch, and static constants (an
 * empty argument array, a hash separator, a seeded murmur3 hash function and one `Property` per
 * operation letter). Subclasses set the fields and read them back through the getters. `isChanged`
 * is a value-based change test on a single column. The group prepare and rollback hooks do nothing
 * here.
 */
package com.renralin.cdc.connector.ogg;

import com.google.common.base.Stopwatch;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.renralin.cdc.connector.core.ConfigurableProcessor;
import com.renralin.cdc.connector.mappers.FieldType;
import com.renralin.cdc.connector.model.internal.CDCMessageContext;
import com.renralin.cdc.connector.model.properties.Property;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.GGTranID;

/**
 * Abstract Configurable Processor implementation
 */
public abstract class AbstractGGConfigurableProcessor<Config> implements ConfigurableProcessor<CDCMessageContext, DsOperation, Config> {

    protected static final Object[] EMPTY = new Object[]{};
    protected static final char HASH_SEPARATOR = ':';
    /**
     * A single 32-bit murmur3 function seeded with Integer.MAX_VALUE, shared by every subclass and
     * instance, so equal inputs hash the same way across processors.
     */
    protected static final HashFunction HASH_FUNCTION = Hashing.murmur3_32(Integer.MAX_VALUE);
    protected String instanceId;
    protected Stopwatch localInstanceWatch;
    protected Config processorConfig;

    /**
     * These static Property objects are shared by all subclasses and instances; each carries the
     * "Operation" name and a value of "I", "U" or "D".
     */
    protected static final Property INSERT_PROPERTY = new Property(FieldType.STRING, "Operation").withValue("I");
    protected static final Property UPDATE_PROPERTY = new Property(FieldType.STRING, "Operation").withValue("U");
    protected static final Property DELETE_PROPERTY = new Property(FieldType.STRING, "Operation").withValue("D");


    /**
     * Returns the Instance ID
     *
     * @return the instance ID
     */
    public String getInstanceId() {
        return this.instanceId;
    }

    /**
     * Sets the Instance ID
     *
     * @param instanceId the instance ID
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public Config getConfig() {
        return this.processorConfig;
    }

    /**
     * A missing column is never reported as changed; if exactly one side is null it is changed;
     * otherwise the two sides are compared. For example, before "A" and after "B" gives true, and
     * before and after both null gives false.
     */
    public boolean isChanged(DsColumn dsColumn) {
        boolean isChanged = false;
        if (!dsColumn.isMissing()) {
            if ((dsColumn.getBeforeValue() == null && dsColumn.getAfterValue() != null) ||
                    (dsColumn.getBeforeValue() != null && dsColumn.getAfterValue() == null)) {
                isChanged = true;
            } else {
                // Reached when both values are null or both are non-null; the null check makes the
                // both-null case false, and equals gives an exact, case-sensitive comparison.
                isChanged = dsColumn.getBeforeValue() != null && !dsColumn.getBeforeValue().equals(dsColumn.getAfterValue());
            }
        }
        return isChanged;
    }

    /**
     * Always reports 0 and takes no action for the given transaction id.
     */
    public int groupPrepare(GGTranID id) {
        return 0;
    }

    public void groupRollback(GGTranID id) {

    }
}
