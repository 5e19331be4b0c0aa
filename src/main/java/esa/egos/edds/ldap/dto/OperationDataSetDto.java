/*
 * Holds one named set of operations in the shape used for LDAP storage and converts it to and from
 * the OperationSetData model. mergeOperationSetData fills the DTO from a model object, and
 * getAsOperationSetData builds a new one from it. The list getter and setter copy contents, so
 * callers never share the internal list. Equality and hashing both work on the toString text.
 */
package esa.egos.edds.ldap.dto;

import esa.egos.edds.model.OperationElement;
import esa.egos.edds.model.OperationSetData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class OperationDataSetDto implements Serializable {
    private static final long serialVersionUID = 1L;

    // Attributes that directly map to LDAP
    private String operationSetName;
    private String description;
    /**
     * Null means no list: the getter then returns null and getAsOperationSetData adds nothing.
     */
    private List<OperationElement> operationList;

    public OperationDataSetDto() {
    }

    /**
     * Overwrites all three fields. The operation list is a new ArrayList holding the same element
     * objects, so later changes to the source's list do not reach this DTO.
     */
    public void mergeOperationSetData(OperationSetData operationSetData) {
        this.operationSetName = operationSetData.getName();
        this.description = operationSetData.getDescription();

        this.operationList = new ArrayList<OperationElement>();
        this.operationList.addAll(operationSetData.getOperationList());
    }

    public OperationSetData getAsOperationSetData() {
        OperationSetData operationSetData = new OperationSetData();
        operationSetData.setName(operationSetName);
        operationSetData.setDescription(description);
        // Skipped when null, so the new object keeps whatever list its own getter gives it.
        if (operationList != null) {
            operationSetData.getOperationList().addAll(operationList);
        }
        return operationSetData;
    }

    public String getOperationSetName() {
        return operationSetName;
    }

    public void setOperationSetName(String operationSetName) {
        this.operationSetName = operationSetName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns a fresh copy so the caller cannot change the stored list; null stays null.
     */
    public List<OperationElement> getOperationList() {
        List<OperationElement> operationListCopy = null;
        if (operationList != null) {
            operationListCopy = new ArrayList<OperationElement>(operationList);
        }
        return operationListCopy;
    }

    /**
     * A null argument sets the field to null. Otherwise the held list is created if needed,
     * emptied and refilled, so the caller's list is never stored itself.
     */
    public void setOperationList(List<OperationElement> operationList) {
        if (operationList == null) {
            this.operationList = null;
        }
        else {
            if (this.operationList == null) {
                this.operationList = new ArrayList<OperationElement>();
            }
            this.operationList.clear();
            this.operationList.addAll(operationList);
        }
    }

    @Override
    public String toString() {
        // The text is the name, the description and each operation's toString, separated by
        // commas. For example, name N, description D and two operations give "N,D,op1,op2", where
        // op1 and op2 are the operations' own texts. A null field prints as "null".
        StringBuilder builder = new StringBuilder(128);
        builder.append(getOperationSetName());
        builder.append(",");
        builder.append(getDescription());
        if (getOperationList() != null) {
            for (OperationElement operation : getOperationList()) {
                builder.append(",");
                builder.append(operation.toString());
            }
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Two instances are equal exactly when their toString texts match, so field order and
        // element order both count.
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, which keeps hashCode consistent with equals.
        return new HashCodeBuilder(17, 31).append(toString()).toHashCode();
    }
}
