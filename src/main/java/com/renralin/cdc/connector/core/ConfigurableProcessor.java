package com.renralin.cdc.connector.core;

/**
 * A processor created by ProcessorProvider, which hands it an instance id and its configuration.
 */
public interface ConfigurableProcessor<C, T, Config> extends Processor<C, T> {

    /**
     * ProcessorProvider calls this and then setConfig right after it creates the processor.
     */
    void setInstanceId(String instanceId);

    Config getConfig();

    void setConfig(Config config);
}
