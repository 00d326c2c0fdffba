package com.renralin.cdc.connector.mappers;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

/**
 * Loads the mapping file, the classpath resource mapper.xml, once and gives each table's
 * configuration by its full name (SCHEMA.TABLE).
 */
public enum MapperProvider {
    /**
     * As an enum constant, the mapping file is read once, when the class initializes, and the JVM
     * makes that step thread-safe. If loading throws, the class fails to initialize and every
     * later use fails too.
     */
    INSTANCE;

    static final String MAPPER_RESOURCE = "mapper.xml";

    private final Map<String, TableConfig> tableConfigs = new HashMap<>();

    MapperProvider() {
        // A missing resource gives a null stream. Unmarshalling null throws, which ends in the
        // IllegalStateException below.
        try (InputStream in = MapperProvider.class.getClassLoader().getResourceAsStream(MAPPER_RESOURCE)) {
            Unmarshaller unmarshaller = JAXBContext.newInstance(Mappings.class).createUnmarshaller();
            // Columns read from the file are created as ColumnFieldEx.
            unmarshaller.setProperty("com.sun.xml.bind.ObjectFactory", new ObjectFactoryEx());
            Mappings mappings = (Mappings) unmarshaller.unmarshal(in);
            for (TableConfig tableConfig : mappings.getTable()) {
                // A table named twice keeps its last entry.
                tableConfigs.put(tableConfig.getName(), tableConfig);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot load the mapping file " + MAPPER_RESOURCE, ex);
        }
    }

    /**
     * Returns the configuration of a table, or null when the mapping file has none.
     */
    public TableConfig getTableConfig(String tableFullName) {
        return tableConfigs.get(tableFullName);
    }
}
