package com.renralin.cdc.connector.core;

import com.renralin.cdc.connector.mappers.ColumnField;
import com.renralin.cdc.connector.mappers.ProcessorConfig;
import com.renralin.cdc.connector.model.Col;
import com.renralin.cdc.connector.model.Operation;
import com.renralin.cdc.connector.model.internal.CDCMessageContext;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes each Operation as one XML document, written to this class's logger at INFO, and
 * counts it as a message sent. Updates are published by the column settings of its mapper.
 */
public class XmlProcessor extends AbstractConfigurableProcessor<CDCMessageContext, Operation, ProcessorConfig> {

    static final Logger LOGGER = LoggerFactory.getLogger(XmlProcessor.class);

    /**
     * A JAXBContext is costly to build and can be shared, so each processor builds one. A
     * Marshaller is not thread-safe, so a new one is made per call below.
     */
    private final JAXBContext jaxbContext;

    public XmlProcessor() throws JAXBException {
        this.jaxbContext = JAXBContext.newInstance(Operation.class);
    }

    @Override
    public void process(CDCMessageContext context, Operation operation) throws JAXBException {
        // Only updates are filtered; inserts and deletes are published with every column the
        // mapper produced.
        if ("U".equals(operation.getType())) {
            // This edits the given Operation in place, not a copy.
            applyColumnSettings(operation);
        }
        Marshaller marshaller = jaxbContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        StringWriter xml = new StringWriter();
        marshaller.marshal(operation, xml);
        LOGGER.info("{} : {}", getInstanceId(), xml);
        // The count goes up only after the document is logged; a marshalling error throws first
        // and counts nothing.
        context.incrementNumberOfMessagesSent();
    }

    /**
     * Applies the publish settings of the mapped columns to an update: an unchanged column that is
     * published on change only is left out unless it is a key, and a column keeps its before value
     * only when publishBefore is set. Columns without a mapped entry (constants) stay as they are.
     */
    private void applyColumnSettings(Operation operation) {
        // A target that is mapped twice keeps its last ColumnField.
        Map<String, ColumnField> columnsByTarget = new HashMap<>();
        for (ColumnField columnField : getConfig().getMapper().getColumn()) {
            columnsByTarget.put(columnField.getTarget(), columnField);
        }
        // Removing through the iterator avoids ConcurrentModificationException while the list is
        // walked.
        Iterator<Col> colIterator = operation.getCols().getCol().iterator();
        while (colIterator.hasNext()) {
            Col col = colIterator.next();
            ColumnField columnField = columnsByTarget.get(col.getName());
            if (columnField == null) {
                continue;
            }
            // A key is never removed. An unchanged key with publishOnChangeOnly falls through to
            // the publishBefore rule, so it keeps its value and loses its before value unless
            // publishBefore is set.
            if (columnField.getPublishOnChangeOnly() && !col.getChanged() && !columnField.getIsKey()) {
                colIterator.remove();
            } else if (!columnField.getPublishBefore()) {
                col.setBefore(null);
            }
        }
    }
}
