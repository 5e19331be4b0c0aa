/*
 * Stores a JAXB-bound object as XML text in a string column and rebuilds it on read, as a MyBatis
 * type handler. On write, the object is wrapped in a JAXBElement whose local name is its class's
 * simple name, in a fixed namespace, and marshalled as a fragment. On read, the column string goes
 * to XmlUtility.fromXml and the element's value is returned; a null column gives null. All three
 * read overloads share extractXmlElement.
 */
package esa.egos.edds.db.typehandler;

import esa.egos.edds.xml.XmlException;
import esa.egos.edds.xml.XmlUtility;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.MarshalException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlElementTypeHandler<T> extends BaseTypeHandler<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlElementTypeHandler.class);

    @Override
    public void setNonNullParameter(final PreparedStatement ps, final int i, final T parameter,
            final JdbcType jdbcType) throws SQLException {
        String resultString = null;
        Exception originalException = null;
        try {
            final Marshaller m = XmlUtility.getInstance().createFragmentMarshaller();
            // Example: for an instance of Foo whose superclass is Bar, a failed marshal of element
            // Foo declared as Foo is retried as element Bar declared as Bar. Reaching Object ends
            // the loop with no result.
            Class<?> clazz = parameter.getClass();
            // try the parameter's class first, then walk up its superclasses until one can be marshalled
            while (!clazz.equals(Object.class)) {
                final JAXBElement<?> fragment =
                        new JAXBElement(new QName("http://edds.egos.esa/model",
                                clazz.getSimpleName()), clazz, parameter);
                try (StringWriter writer = new StringWriter()) {
                    m.marshal(fragment, writer);
                    resultString = writer.toString();
                    break;
                } catch (MarshalException e) {
                    // keep the first failure to report if no class in the hierarchy works
                    if (originalException == null) {
                        originalException = e;
                    }
                    clazz = clazz.getSuperclass();
                } catch (IOException e) {
                    LOGGER.warn("Problem closing the writer", e);
                }
            }
        } catch (final JAXBException e) {
            // Any JAXBException other than MarshalException aborts the write instead of trying a
            // superclass. This includes a failure to create the marshaller.
            throw new SQLException("Problem marshalling the XML element", e);
        }
        // Null here means no class in the chain could be marshalled. The cause is the first
        // MarshalException, or null if the loop never ran because the parameter's class is Object
        // itself.
        if (resultString == null) {
            throw new SQLException(originalException);
        }
        ps.setString(i, resultString);
    }

    @Override
    public T getNullableResult(final ResultSet rs, final String columnName)
            throws SQLException {
        return extractXmlElement(rs.getString(columnName));
    }

    private T extractXmlElement(final String storedString) throws SQLException {
        try {
            if (storedString == null) {
                return null;
            } else {
                // Unchecked cast: because of erasure, a mismatch between the stored value's type
                // and T only surfaces as a ClassCastException where the caller uses the result.
                return (T) XmlUtility.getInstance().fromXml(storedString)
                        .getValue();
            }
        } catch (final XmlException e) {
            throw new SQLException("Problem unmarshalling the XML element", e);
        }
    }

    @Override
    public T getNullableResult(final CallableStatement cs, final int columnIndex)
            throws SQLException {
        return extractXmlElement(cs.getString(columnIndex));
    }

    @Override
    public T getNullableResult(final ResultSet rs, final int columnIndex)
            throws SQLException {
        return extractXmlElement(rs.getString(columnIndex));
    }

}
