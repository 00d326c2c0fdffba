package com.renralin.cdc.connector.core;

import com.renralin.cdc.connector.mappers.ProcessorConfig;
import com.renralin.cdc.connector.model.Operation;
import com.renralin.cdc.connector.model.internal.CDCMessageContext;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes each Operation as one XML document, written to this class's logger at INFO, and
 * counts it as a message sent.
 */
public class XmlProcessor extends AbstractConfigurableProcessor<CDCMessageContext, Operation, ProcessorConfig> {

    static final Logger LOGGER = LoggerFactory.getLogger(XmlProcessor.class);

    private final JAXBContext jaxbContext;

    public XmlProcessor() throws JAXBException {
        this.jaxbContext = JAXBContext.newInstance(Operation.class);
    }

    @Override
    public void process(CDCMessageContext context, Operation operation) throws JAXBException {
        Marshaller marshaller = jaxbContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        StringWriter xml = new StringWriter();
        marshaller.marshal(operation, xml);
        LOGGER.info("{} : {}", getInstanceId(), xml);
        context.incrementNumberOfMessagesSent();
    }
}
