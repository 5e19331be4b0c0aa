package esa.egos.edds.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.core.impl.ThrowableProxy;

/**
 * Helpers shared across the server: error texts, the single-value form of lists stored in LDAP,
 * choice elements of the message model, and small list operations.
 */
public final class Utility {

    /**
     * Lists are stored in LDAP as one attribute value with the entries separated by this
     * character, e.g. "role1,role2".
     */
    public static final String LDAP_LIST_SEPARATOR = ",";

    private Utility() {
    }

    /**
     * The message of the exception, or its class name when it has none; when the root cause says
     * something else, its message is added.
     */
    public static String extractErrorMessage(Throwable throwable) {
        String message = describe(throwable);
        Throwable root = throwable;
        // Stops at a cause that refers to itself, which would otherwise be returned again.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        if (root != throwable) {
            String rootMessage = describe(root);
            // A wrapper built from a cause already carries the cause's text. For example, new
            // RuntimeException(new IOException("disk full")) has the message "java.io.IOException:
            // disk full", so "(cause: disk full)" is not added.
            if (!message.contains(rootMessage)) {
                message = message + " (cause: " + rootMessage + ")";
            }
        }
        return message;
    }

    private static String describe(Throwable throwable) {
        String message = throwable.getMessage();
        // An empty message counts as none, so the text is never blank.
        return message != null && !message.isEmpty() ? message : throwable.getClass().getName();
    }

    /**
     * The stack trace as printed by printStackTrace, causes included.
     */
    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        throwable.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }

    /**
     * As extractErrorMessage(Throwable), for the exception of a log event: one that arrived over
     * JMS carries only the text of its exception, the Throwable is not serialized.
     */
    public static String extractErrorMessage(ThrowableProxy proxy) {
        // An event logged in this process still holds its Throwable, so the ordinary form is used.
        if (proxy.getThrowable() != null) {
            return extractErrorMessage(proxy.getThrowable());
        }
        String message = describe(proxy);
        ThrowableProxy root = proxy;
        while (root.getCauseProxy() != null) {
            root = root.getCauseProxy();
        }
        if (root != proxy) {
            String rootMessage = describe(root);
            if (!message.contains(rootMessage)) {
                message = message + " (cause: " + rootMessage + ")";
            }
        }
        return message;
    }

    private static String describe(ThrowableProxy proxy) {
        String message = proxy.getMessage();
        return message != null && !message.isEmpty() ? message : proxy.getName();
    }

    /**
     * As stackTraceToString(Throwable), for the exception of a log event (see above).
     */
    public static String stackTraceToString(ThrowableProxy proxy) {
        if (proxy.getThrowable() != null) {
            return stackTraceToString(proxy.getThrowable());
        }
        return proxy.getExtendedStackTraceAsString();
    }

    /**
     * Joins the list into the single attribute value stored in LDAP; getLdapList reads it back.
     */
    public static String convertListForLdap(List<String> list) {
        // An entry that itself contains ',' reads back as two entries.
        return String.join(LDAP_LIST_SEPARATOR, list);
    }

    /**
     * Same form as convertListForLdap, in the set's iteration order.
     */
    public static String convertSetForLdap(Set<String> set) {
        return String.join(LDAP_LIST_SEPARATOR, set);
    }

    /**
     * Splits an attribute value written by convertListForLdap. Blanks around entries are dropped
     * and so are empty entries; a missing value gives an empty list.
     */
    public static List<String> getLdapList(String value) {
        List<String> list = new ArrayList<String>();
        if (value != null) {
            // split drops trailing empty strings and the loop drops the rest. For example, "a,
            // ,b," gives "a" and "b".
            for (String entry : value.split(LDAP_LIST_SEPARATOR)) {
                String trimmed = entry.trim();
                if (!trimmed.isEmpty()) {
                    list.add(trimmed);
                }
            }
        }
        return list;
    }

    /**
     * The member of a choice element that is set, or null when none is.
     */
    public static Object getChoiceObject(Object choice) {
        Field field = getChoiceField(choice);
        return field == null ? null : readField(field, choice);
    }

    /**
     * The kind of request a choice element holds: the class name of the member that is set, which
     * is the value of its sub type (DataAccessDataElement for a DataRequest, AccountRequestSubType
     * for an AccountRequest), e.g. "PktTm"; null when no member is set.
     */
    public static String getChoiceType(Object choice) {
        Object member = getChoiceObject(choice);
        return member == null ? null : member.getClass().getSimpleName();
    }

    private static Field getChoiceField(Object choice) {
        for (Field field : choice.getClass().getDeclaredFields()) {
            // Static fields are skipped, so constants of the choice class are never taken as its
            // member. The first other field holding a value is returned.
            if (!Modifier.isStatic(field.getModifiers()) && readField(field, choice) != null) {
                return field;
            }
        }
        return null;
    }

    private static Object readField(Field field, Object target) {
        try {
            // Opens access so that private fields can be read too.
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read " + field, e);
        }
    }

    /**
     * Joins the entries with the separator; a null list gives null.
     */
    public static String join(List<String> list, String separator) {
        // An empty list gives "".
        return list == null ? null : String.join(separator, list);
    }

    /**
     * A new list with the function applied to each entry, in order.
     */
    public static <F, T> List<T> map(Collection<F> from, Function<? super F, ? extends T> function) {
        // A null collection fails here.
        List<T> result = new ArrayList<T>(from.size());
        for (F entry : from) {
            result.add(function.operate(entry));
        }
        return result;
    }

    /**
     * Removes from the list, in place, every entry the predicate does not keep, and returns the
     * same list.
     */
    public static <T> List<T> filter(List<T> list, Predicate<? super T> predicate) {
        // The list must allow removal through its iterator. A fixed-size or unmodifiable list
        // throws UnsupportedOperationException.
        Iterator<T> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (!predicate.check(iterator.next())) {
                iterator.remove();
            }
        }
        return list;
    }
}
