/*
 * Collects the conditions for a request query, plus optional order-by text. Callers start a group
 * with createCriteria or or(), then chain "and" methods on it. Each call appends a Criterion
 * holding the SQL condition text, the value and a flag for no, single or list value, and
 * getOredCriteria exposes the groups. The Criteria subclass adds Date-taking time conditions,
 * which toDbTimestamp converts to the stored microseconds, as well as user role, data size and
 * attempt count conditions. Null values are refused as each condition is added.
 */
package esa.egos.edds.db.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Conditions on the request table: criteria are ANDed within one Criteria, the Criteria are ORed.
 * Time columns hold microseconds since the epoch.
 */
public class RequestExample {
    /**
     * Stays null until setOrderByClause is called. Nothing here inspects its text.
     */
    protected String orderByClause;

    protected List<Criteria> oredCriteria;

    public RequestExample() {
        oredCriteria = new ArrayList<>();
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    public String getOrderByClause() {
        return orderByClause;
    }

    /**
     * Returns the live list itself, so a caller adding to or removing from it changes this example
     * directly.
     */
    public List<Criteria> getOredCriteria() {
        return oredCriteria;
    }

    /**
     * Appends the given Criteria as it is. A Criteria left detached by a second createCriteria
     * call can be joined here, and passing the same object twice adds it twice.
     */
    public void or(Criteria criteria) {
        oredCriteria.add(criteria);
    }

    /**
     * Creates and appends in one step, so every Criteria from or() is part of the query, the first
     * one included.
     */
    public Criteria or() {
        Criteria criteria = createCriteriaInternal();
        oredCriteria.add(criteria);
        return criteria;
    }

    /**
     * Only the first criteria created is added to the ored criteria; later ones are added with or(...).
     */
    public Criteria createCriteria() {
        Criteria criteria = createCriteriaInternal();
        // This emptiness check is why only the first call attaches. createCriteria followed by
        // or() gives two groups, while createCriteria called twice gives one group plus a detached
        // Criteria.
        if (oredCriteria.size() == 0) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    /**
     * The one place here that constructs a Criteria; both or() and createCriteria go through it.
     */
    protected Criteria createCriteriaInternal() {
        Criteria criteria = new Criteria();
        return criteria;
    }

    protected abstract static class GeneratedCriteria {
        protected List<Criterion> criteria;

        protected GeneratedCriteria() {
            super();
            criteria = new ArrayList<>();
        }

        /**
         * A group with no conditions reports false here.
         */
        public boolean isValid() {
            return criteria.size() > 0;
        }

        public List<Criterion> getAllCriteria() {
            return criteria;
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        /**
         * Used for conditions that make a complete test on their own, such as "mission is null".
         * The Criterion gets no value and is flagged noValue.
         */
        protected void addCriterion(String condition) {
            criteria.add(new Criterion(condition));
        }

        protected void addCriterion(String condition, Object value, String property) {
            // For example, andUsernameEqualTo(null) throws "Value for username cannot be null".
            // Matching a null column goes through the is-null methods instead.
            if (value == null) {
                throw new RuntimeException("Value for " + property + " cannot be null");
            }
            criteria.add(new Criterion(condition, value));
        }

        public Criteria andRequestIdEqualTo(String value) {
            addCriterion("request_id =", value, "requestId");
            // The cast relies on the object being a Criteria, which every instance from
            // createCriteriaInternal is.
            return (Criteria) this;
        }

        /**
         * The value is stored unchanged, so any SQL LIKE wildcard must already be in it; "ABC%"
         * gives a prefix match.
         */
        public Criteria andRequestIdLike(String value) {
            addCriterion("request_id like", value, "requestId");
            return (Criteria) this;
        }

        /**
         * A List value is flagged as a list condition. An empty list is not null, so it passes the
         * check and is stored as an empty list value.
         */
        public Criteria andRequestIdIn(List<String> values) {
            addCriterion("request_id in", values, "requestId");
            return (Criteria) this;
        }

        public Criteria andRequestTypeEqualTo(String value) {
            addCriterion("request_type =", value, "requestType");
            return (Criteria) this;
        }

        public Criteria andRequestTypeIn(List<String> values) {
            addCriterion("request_type in", values, "requestType");
            return (Criteria) this;
        }

        public Criteria andRequestSubTypeIn(List<String> values) {
            addCriterion("request_sub_type in", values, "requestSubType");
            return (Criteria) this;
        }

        /**
         * Takes no argument and so skips the null check; andMissionEqualTo cannot express this,
         * because it rejects null.
         */
        public Criteria andMissionIsNull() {
            addCriterion("mission is null");
            return (Criteria) this;
        }

        public Criteria andMissionEqualTo(String value) {
            addCriterion("mission =", value, "mission");
            return (Criteria) this;
        }

        public Criteria andMissionIn(List<String> values) {
            addCriterion("mission in", values, "mission");
            return (Criteria) this;
        }

        public Criteria andDomainIn(List<String> values) {
            addCriterion("domain in", values, "domain");
            return (Criteria) this;
        }

        public Criteria andDatasourceIn(List<String> values) {
            addCriterion("datasource in", values, "datasource");
            return (Criteria) this;
        }

        public Criteria andUsernameEqualTo(String value) {
            addCriterion("username =", value, "username");
            return (Criteria) this;
        }

        public Criteria andUsernameIn(List<String> values) {
            addCriterion("username in", values, "username");
            return (Criteria) this;
        }

        public Criteria andCurrentStateIn(List<String> values) {
            addCriterion("current_state in", values, "currentState");
            return (Criteria) this;
        }

        /**
         * This Long form takes microseconds directly. The Criteria subclass overloads the same
         * name with a Date parameter that converts, and the argument's static type picks the
         * overload.
         */
        public Criteria andCreationTimeLessThanOrEqualTo(Long value) {
            addCriterion("creation_time <=", value, "creationTime");
            return (Criteria) this;
        }

        public Criteria andScheduledExecutionTimeGreaterThanOrEqualTo(Long value) {
            addCriterion("scheduled_execution_time >=", value, "scheduledExecutionTime");
            return (Criteria) this;
        }

        /**
         * Strict, unlike the <= form below. With the >= method this bounds a half-open window: a
         * start of 1,000,000 and an end of 2,000,000 include 1,000,000 but not 2,000,000.
         */
        public Criteria andScheduledExecutionTimeLessThan(Long value) {
            addCriterion("scheduled_execution_time <", value, "scheduledExecutionTime");
            return (Criteria) this;
        }

        public Criteria andScheduledExecutionTimeLessThanOrEqualTo(Long value) {
            addCriterion("scheduled_execution_time <=", value, "scheduledExecutionTime");
            return (Criteria) this;
        }

        /**
         * Matches rows whose completion time was never set.
         */
        public Criteria andCompletionTimeIsNull() {
            addCriterion("completion_time is null");
            return (Criteria) this;
        }

        /**
         * Microseconds. A row whose completion time is null is not matched by this comparison
         * under SQL's rules for nulls.
         */
        public Criteria andCompletionTimeLessThan(Long value) {
            addCriterion("completion_time <", value, "completionTime");
            return (Criteria) this;
        }
    }

    /**
     * Its methods return this without a cast because they are declared on Criteria itself.
     */
    public static class Criteria extends GeneratedCriteria {

        protected Criteria() {
            super();
        }

        // The usage report looks these up by name: "and" + field + operation suffix, with the argument
        // types below. A Date is converted to the microseconds stored.

        public Criteria andCreationTimeEqualTo(Date value) {
            // A Date has millisecond precision, so the converted value always ends in 000. A
            // stored time of 1,500,123 never equals any Date, while 1,500,000 equals a Date of
            // 1,500 ms.
            addCriterion("creation_time =", toDbTimestamp(value), "creationTime");
            return this;
        }

        /**
         * Compared after the same conversion: a Date of 1,500 ms excludes only a stored 1,500,000.
         */
        public Criteria andCreationTimeNotEqualTo(Date value) {
            addCriterion("creation_time <>", toDbTimestamp(value), "creationTime");
            return this;
        }

        public Criteria andCreationTimeNotIn(Date value) {
            // The single Date becomes a one-element List<Long>, because the long result is boxed
            // for Arrays.asList. The Criterion is therefore a list value that excludes just that
            // one time.
            addCriterion("creation_time not in", Arrays.asList(toDbTimestamp(value)), "creationTime");
            return this;
        }

        public Criteria andCreationTimeGreaterThan(Date value) {
            // Strict: a Date of 1,500 ms excludes a stored 1,500,000 but includes 1,500,001.
            addCriterion("creation_time >", toDbTimestamp(value), "creationTime");
            return this;
        }

        public Criteria andCreationTimeGreaterThanOrEqualTo(Date value) {
            addCriterion("creation_time >=", toDbTimestamp(value), "creationTime");
            return this;
        }

        public Criteria andCreationTimeLessThan(Date value) {
            // A Date of 1,500 ms keeps a stored 1,499,999 and drops 1,500,000.
            addCriterion("creation_time <", toDbTimestamp(value), "creationTime");
            return this;
        }

        public Criteria andCreationTimeLessThanOrEqualTo(Date value) {
            // A Date of 1,500 ms keeps 1,500,000 but drops 1,500,500, even though that falls
            // within the same millisecond.
            addCriterion("creation_time <=", toDbTimestamp(value), "creationTime");
            return this;
        }

        public Criteria andScheduledExecutionTimeEqualTo(Date value) {
            // Same conversion and exact-match rule as the creation time equality above.
            addCriterion("scheduled_execution_time =", toDbTimestamp(value), "scheduledExecutionTime");
            return this;
        }

        public Criteria andScheduledExecutionTimeNotEqualTo(Date value) {
            addCriterion("scheduled_execution_time <>", toDbTimestamp(value), "scheduledExecutionTime");
            return this;
        }

        public Criteria andScheduledExecutionTimeNotIn(Date value) {
            // Wrapped into a one-element list, as for the creation time.
            addCriterion("scheduled_execution_time not in", Arrays.asList(toDbTimestamp(value)), "scheduledExecutionTime");
            return this;
        }

        public Criteria andScheduledExecutionTimeGreaterThan(Date value) {
            addCriterion("scheduled_execution_time >", toDbTimestamp(value), "scheduledExecutionTime");
            return this;
        }

        public Criteria andScheduledExecutionTimeGreaterThanOrEqualTo(Date value) {
            // A Date start with a Date end from the strict less-than method bounds a half-open
            // window in microseconds.
            addCriterion("scheduled_execution_time >=", toDbTimestamp(value), "scheduledExecutionTime");
            return this;
        }

        public Criteria andScheduledExecutionTimeLessThan(Date value) {
            addCriterion("scheduled_execution_time <", toDbTimestamp(value), "scheduledExecutionTime");
            return this;
        }

        public Criteria andScheduledExecutionTimeLessThanOrEqualTo(Date value) {
            addCriterion("scheduled_execution_time <=", toDbTimestamp(value), "scheduledExecutionTime");
            return this;
        }

        public Criteria andCompletionTimeEqualTo(Date value) {
            // The conversion to microseconds happens before the null check, so a null Date fails
            // inside toDbTimestamp.
            addCriterion("completion_time =", toDbTimestamp(value), "completionTime");
            return this;
        }

        public Criteria andCompletionTimeNotEqualTo(Date value) {
            addCriterion("completion_time <>", toDbTimestamp(value), "completionTime");
            return this;
        }

        public Criteria andCompletionTimeNotIn(Date value) {
            // One converted time wrapped into a one-element list.
            addCriterion("completion_time not in", Arrays.asList(toDbTimestamp(value)), "completionTime");
            return this;
        }

        public Criteria andCompletionTimeGreaterThan(Date value) {
            addCriterion("completion_time >", toDbTimestamp(value), "completionTime");
            return this;
        }

        public Criteria andCompletionTimeGreaterThanOrEqualTo(Date value) {
            addCriterion("completion_time >=", toDbTimestamp(value), "completionTime");
            return this;
        }

        public Criteria andCompletionTimeLessThan(Date value) {
            // A Date of 2,000 ms selects completion times below 2,000,000.
            addCriterion("completion_time <", toDbTimestamp(value), "completionTime");
            return this;
        }

        public Criteria andCompletionTimeLessThanOrEqualTo(Date value) {
            addCriterion("completion_time <=", toDbTimestamp(value), "completionTime");
            return this;
        }

        public Criteria andUserRoleEqualTo(String value) {
            // Compared as text; the role value itself is not converted.
            addCriterion("user_role =", value, "userRole");
            return this;
        }

        public Criteria andUserRoleNotEqualTo(String value) {
            addCriterion("user_role <>", value, "userRole");
            return this;
        }

        public Criteria andUserRoleNotIn(String value) {
            // Wraps the one role into a one-element list, so the Criterion is a list value.
            addCriterion("user_role not in", Arrays.asList(value), "userRole");
            return this;
        }

        public Criteria andUserRoleGreaterThan(String value) {
            // String ordering comes from the database's comparison of the text, not from any rule
            // here.
            addCriterion("user_role >", value, "userRole");
            return this;
        }

        public Criteria andUserRoleGreaterThanOrEqualTo(String value) {
            addCriterion("user_role >=", value, "userRole");
            return this;
        }

        public Criteria andUserRoleLessThan(String value) {
            addCriterion("user_role <", value, "userRole");
            return this;
        }

        public Criteria andUserRoleLessThanOrEqualTo(String value) {
            addCriterion("user_role <=", value, "userRole");
            return this;
        }

        public Criteria andSizeOfDataEqualTo(Integer value) {
            // Integer comparisons need no conversion, unlike the time methods.
            addCriterion("size_of_data =", value, "sizeOfData");
            return this;
        }

        public Criteria andSizeOfDataNotEqualTo(Integer value) {
            addCriterion("size_of_data <>", value, "sizeOfData");
            return this;
        }

        public Criteria andSizeOfDataNotIn(Integer value) {
            // One size value wrapped into a one-element list.
            addCriterion("size_of_data not in", Arrays.asList(value), "sizeOfData");
            return this;
        }

        public Criteria andSizeOfDataGreaterThan(Integer value) {
            addCriterion("size_of_data >", value, "sizeOfData");
            return this;
        }

        public Criteria andSizeOfDataGreaterThanOrEqualTo(Integer value) {
            addCriterion("size_of_data >=", value, "sizeOfData");
            return this;
        }

        public Criteria andSizeOfDataLessThan(Integer value) {
            // Strict: andSizeOfDataLessThan(100) keeps 99 and drops 100.
            addCriterion("size_of_data <", value, "sizeOfData");
            return this;
        }

        public Criteria andSizeOfDataLessThanOrEqualTo(Integer value) {
            addCriterion("size_of_data <=", value, "sizeOfData");
            return this;
        }

        public Criteria andAttemptsCountEqualTo(Integer value) {
            addCriterion("attempts_count =", value, "attemptsCount");
            return this;
        }

        public Criteria andAttemptsCountNotEqualTo(Integer value) {
            addCriterion("attempts_count <>", value, "attemptsCount");
            return this;
        }

        public Criteria andAttemptsCountNotIn(Integer value) {
            // One attempt count wrapped into a one-element list.
            addCriterion("attempts_count not in", Arrays.asList(value), "attemptsCount");
            return this;
        }

        public Criteria andAttemptsCountGreaterThan(Integer value) {
            addCriterion("attempts_count >", value, "attemptsCount");
            return this;
        }

        public Criteria andAttemptsCountGreaterThanOrEqualTo(Integer value) {
            addCriterion("attempts_count >=", value, "attemptsCount");
            return this;
        }

        public Criteria andAttemptsCountLessThan(Integer value) {
            // Strict: andAttemptsCountLessThan(3) keeps counts 0, 1 and 2.
            addCriterion("attempts_count <", value, "attemptsCount");
            return this;
        }

        public Criteria andAttemptsCountLessThanOrEqualTo(Integer value) {
            // Inclusive: andAttemptsCountLessThanOrEqualTo(3) also keeps 3.
            addCriterion("attempts_count <=", value, "attemptsCount");
            return this;
        }

        /**
         * The request time columns hold microseconds since the epoch.
         */
        private static long toDbTimestamp(Date time) {
            // Multiplies the milliseconds by 1000, so a Date of 1,500 ms gives 1,500,000. A null
            // Date throws NullPointerException here, before addCriterion's null check runs.
            // Millisecond values beyond Long.MAX_VALUE / 1000, about 9.2e15, would wrap around.
            return time.getTime() * 1000L;
        }
    }

    /**
     * Each constructor sets exactly one of the three flags: noValue for a condition without a
     * value, otherwise listValue or singleValue.
     */
    public static class Criterion {
        private String condition;

        private Object value;

        private boolean noValue;

        private boolean singleValue;

        private boolean listValue;

        public String getCondition() {
            return condition;
        }

        public Object getValue() {
            return value;
        }

        public boolean isNoValue() {
            return noValue;
        }

        public boolean isSingleValue() {
            return singleValue;
        }

        public boolean isListValue() {
            return listValue;
        }

        protected Criterion(String condition) {
            super();
            this.condition = condition;
            this.noValue = true;
        }

        protected Criterion(String condition, Object value) {
            super();
            this.condition = condition;
            this.value = value;
            // The one-element lists built by the NotIn methods land here and are flagged as list
            // values.
            if (value instanceof List<?>) {
                this.listValue = true;
            } else {
                this.singleValue = true;
            }
        }
    }
}
