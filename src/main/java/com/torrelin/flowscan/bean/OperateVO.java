/*
 * Value object for one role; two are equal only when both code and name match, and a null name
 * equals only another null name.
 */
package com.torrelin.flowscan.bean;

/**
 * One role of the account: its status code and name, as the login answer's statusList gives them.
 */
public class OperateVO {
    private int statusCode;
    private String statusName;

    public OperateVO(int statusCode, String statusName) {
        this.statusCode = statusCode;
        this.statusName = statusName;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusName() {
        return statusName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OperateVO)) {
            return false;
        }
        OperateVO other = (OperateVO) o;
        return statusCode == other.statusCode
                && (statusName == null ? other.statusName == null : statusName.equals(other.statusName));
    }

    @Override
    public int hashCode() {
        // Hashing by the code alone keeps equal objects in one bucket, while roles that share a
        // code but differ in name still compare unequal.
        return statusCode;
    }

    @Override
    public String toString() {
        return statusCode + ":" + statusName;
    }
}
