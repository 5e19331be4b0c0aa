package esa.egos.edds.xml;

import esa.egos.edds.common.Utility;
import esa.egos.edds.model.DataRequestBase;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.TimeRange;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Writes model objects as XML and reads them back, with one JAXB context for the model package.
 * An object that is not an element on its own is written as the element named after its class
 * in the model namespace, as the model declares one for each type written on its own.
 */
public final class XmlUtility {

    public static final String MODEL_PACKAGE = "esa.egos.edds.model";

    public static final String MODEL_NAMESPACE = "http://edds.egos.esa/model";

    /**
     * Created eagerly, while the JAXB context itself is built on first use.
     */
    private static final XmlUtility INSTANCE = new XmlUtility();

    private JAXBContext context;

    private XmlUtility() {
    }

    public static XmlUtility getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that only one context is built. A failure leaves the field null, so the next
     * call tries again.
     */
    private synchronized JAXBContext getContext() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(MODEL_PACKAGE);
        }
        return context;
    }

    /**
     * A marshaller that writes no XML declaration, so its output can be stored or embedded as a
     * fragment.
     */
    public Marshaller createFragmentMarshaller() throws JAXBException {
        // A new marshaller on every call, since JAXB marshallers are not thread-safe while the
        // context is.
        Marshaller marshaller = getContext().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
        return marshaller;
    }

    /**
     * @param object a model object or a JAXBElement holding one
     */
    public String toXml(Object object) throws XmlException {
        // Closing a StringWriter has no effect. The IOException catch exists only because
        // try-with-resources declares it.
        try (StringWriter writer = new StringWriter()) {
            createFragmentMarshaller().marshal(toElement(object), writer);
            return writer.toString();
        } catch (JAXBException | IOException e) {
            throw new XmlException("Unable to write " + object.getClass().getSimpleName() + " as XML", e);
        }
    }

    /**
     * @return the element read, whose value is the model object
     */
    public JAXBElement<?> fromXml(String xml) throws XmlException {
        try {
            // A new unmarshaller per call, for the same thread-safety reason.
            Object result = getContext().createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)));
            // A type without its own root element comes back already wrapped. A root element class
            // comes back bare and is wrapped below under its element name.
            if (result instanceof JAXBElement) {
                return (JAXBElement<?>) result;
            }
            QName name = getContext().createJAXBIntrospector().getElementName(result);
            return newElement(name, result);
        } catch (JAXBException e) {
            throw new XmlException("Unable to read the XML", e);
        }
    }

    /**
     * A deep copy made by writing the object as XML and reading it back; a JAXBElement gives a
     * JAXBElement, any other object a model object.
     */
    public Object clone(Object object) throws XmlException {
        JAXBElement<?> copy = fromXml(toXml(object));
        // A model object passed in gets the bare copy back, matching the wrapping toXml adds.
        return object instanceof JAXBElement ? copy : copy.getValue();
    }

    private Object toElement(Object object) throws JAXBException {
        JAXBIntrospector introspector = getContext().createJAXBIntrospector();
        // Already an element, so it is written under its own name.
        if (object instanceof JAXBElement || introspector.isElement(object)) {
            return object;
        }
        // The element name is the simple class name in MODEL_NAMESPACE, e.g. TimeRange. fromXml
        // can read it back only if the model declares that element.
        return newElement(new QName(MODEL_NAMESPACE, object.getClass().getSimpleName()), object);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static JAXBElement<?> newElement(QName name, Object value) {
        // Raw type, because value.getClass() cannot be typed as the element's own type parameter.
        // The declared type is the runtime class.
        return new JAXBElement(name, value.getClass(), value);
    }

    /**
     * The time range of the batch request's data request, or null when it has none.
     */
    public static TimeRange extractAckTimeRange(RequestMessagePart request) {
        // A missing batch request or data request gives null rather than a NullPointerException.
        if (request.getBatchRequest() == null || request.getBatchRequest().getDataRequest() == null) {
            return null;
        }
        // The chosen data request is cast to DataRequestBase. A choice of any other type throws
        // ClassCastException.
        DataRequestBase dataRequest = (DataRequestBase) Utility.getChoiceObject(request.getBatchRequest()
                .getDataRequest());
        return dataRequest == null ? null : dataRequest.getTimeRange();
    }
}
