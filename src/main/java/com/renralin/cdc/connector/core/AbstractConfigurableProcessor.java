/*
 * Stores the instance id and configuration that ProcessorProvider sets right after creating a
 * processor; subclasses read them while processing, so both are null until those setters run.
 */
package com.renralin.cdc.connector.core;

/**
 * Holds the instance id and configuration of a configurable processor.
 */
public abstract class AbstractConfigurableProcessor<C, T, Config> implements ConfigurableProcessor<C, T, Config> {

    protected String instanceId;
    protected Config config;

    public String getInstanceId() {
        return this.instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public Config getConfig() {
        return this.config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }
}
