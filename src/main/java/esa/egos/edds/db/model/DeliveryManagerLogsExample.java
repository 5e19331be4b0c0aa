/*
 * Builds the conditions for a query on the delivery manager log table; the only conditions offered
 * are bounds on log_date. A caller calls createCriteria, then chains and... methods on the
 * returned Criteria, and each call appends one Criterion holding the condition text and its value.
 * getOredCriteria hands out the live list of groups, not a copy, and isValid tells whether a group
 * holds any condition at all.
 */
package esa.egos.edds.db.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Conditions on the delivery manager log table: criteria are ANDed within one Criteria, the Criteria are ORed.
 */
public class DeliveryManagerLogsExample {
    protected List<Criteria> oredCriteria;

    public DeliveryManagerLogsExample() {
        oredCriteria = new ArrayList<>();
    }

    public List<Criteria> getOredCriteria() {
        return oredCriteria;
    }

    /**
     * Only the first criteria created is added to the ored criteria; later ones are added with or(...).
     */
    public Criteria createCriteria() {
        Criteria criteria = createCriteriaInternal();
        // The first call puts its Criteria in the list; a later call returns a fresh Criteria that
        // is left out of it, so its conditions take no part unless the caller adds it to the list
        // returned by getOredCriteria.
        if (oredCriteria.size() == 0) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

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

        public boolean isValid() {
            return criteria.size() > 0;
        }

        public List<Criterion> getAllCriteria() {
            return criteria;
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        protected void addCriterion(String condition) {
            criteria.add(new Criterion(condition));
        }

        /**
         * A null value is refused at once, e.g. andLogDateGreaterThanOrEqualTo(null) throws a
         * RuntimeException with the text "Value for logDate cannot be null".
         */
        protected void addCriterion(String condition, Object value, String property) {
            if (value == null) {
                throw new RuntimeException("Value for " + property + " cannot be null");
            }
            criteria.add(new Criterion(condition, value));
        }

        public Criteria andLogDateGreaterThanOrEqualTo(Date value) {
            addCriterion("log_date >=", value, "logDate");
            // The cast holds because each instance here is made as a Criteria by
            // createCriteriaInternal; returning it lets calls chain, e.g.
            // createCriteria().andLogDateGreaterThanOrEqualTo(from).andLogDateLessThanOrEqualTo(to)
            // keeps both bounds, each inclusive.
            return (Criteria) this;
        }

        public Criteria andLogDateLessThanOrEqualTo(Date value) {
            addCriterion("log_date <=", value, "logDate");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {

        protected Criteria() {
            super();
        }
    }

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
            // Exactly one of the three flags ends up true: noValue for a bare condition, listValue
            // when the value is a List, and singleValue for anything else, such as a Date.
            if (value instanceof List<?>) {
                this.listValue = true;
            } else {
                this.singleValue = true;
            }
        }
    }
}
