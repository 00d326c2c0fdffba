package com.renralin.cdc.connector.core;

import com.renralin.cdc.connector.mappers.ProcessorConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates processors by processor ID from the registry, the classpath resource
 * processors.properties, whose entries map a processor ID to a class name.
 */
public class ProcessorProvider {

    static final String REGISTRY_RESOURCE = "processors.properties";
    private static ProcessorProvider processorProvider;

    private final Properties registry = new Properties();
    private final AtomicInteger instanceCount = new AtomicInteger();

    private ProcessorProvider() {
        // getResourceAsStream returns null for a missing resource rather than throwing. A failed
        // load leaves processorProvider null, so the next call tries again.
        try (InputStream in = ProcessorProvider.class.getClassLoader().getResourceAsStream(REGISTRY_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Processor registry not found : " + REGISTRY_RESOURCE);
            }
            registry.load(in);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read the processor registry " + REGISTRY_RESOURCE, ex);
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single provider and read the registry
     * once.
     */
    public static synchronized ProcessorProvider getProcessorProvider() {
        if (processorProvider == null) {
            processorProvider = new ProcessorProvider();
        }
        return processorProvider;
    }

    /**
     * Creates the processor registered under processorID, with an instance id of its own and the
     * given configuration. An unknown ID throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <C, T> ConfigurableProcessor<C, T, ProcessorConfig> getProcessor(String processorID, ProcessorConfig config) throws ReflectiveOperationException {
        String className = registry.getProperty(processorID);
        if (className == null) {
            throw new IllegalArgumentException("Unknown processor ID : " + processorID);
        }
        // The class needs a no-argument constructor. The cast checks only the raw type, so a
        // registered class that is not a ConfigurableProcessor fails here with ClassCastException.
        ConfigurableProcessor<C, T, ProcessorConfig> processor = (ConfigurableProcessor<C, T, ProcessorConfig>) Class.forName(className).getDeclaredConstructor().newInstance();
        // One counter serves every ID: creating a, a, then b gives a-1, a-2 and b-3.
        processor.setInstanceId(processorID + "-" + instanceCount.incrementAndGet());
        processor.setConfig(config);
        return processor;
    }
}
